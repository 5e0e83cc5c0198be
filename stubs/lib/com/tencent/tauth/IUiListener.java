/*
 * Stand-in written for this project: replaces IUiListener of the QQ Connect SDK
 * (com.tencent.tauth), which no package registry serves. Only the members the app calls are here.
 *
 * Gets the outcome of a Tencent call: exactly one of onComplete done, onError failed, onCancel
 * cancelled.
 */
package com.tencent.tauth;

public interface IUiListener
{
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
