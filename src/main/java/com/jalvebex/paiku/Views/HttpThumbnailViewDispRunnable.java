package com.jalvebex.paiku.Views;

import android.graphics.drawable.Drawable;

/***
 * this class display the thumbnail of remote image
 */
public final class HttpThumbnailViewDispRunnable implements Runnable {
	private HttpThumbnailView mView = null;
	
	public HttpThumbnailViewDispRunnable(HttpThumbnailView v)
	{
		mView = v;
	}
	
	@Override
	public void run() 
	{
		Drawable thumb = HttpThumbnailView.getDrawablefromCache(mView.getThumbnailPath());
		if(thumb != null)
		{
			mView.setImageDrawable(thumb);
		}
		else
		{
			mView.setImageResource(mView.getDefaultThumbID());
		}
		mView.updateUI(mView.getViewBundle(), mView.getDataBundle());
		// Run once per instance; mView is null afterwards.
		mView = null;
	}
	    
	/**
	 * Called from worker threads, so UI changes must be posted to the main thread.
	 */
	public interface  IDispThumbnail{

		/**
		 * @param v the view whose thumbnail is ready
		 */
		void dispThumbnail(HttpThumbnailView v);
	}
	
}
