/*
 * Stand-in written for this project: replaces the send request (SendMessageToWX.Req) of the
 * WeChat open SDK (com.tencent.mm.sdk.openapi), which no package registry serves, under the short
 * name the app's code calls it by (its build was ProGuarded). Only the members the app calls are
 * here.
 *
 * What b.a(d) checks: the message (b) and where it goes (c: 0 a chat, 1 the moments).
 */
package com.tencent.mm.sdk.openapi;

public class d
{
	public WXMediaMessage b;
	public int c;
}
