/*
 * Stand-in written for this project: replaces IWXAPI, the app's handle on WeChat, of the WeChat
 * open SDK (com.tencent.mm.sdk.openapi), which no package registry serves. Only the members the
 * app calls are here.
 *
 * The WeChat app and its share service are not part of this build, so nothing is sent anywhere:
 * the handle (made by WXAPIFactory.createWXAPI) looks WeChat up on the device and checks what it
 * is given.
 */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI
{
	/** Registers the app id given to createWXAPI; false when it differs or WeChat is absent. */
	boolean registerApp(String appId);

	/** Ends the registration; sendReq fails afterwards. */
	void unregisterApp();

	/** Whether the WeChat app (package com.tencent.mm) is installed. */
	boolean isWXAppInstalled();

	/** The API level of the installed WeChat (its version code), 0 when it is not installed. */
	int getWXAppSupportAPI();

	/**
	 * Checks a send request: true when the app is registered, WeChat is installed and the request
	 * holds a web page with a URL, a thumbnail of at most 32 KB and scene WXSceneSession (a chat)
	 * or WXSceneTimeline (the moments, which needs API level 0x21020001 or more).
	 */
	boolean sendReq(SendMessageToWX.Req req);
}
