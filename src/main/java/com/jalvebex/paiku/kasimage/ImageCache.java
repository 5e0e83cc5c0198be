/*
 * Wraps an LruCache whose budget and entry sizes are both in kilobytes, so eviction keeps the
 * total decoded bitmap memory under the limit that ImageCacheParams sets.
 */
package com.jalvebex.paiku.kasimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of the bitmaps ImageFetcher has loaded. The thumbnail files saved under
 * PaikuGlobalDef.PAIKU_ART_PATH serve as the disk cache.
 */
public class ImageCache
{
	private LruCache<String, Bitmap> mMemoryCache = null;

	public ImageCache(ImageCacheParams cacheParams)
	{
		mMemoryCache = new LruCache<String, Bitmap>(cacheParams.memCacheSize)
		{
			@Override
			protected int sizeOf(String key, Bitmap bitmap)
			{
				// in KB, as memCacheSize
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String key)
	{
		// Returns null on a miss; a put with an existing key replaces the entry and counts as a
		// fresh use.
		return mMemoryCache.get(key);
	}

	public void addBitmapToCache(String key, Bitmap bitmap)
	{
		mMemoryCache.put(key, bitmap);
	}

	public void clearCache()
	{
		mMemoryCache.evictAll();
	}

	public static class ImageCacheParams
	{
		/**
		 * Worked example: with a 64 MB heap, 67108864 / 1024 / 8 = 8192 KB, and a 200x200
		 * ARGB_8888 bitmap is 160000 bytes, counted as 156, so about 52 such bitmaps fit.
		 */
		public int memCacheSize;

		/**
		 * The files are saved at the paths the callers give, so the directory name is not used.
		 */
		public ImageCacheParams(Context context, String diskCacheDirectoryName)
		{
			// an eighth of the heap, in KB
			memCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		}
	}
}
