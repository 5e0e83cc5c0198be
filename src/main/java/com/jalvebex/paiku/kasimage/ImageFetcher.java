/*
 * Every load goes through one private path. It records the key the view now wants, shows a
 * memory-cache hit at once, or else shows the placeholder and queues a decode on a three-thread
 * pool. Workers wait while paused, skip views that now want another key, cache what they decode,
 * and post the bitmap to the main thread, where it is set only if the view still wants it. The
 * Callable passed to load decides how the bitmap is made.
 */
package com.jalvebex.paiku.kasimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.jalvebex.paiku.Utils.PaikuUtils;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews on background threads for KasImageManager, through the memory
 * cache of an ImageCache. A thumbnail missing from its local path is downloaded and saved there
 * by PaikuUtils.saveRemoteThumbnail, which sizes and crops it by the path's suffix.
 */
public class ImageFetcher
{
	private static final int MAX_THREAD = 3;
	/**
	 * Read by workers without a lock, and closeCache may null it at any time, so each user copies
	 * it to a local and checks for null.
	 */
	private volatile ImageCache mImageCache = null;
	private ExecutorService mExecutor = Executors.newFixedThreadPool(MAX_THREAD);
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The key each view waits for, so a reused view shows only its latest request.
	 */
	private Map<ImageView, String> mPendingViews = new WeakHashMap<ImageView, String>();
	private final Object mPauseWorkLock = new Object();
	private boolean mPauseWork = false;
	private volatile boolean mExitTasksEarly = false;

	/**
	 * The thumbnail size is chosen by saveRemoteThumbnail from the path, so width and height are
	 * not used here.
	 */
	public ImageFetcher(Context context, int imageWidth, int imageHeight)
	{
	}

	public void addImageCache(ImageCache.ImageCacheParams cacheParams)
	{
		mImageCache = new ImageCache(cacheParams);
	}

	/**
	 * Shows the image saved at the local path strID, downloading url there first when the file is
	 * missing. errorID is shown meanwhile and stays on failure.
	 */
	public void loadImageEx(final String strID, final String url, int errorID, ImageView iv)
	{
		load(strID, errorID, iv, new Callable<Bitmap>()
		{
			@Override
			public Bitmap call()
			{
				if(new File(strID).exists())
				{
					return BitmapFactory.decodeFile(strID);
				}
				Drawable thumb = PaikuUtils.saveRemoteThumbnail(url, strID);
				return (thumb instanceof BitmapDrawable) ? ((BitmapDrawable) thumb).getBitmap() : null;
			}
		});
	}

	/**
	 * Shows a local image scaled to maxWidth x maxHeight, or scaled down to fit in it when
	 * keepAspectRatio is set.
	 */
	public void loadLocalImageWithResize(final String strImagePath, int errorID, ImageView iv, final int maxWidth, final int maxHeight, final boolean keepAspectRatio)
	{
		// Size and mode are part of the key, so variants of one file are cached apart:
		// /a.jpg#200x100 when fitted and /a.jpg#200x100! when stretched.
		String key = strImagePath + "#" + maxWidth + "x" + maxHeight + (keepAspectRatio ? "" : "!");
		load(key, errorID, iv, new Callable<Bitmap>()
		{
			@Override
			public Bitmap call()
			{
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// The first pass reads only the bounds, so the sample size can be chosen before
				// any pixel memory is used.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(strImagePath, opts);
				opts.inSampleSize = PaikuUtils.computeSampleSize(opts, -1, maxWidth * maxHeight);
				opts.inJustDecodeBounds = false;
				Bitmap bitmap = BitmapFactory.decodeFile(strImagePath, opts);
				if(bitmap == null)
				{
					return null;
				}
				int w = maxWidth;
				int h = maxHeight;
				if(keepAspectRatio)
				{
					// Worked example: 800x600 into 200x200 gives min(0.25, 0.33) = 0.25, so
					// 200x150. A 100x50 image gives min(2, 4), capped at 1, so it is never
					// enlarged.
					float scale = Math.min(1.0f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
					// The floor of 1 keeps a very thin image from rounding to a zero side, which
					// createScaledBitmap rejects.
					w = Math.max(1, Math.round(bitmap.getWidth() * scale));
					h = Math.max(1, Math.round(bitmap.getHeight() * scale));
				}
				return Bitmap.createScaledBitmap(bitmap, w, h, true);
			}
		});
	}

	private void load(final String key, int errorID, final ImageView iv, final Callable<Bitmap> decoder)
	{
		synchronized(mPendingViews)
		{
			// The key is registered before the cache check, so even a cache hit supersedes any
			// older request still running for this reused view.
			mPendingViews.put(iv, key);
		}
		ImageCache cache = mImageCache;
		Bitmap bitmap = (cache != null) ? cache.getBitmapFromMemCache(key) : null;
		if(bitmap != null)
		{
			iv.setImageBitmap(bitmap);
			return;
		}
		iv.setImageResource(errorID);
		// After releasImageLoader the pool rejects tasks, so later misses stop at the placeholder.
		if(mExecutor.isShutdown())
		{
			return;
		}
		mExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				synchronized(mPauseWorkLock)
				{
					while(mPauseWork)
					{
						try
						{
							mPauseWorkLock.wait();
						}
						catch (InterruptedException e)
						{
							return;
						}
					}
				}
				// Checked after any pause, so a view rebound in the meantime costs no decode.
				if(mExitTasksEarly || !isPending(iv, key))
				{
					return;
				}
				Bitmap result = null;
				try
				{
					result = decoder.call();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if(result == null)
				{
					return;
				}
				ImageCache cache = mImageCache;
				if(cache != null)
				{
					cache.addBitmapToCache(key, result);
				}
				final Bitmap bmp = result;
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Checked again on the main thread because the view may have been rebound
						// while the decode ran.
						if(!mExitTasksEarly && isPending(iv, key))
						{
							iv.setImageBitmap(bmp);
						}
					}
				});
			}
		});
	}

	private boolean isPending(ImageView iv, String key)
	{
		synchronized(mPendingViews)
		{
			return key.equals(mPendingViews.get(iv));
		}
	}

	/**
	 * Holds queued loads back while the list scrolls.
	 */
	public void setPauseWork(boolean pauseWork)
	{
		synchronized(mPauseWorkLock)
		{
			mPauseWork = pauseWork;
			if(!pauseWork)
			{
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * While set, queued loads are dropped and finished ones are not shown.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly)
	{
		mExitTasksEarly = exitTasksEarly;
	}

	/**
	 * Each thumbnail file is written whole when it is downloaded, so nothing waits to be written.
	 */
	public void flushCache()
	{
	}

	public void closeCache()
	{
		ImageCache cache = mImageCache;
		// The field is nulled before clearing, so workers still running stop adding to the old
		// cache; after this, every load decodes.
		mImageCache = null;
		if(cache != null)
		{
			cache.clearCache();
		}
	}

	public void releasImageLoader()
	{
		// Interrupts running tasks and drops queued ones; the pool cannot restart, so later loads
		// show only cache hits or the placeholder.
		mExecutor.shutdownNow();
		synchronized(mPendingViews)
		{
			mPendingViews.clear();
		}
	}
}
