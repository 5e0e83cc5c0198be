/*
 * Stand-in written for this project: replaces WXMediaMessage of the WeChat open SDK
 * (com.tencent.mm.sdk.openapi), which no package registry serves. Only the members the app calls
 * are here.
 *
 * A message for WeChat: a web page, its title, description and thumbnail (kept as JPEG bytes).
 */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage
{
	public String title;
	public String description;
	public byte[] thumbData;
	/**
	 * Only a web page fits here, where the SDK takes any IMediaObject.
	 */
	public WXWebpageObject mediaObject;

	public WXMediaMessage(WXWebpageObject mediaObject)
	{
		this.mediaObject = mediaObject;
	}

	/** Keeps the bitmap as JPEG bytes; null clears the thumbnail. */
	public void setThumbImage(Bitmap bitmap)
	{
		if (bitmap == null)
		{
			thumbData = null;
			return;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		thumbData = out.toByteArray();
	}
}
