/*
 * Stand-in written for this project: replaces the listener (IUiListener) of the QQ Connect SDK
 * (com.tencent.tauth), which no package registry serves, under the short name the app's code
 * calls it by (its build was ProGuarded). Only the members the app calls are here.
 *
 * Gets the outcome of a c call: exactly one of a(Object) done, a(d) failed, a() cancelled.
 */
package com.tencent.tauth;

public interface b
{
	void a(Object response);

	void a(d error);

	void a();
}
