/*
 * Stand-in written for this project: replaces UiError of the QQ Connect SDK (com.tencent.tauth),
 * which no package registry serves. Only the members the app calls are here.
 *
 * Why a Tencent call failed: a code (errorCode: -6 QQ not installed, -5 a bad request), a message
 * (errorMessage) and a detail (errorDetail, null here).
 */
package com.tencent.tauth;

public class UiError
{
	public int errorCode;
	public String errorMessage;
	public String errorDetail;

	public UiError(int errorCode, String errorMessage, String errorDetail)
	{
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
		this.errorDetail = errorDetail;
	}
}
