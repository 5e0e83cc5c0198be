/*
 * Keeps one lazily created ImageFetcher, with an image cache under the "thumbs" directory, and
 * passes image loads and lifecycle signals on to it. Instance() builds the manager on first use
 * from the application context. release() tears the fetcher down and drops the instance, so the
 * next Instance() call builds a fresh one. Each forwarding method does nothing once the fetcher
 * has been set to null by unInit().
 */
package com.jalvebex.paiku.kasimage;

import android.content.Context;
import android.widget.ImageView;

import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.Utils.PaikuUtils;

public class KasImageManager
{
	private static final String TAG="KasImageManage";
	private static final String IMAGE_CACHE_DIR="thumbs";
	private static KasImageManager mInstance=null;
	private ImageFetcher mImageFetcher=null;
	public KasImageManager()
	{
		init(PaikuApplication.getContext());
	}
	/**
	 * Creates the manager on the first call; after release() the next call creates a new one.
	 */
	public static KasImageManager Instance()
	{
		if(mInstance==null)
		{
			mInstance=new KasImageManager();
		}
		return mInstance;
	}
	
	private void init(Context context)
	{
		ImageCache.ImageCacheParams cacheParams=new ImageCache.ImageCacheParams(context, IMAGE_CACHE_DIR);
		//设置缩略图尺寸
		int imageW=80,imageH=80;
		// Thumbnails are decoded at 80x80, or at 150x150 when PaikuUtils.misHD is set.
		if(PaikuUtils.misHD)
			imageW=imageH=150;
		mImageFetcher=new ImageFetcher(context, imageW, imageH);
		//添加缓存
		mImageFetcher.addImageCache(cacheParams);
	}
	public void unInit()
	{
		if(mImageFetcher!=null)
		{
			// Work is unpaused first so waiting tasks can run and see the exit-early flag. The
			// cache is flushed before it is closed. Once the fetcher is nulled, every later load
			// on this instance is ignored.
			mImageFetcher.setPauseWork(false);
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.flushCache();
			mImageFetcher.closeCache();
			mImageFetcher.releasImageLoader();
			mImageFetcher=null;
		}
	}

	public static void release()
	{
		if(mInstance!=null)
		{
			mInstance.unInit();
			mInstance=null;
		}
	}
	
	public void loadImage(String strID,String url,int errorID, ImageView iv)
	{
		if(mImageFetcher!=null)
			mImageFetcher.loadImageEx(strID,url, errorID, iv);
	}
	
	public void loadLocalImageWithResize(String strImagePath, int errorID, ImageView iv, int maxWidth, int maxHeight, boolean keepAspectRatio) 
	{
		if (mImageFetcher != null)
		{
			mImageFetcher.loadLocalImageWithResize(strImagePath, errorID, iv, maxWidth, maxHeight, keepAspectRatio);
		}
	}
	
	public void setPauseWork(boolean bPause)
	{
		if(mImageFetcher!=null)
			mImageFetcher.setPauseWork(bPause);
	}
	public void resume()
	{
		if(mImageFetcher!=null)
		{
			mImageFetcher.setExitTasksEarly(false);
		}
	}
	/**
	 * Does the same as unInit up to the flush, but keeps the cache open and the fetcher alive.
	 * resume() only clears the exit-early flag set here.
	 */
	public void pause()
	{
		if(mImageFetcher!=null)
		{
			mImageFetcher.setPauseWork(false);
			mImageFetcher.setExitTasksEarly(true);
			mImageFetcher.flushCache();
		}
	}
	
}
