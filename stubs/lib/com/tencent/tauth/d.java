/*
 * Stand-in written for this project: replaces the error (UiError) of the QQ Connect SDK
 * (com.tencent.tauth), which no package registry serves, under the short name the app's code
 * calls it by (its build was ProGuarded). Only the members the app calls are here.
 *
 * Why a c call failed: a code (a: -6 QQ not installed, -5 a bad request) and a message (b).
 */
package com.tencent.tauth;

public class d
{
	public int a;
	public String b;

	public d(int code, String message)
	{
		a = code;
		b = message;
	}
}
