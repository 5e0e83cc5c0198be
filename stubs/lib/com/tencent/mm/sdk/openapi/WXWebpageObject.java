/*
 * Stand-in written for this project: replaces WXWebpageObject of the WeChat open SDK
 * (com.tencent.mm.sdk.openapi), which no package registry serves. Only the members the app calls
 * are here.
 *
 * The web page a WXMediaMessage links to.
 */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject
{
	public String webpageUrl;
}
