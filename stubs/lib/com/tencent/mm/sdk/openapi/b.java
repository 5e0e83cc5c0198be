/*
 * Stand-in written for this project: replaces the app's handle on WeChat (IWXAPI) of the WeChat
 * open SDK (com.tencent.mm.sdk.openapi), which no package registry serves, under the short name
 * the app's code calls it by (its build was ProGuarded). Only the members the app calls are here.
 *
 * The WeChat app and its share service are not part of this build, so nothing is sent anywhere:
 * the handle (made by e.a) looks WeChat up on the device and checks what it is given.
 */
package com.tencent.mm.sdk.openapi;

public interface b
{
	/** Registers the app id given to e.a; false when it differs or WeChat is absent. */
	boolean a(String appId);

	/** Ends the registration; a(d) fails afterwards. */
	void a();

	/** Whether the WeChat app (package com.tencent.mm) is installed. */
	boolean b();

	/** The API level of the installed WeChat (its version code), 0 when it is not installed. */
	int c();

	/**
	 * Checks a send request: true when the app is registered, WeChat is installed and the request
	 * holds a web page with a URL, a thumbnail of at most 32 KB and scene 0 (a chat) or 1 (the
	 * moments, which needs API level 0x21020001 or more).
	 */
	boolean a(d request);
}
