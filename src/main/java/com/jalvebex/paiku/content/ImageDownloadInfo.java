/*
 * Carries one image download job: the id, remote URL, local save path and a Handler, with image
 * null at construction.
 */
package com.jalvebex.paiku.content;

import android.graphics.drawable.Drawable;
import android.os.Handler;

/**
 * 图片下载的信息
 * 
 */
public class ImageDownloadInfo 
{
	public String imageId;//图片id
	public String imageUrl;//图片路径
	public String imageLocalPath;//本地下载路径
	public Drawable image;//图片
	public Handler imageHandler;
	public ImageDownloadInfo()
	{
		imageId = null;
		imageUrl = null;
		imageLocalPath = null;
		image = null;
		imageHandler = null;
	}
	/**
	 * Argument order is id, local path, then URL.
	 */
	public ImageDownloadInfo(String aID, String aLocalPath, String aUrl, Handler aHandler)
	{
		imageId = aID;
		imageLocalPath = aLocalPath;
		imageUrl = aUrl;
		imageHandler = aHandler;
		image = null;
	}
}
