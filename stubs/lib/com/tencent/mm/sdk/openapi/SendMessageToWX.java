/*
 * Stand-in written for this project: replaces SendMessageToWX of the WeChat open SDK
 * (com.tencent.mm.sdk.openapi), which no package registry serves. Only the members the app calls
 * are here.
 *
 * Req is what IWXAPI.sendReq checks: the message and where it goes (scene).
 */
package com.tencent.mm.sdk.openapi;

public final class SendMessageToWX
{
	public static class Req
	{
		/** A chat with a friend. */
		public static final int WXSceneSession = 0;
		/** The moments (friend circle). */
		public static final int WXSceneTimeline = 1;

		public WXMediaMessage message;
		public int scene;
	}
}
