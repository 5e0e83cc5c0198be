package com.jalvebex.paiku.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.kasimage.KasImageManager;
import com.jalvebex.paiku.kasimage.RecyclingImageView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/***
 * this is a imageview which display url thumb
 */
public class HttpThumbnailView extends RecyclingImageView {
	
	private static final String TAG = PaikuLog.registerMod("HttpThumbnailView");

	/**
	 * mLock guards mhmpViews and mBadThumbLock guards mhmpNoThumbnailVideos. The background thread
	 * replaces both when it starts and nulls them when it exits with no successor, so callers test
	 * for null before locking.
	 */
	private static Object mLock = new Object();
	private static Object mBadThumbLock = new Object();
	/**
	 * Works as a set of video ids with no thumbnail: keys come from the running counter
	 * iNoThumbnailVideoCount, and membership is tested with containsValue on the id, which scans
	 * every entry.
	 */
	private static HashMap<Integer, Integer> mhmpNoThumbnailVideos = new HashMap<Integer, Integer>();
	private static int iNoThumbnailVideoCount = 0;
	/**
	 * Caps both queues: a queue already above 30 loses its oldest entry before the new one goes
	 * in, so it holds at most 31 views.
	 */
	private final static int MAX_CACHE_VIEWS = 30;
	private final static int MAX_THREAD = 5;
	private final static int MIN_HD_SIZE = 307200;
	/**
	 * Number of live http workers, changed only under m_httpthread_lock; its value before
	 * increment also becomes the new worker's iTag.
	 */
	private static int s_cur_threadcount = 0;
	/**
	 * While true, CreateHttpThumbnailThread neither queues views nor starts workers.
	 */
	private static boolean s_bBusy = false;
	/**
	 * Created lazily in CreateHttpThumbnailThread, so it stays null until the first http request.
	 */
	private static Object m_httpthread_lock = null;
	/**
	 * FIFO for the background thread: cacheView appends at the tail and removeHeadView takes index
	 * 0.
	 */
	private static ArrayList<HttpThumbnailView> mhmpViews = new ArrayList<HttpThumbnailView>();
	/**
	 * Newest request is inserted at index 0 and workers also take index 0, so the most recently
	 * bound view is served first and the oldest are trimmed from the tail.
	 */
	private static ArrayList<HttpThumbnailView> mhhttpViews = new ArrayList<HttpThumbnailView>();
	private static final String LOCAL_PREFIX = "mypaiku:";
	private static final String HTTP_PERFIX = "http://";
	/**
	 * Uri currently bound to this view; workers compare it with the uri they captured at dequeue,
	 * because a recycled view may have been rebound while they worked.
	 */
	private String mThumbnailUri = null;
	/**
	 * Local file path of the thumbnail, also the key into mDrawableCache.
	 */
	private String mThumbnailPath = null;
	private static Thread mThread = null;
	private static volatile boolean mbRunning = false;
	private static volatile boolean mbPaused = false;	
	/**
	 * Called from a worker or background thread when the thumbnail is ready, so the implementation
	 * has to bring the update to the UI thread itself.
	 */
	private HttpThumbnailViewDispRunnable.IDispThumbnail mDisp = null;
	private ViewBundle mViewBundle = null;
	private DataBundle mDataBundle = null;
	private int mDefaultResID = 0;
	/**
	 * Optional views that updateUI fills; each null field is skipped.
	 */
	public class ViewBundle
	{
		public TextView tvFileSize = null;
		public TextView tvResolution = null;
		public TextView tvBitrate = null;
		public TextView tvFPS = null;
		public ImageView ivHD = null;
		public ImageView ivInfo = null;
		public TextView tvInfo = null;
	}
	/**
	 * Values shown by updateUI; see there for how a null field affects its view.
	 */
	public class DataBundle
	{
		public String strFileSize = null;
		public String strResolution = null;
		public String strBitrate = null;
		public String strFPS = null;
		public boolean bShowHD = false;
		public String strInfo = null;
	}

	public String getThumbnailPath()
	{
		return mThumbnailPath;
	}
	
	public String getThumbnailUriPath()
	{
		// Returns "" instead of null so callers can compare or concatenate without a check.
		return mThumbnailUri != null ? mThumbnailUri : "";
	}
	
	public int getDefaultThumbID()
	{
		return mDefaultResID;
	}
	
	public ViewBundle getViewBundle()
	{
		return mViewBundle;
	}
	
	public DataBundle getDataBundle()
	{
		return mDataBundle;
	}

	public HttpThumbnailView(Context context) 
	{
		super(context);
	}

	public HttpThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
		
	/**
	 * Queues a view for the http workers and starts a new worker if fewer than MAX_THREAD are
	 * alive; running workers loop until the queue is empty, so a request made while five run is
	 * still served.
	 */
	private void CreateHttpThumbnailThread(HttpThumbnailView httpView)
	{
		if(httpView != null)
		{
			// Both may have been nulled by stopThread, so they are recreated here.
			if(mhhttpViews == null) mhhttpViews = new ArrayList<HttpThumbnailView>();
			if(m_httpthread_lock == null) m_httpthread_lock = new Object();
			// While busy the request is dropped entirely; the view keeps its default image until
			// loadView is called again.
			if(s_bBusy == false)
			{
				synchronized(mhhttpViews)
				{
					// Removing first makes a repeated request for the same view move it to the
					// front instead of queueing it twice.
					mhhttpViews.remove(httpView);
					if(mhhttpViews.size() > MAX_CACHE_VIEWS)
					{
						mhhttpViews.remove(mhhttpViews.size()-1);
						mhhttpViews.add(0,httpView);
					}
					else
						mhhttpViews.add(0, httpView);
				}
				synchronized(m_httpthread_lock)
				{
					if(s_cur_threadcount < MAX_THREAD)
					{
						//create thread
						httpThumbnailThread hThread = new httpThumbnailThread();
						if(hThread != null) hThread.setPriority(Thread.MAX_PRIORITY);
						// The first worker gets tag 0 and the count becomes 1; tags appear only in
						// logs and can repeat once workers exit.
						hThread.iTag = s_cur_threadcount++;
						hThread.start();
					}
				}				
			}
		}		
	}
	
	/**http synch
	 * @param bBusy
	 */
	public static void SetHttpThumbnailStatus(boolean bBusy)
	{
		// Setting busy empties the pending queue, so each worker finds it empty on its next poll
		// and exits.
		s_bBusy = bBusy;
		if(s_bBusy && mhhttpViews != null)
		{
			synchronized(mhhttpViews)
			{
				mhhttpViews.clear();
			}
		}
		// With the recycling loader in use, its work is paused and resumed together with the http
		// queue.
		if ( PaikuUtils.mbUseRecycle ) KasImageManager.Instance().setPauseWork(bBusy);
	}
	
	/**
	 * Builds (without starting) the background thread that serves "mypaiku:" views queued by
	 * cacheView; a Thread runs only once, so every start needs a new one.
	 */
	private static void createThread()
	{
		mThread = new Thread() 
		{
		    @Override
		    public void run() 
		    {
		    	// Idle poll interval in milliseconds; it drops to 5 after a "mypaiku:" item so a
		    	// backlog drains quickly.
		    	int iSleepTime = 200;
		    	mLock = new Object();
		    	mBadThumbLock = new Object();
		    	// Shared state is reset at each start so ids and views left from an earlier run
		    	// are not reused.
		    	if(mhmpNoThumbnailVideos == null)
		    		mhmpNoThumbnailVideos = new HashMap<Integer, Integer>();
		    	else
		    		mhmpNoThumbnailVideos.clear();
		    	if(mhmpViews == null)
		    		mhmpViews = new ArrayList<HttpThumbnailView>();
		    	else
		    		mhmpViews.clear();
		    	mLock = new Object();
		    	mBadThumbLock = new Object();
		        while ( mbRunning == true ) 
		        {
		        	iSleepTime = 200;
		        	HttpThumbnailView v = null;
		        	String strSource = null; //uri of logo need to get
		        	//get a view from list header
		        	synchronized (mLock)
		        	{        	            		
		        		// Dequeued under mLock, the same lock cacheView uses to append.
		        		v = removeHeadView();
		        		if(v != null)
		        		{
		        			strSource = v.mThumbnailUri;
		        			if(strSource == null)
		        			{
		        				PaikuLog.e(TAG, "src bp is null");
		        			}
		        		}
		        	}
		        	if(strSource != null && strSource.startsWith(LOCAL_PREFIX))//myvideo thumbnail
		        	{
		        		strSource.substring(LOCAL_PREFIX.length());
		        		PaikuNode node = null;
		        		int nLocalResID = 0;
		        		String strLocalBP = null;
		        		//check is exist,if yes,disp it
		        		if(node != null)
		        		{
		        			if(nLocalResID != 0)
		        			{
		        				Drawable thumb = Drawable.createFromPath(strLocalBP);
		        				// The uri check skips views rebound to another uri while the
		        				// thumbnail was being read.
		        				if(thumb != null && strSource.compareTo(v.mThumbnailUri) == 0)
		        				{
		        					v.mDataBundle = v.createDataBundle(node);
		        					HttpThumbnailView.putDrawableToCache(strLocalBP,thumb);
		        					v.mDisp.dispThumbnail(v);
		        				}
		        				else
		        				{
		        					PaikuLog.e(TAG, "myvideo key="+strSource + "  bpsource="+ v.mThumbnailUri);
		        				}
		        			}
		        			else
		        			{
		        				if(strSource.compareTo(v.mThumbnailUri) == 0)
		        				{
		        					v.mDataBundle = v.createDataBundle(node);
		        					v.mDisp.dispThumbnail(v);
		        				}
		        				else
		        				{
		        					PaikuLog.e(TAG, "myvideo key="+strSource + "  bpsource="+ v.mThumbnailUri);
		        				}
		        				if(mBadThumbLock != null)
		        				{
		        					synchronized (mBadThumbLock)
		        					{
		        						if(!mhmpNoThumbnailVideos.containsValue(node.miID))
		        						{
		        							// Recording the id keeps loadView from queueing this
		        							// video again.
		        							mhmpNoThumbnailVideos.put(iNoThumbnailVideoCount++, (int) node.miID);
		        						}
		        					}
		        				}
		        			}
		        		}
		        		PaikuLog.e(TAG,"get my video thumbnail end");
		        		iSleepTime = 5;
		        	}
		        	// The current thread must block until resumeThread() is called.
		    	    synchronized (this) {
		    	      // Waits on the thread object itself, which resumeThread locks and notifies
		    	      // through mThread.
		    	      if( mbPaused == true) 
		    	      {
		    	        try {
		    	          wait();
		    	        } catch (InterruptedException e) {
		    	          e.printStackTrace();
		    	        }
		    	      }
		    	    }
		    	    try {
		    	        // stopThread interrupts this sleep, so the loop re-checks mbRunning at
		    	        // once instead of after the full interval.
		    	        sleep(iSleepTime);
		    	    } catch (InterruptedException e) {
		    	        e.printStackTrace();
		    	    }
		        }
		        PaikuLog.d(TAG,"exit http thumbnail tread");
		        // startThread runs under the same lock, so a thread started after stopThread keeps the
		        // locks and lists it has made; only an exit with none running releases them.
		        synchronized (HttpThumbnailView.class)
		        {
		        	if(mbRunning)
		        	{
		        		return;
		        	}
		        	if(mhmpNoThumbnailVideos != null)
		        	{
		        		mhmpNoThumbnailVideos.clear();
		        	}
		        	iNoThumbnailVideoCount = 0;
		        	if(mhmpViews != null)
		        	{
		        		int iViewSize = mhmpViews.size();
		        		for(int index = 0;index < iViewSize;index++)
		        		{
		        			// Queued views drop their callback so nothing is displayed into them
		        			// after shutdown.
		        			mhmpViews.get(index).mDisp = null;
		        		}
		        		mhmpViews.clear();
		        		mhmpViews = null;
		        	}
		        	mLock = null;
		        	mBadThumbLock = null;
		        	mhmpNoThumbnailVideos = null;
		        }
		    }
		};		
	}
	/**
	 * Lazily creates the background thread; the art directory is made first so thumbnails have
	 * somewhere to be stored, and mkdir's result is ignored.
	 */
	private static Thread getThread()
	{
		if( mThread == null )
		{
			File file = new File( PaikuGlobalDef.PAIKU_ART_PATH );
			file.mkdir();
			
			createThread();
		}
		
		return mThread;
	}
	
	/**
	 * Synchronized on the class, the same lock the exiting thread holds while deciding whether to
	 * release shared state.
	 */
	public static synchronized void startThread( Context context ) {
		if( !mbRunning )
		{
			mbRunning = true;
			getThread().start();
		}
	}
	
	public static void stopThread() {
		// Resume first so a paused thread wakes and can see mbRunning turn false.
		resumeThread();
	       if( mbRunning )
	       {
	            mbRunning = false;
	            getThread().interrupt();
	            // Cleared so the next startThread builds a fresh Thread.
	            mThread = null;
	       }
		// Nulled queues make workers and cacheView stop using them; CreateHttpThumbnailThread
		// recreates mhhttpViews on the next request.
		if(mhmpNoThumbnailVideos != null)
		{
			mhmpNoThumbnailVideos.clear();
			mhmpNoThumbnailVideos = null;
		}
		if(mhmpViews != null)
		{
			mhmpViews.clear();
			mhmpViews = null;
		}
		if(mhhttpViews != null)
		{
			mhhttpViews.clear();
			mhhttpViews = null;
		}
		// putDrawableToCache ignores puts while the cache is null; getDrawablefromCache recreates
		// it on next use. Workers put into it, so it is used under the class lock.
		synchronized(HttpThumbnailView.class)
		{
			if(mDrawableCache != null)
			{
				mDrawableCache.clear();
				mDrawableCache = null;
			}
		}
		if ( PaikuUtils.mbUseRecycle ) KasImageManager.release();
	}
	
	/**
	 * Only sets the flag; the thread finishes its current item and blocks at its next check.
	 */
	public static void pauseThread() {
		if( mThread != null)
 	      synchronized (mThread) {
 	    	 PaikuLog.d(TAG, "Thumbnail thread paused!");
 	        mbPaused = true;
 	      }
	}
	
	/**
	 * Clears the flag and wakes the thread only if it was paused; with no thread it does nothing.
	 */
	public static void resumeThread() {
 	      if( mThread != null)
 	      synchronized (mThread) {
 	    	 PaikuLog.d(TAG, "Thumbnail thread resumed!");
 	    	 if( mbPaused == true )
 	         {
 	    		mbPaused = false;
 	            mThread.notify();
 	         }
 	      }		
	}
	
	/**
	 * Caller must hold mLock; returns null for an empty or released list.
	 */
	private static HttpThumbnailView removeHeadView()
	{
		HttpThumbnailView v = null;
		if(mhmpViews != null && mhmpViews.size() > 0)
		{
			v = mhmpViews.remove(0);
		}
		return v;
	}

	/**
	 * Appends at the tail, trimming the head when above the cap: at 31 entries the head is removed
	 * and the new view makes 31 again. Does nothing while the background thread's lock or list is
	 * released.
	 */
	private static void cacheView(String uri, HttpThumbnailView v)
	{
		if(mLock != null && mhmpViews != null)
		{
			synchronized (mLock)
			{
				mhmpViews.remove(v);
				if(mhmpViews.size() > MAX_CACHE_VIEWS)
				{
					mhmpViews.remove(0);
				}
				mhmpViews.add(v);
			}
		}
	}
	
	/**
	 * Deletion runs on its own thread, so true is returned at once whatever the outcome; failure
	 * is only logged.
	 */
	public static boolean deleteOnlineThumbnail()
	{
		new Thread( new Runnable() {
			public void run() {
				if(!PaikuUtils.deleteTree(PaikuGlobalDef.PAIKU_ART_PATH))
				{
					PaikuLog.e(TAG, "deleteOnlineThumbnail failed!!!");
				}
			}
		}).start();
		return true;
	}
	
	/**
	 * only for jalvebex nodata view
	 * @param thumbnailUri
	 * @param thumbNail
	 * @param defaultResID
	 */
	public void loadView(String thumbnailUri,String thumbNail,int defaultResID)
	{
		// With either string missing, the default resource is shown and the uri and path are still
		// recorded, but mDefaultResID keeps its earlier value.
		if(thumbNail == null || thumbNail.length() <= 0 ||
		   thumbnailUri == null || thumbnailUri.length() <= 0)
		{
			this.setImageResource(defaultResID);
			mThumbnailUri = thumbnailUri;
			mThumbnailPath = thumbNail;
			return;
		}
		
		mThumbnailUri = thumbnailUri;
		mThumbnailPath = thumbNail;
		mDefaultResID = defaultResID;

		loadImage(thumbnailUri, thumbNail, defaultResID, this);
	}
	
	/**
	 * @param thumbnailUri "http://" or "mypaiku:" uri
	 * @param iDisp
	 * @param thumbNail local thumbnail path
	 * @param vb
	 * @param ds
	 * @param defaultResID
	 */
	public void loadView(String thumbnailUri, HttpThumbnailViewDispRunnable.IDispThumbnail iDisp, String thumbNail,ViewBundle vb,DataBundle ds, int defaultResID)
	{
		// Same early exit as the short overload; mDisp and both bundles also keep their earlier
		// values.
		if(thumbNail == null || thumbNail.length() <= 0 ||
		   thumbnailUri == null || thumbnailUri.length() <= 0)
		{
			this.setImageResource(defaultResID);
			mThumbnailUri = thumbnailUri;
			mThumbnailPath = thumbNail;
			return;
		}
		
		mThumbnailUri = thumbnailUri;
		mDisp = iDisp;
		mThumbnailPath = thumbNail;
		mViewBundle = vb;
		mDataBundle = ds;
		mDefaultResID = defaultResID;

		if(mThumbnailUri.startsWith(HTTP_PERFIX))
		{
			if ( PaikuUtils.mbUseRecycle )
			{
				loadImage(thumbnailUri, thumbNail, defaultResID, this);
			}
			else
			{
				// Text details are shown before the image so they appear even when only the
				// default image is available.
				if(mViewBundle != null && mDataBundle != null)
				{
					updateUI(mViewBundle, mDataBundle);
				}
				//check is exist,if yes,disp it
				Drawable thumb = getDrawablefromCache(mThumbnailPath);
				if(thumb != null)
				{
					this.setImageDrawable(thumb);
				}
				else
				{
					this.setImageResource(mDefaultResID);
					if(mThumbnailPath != null && mThumbnailPath.length() > 0)
					{
						CreateHttpThumbnailThread(this);
					}
				}
			}
		}
		else if(mThumbnailUri.startsWith(LOCAL_PREFIX))//myvideo thumbnail
		{
			PaikuLog.d(TAG, "mThumbnailPath = " + mThumbnailPath);
			if(mThumbnailPath != null && mThumbnailPath.length() > 0)
			{
				//check is exist,if yes,disp it
				Drawable thumb = getDrawablefromCache(mThumbnailPath);
				// A cached image is used only when its info text is not the localized "unknown"
				// string and a resolution is present, or when there is no data bundle at all.
				if(thumb != null && (mDataBundle == null || mDataBundle.strInfo == null ||
							!mDataBundle.strInfo.equalsIgnoreCase(PaikuApplication.getContext().getString(R.string.str_unknown)))
						&& (mDataBundle == null || mDataBundle.strResolution != null))
				{
					this.setImageDrawable(thumb);
					updateUI(mViewBundle, mDataBundle);
				}
				else
				{
					//only show unknown thumbnail
					final String strVideoID = mThumbnailUri.substring(LOCAL_PREFIX.length());
					final PaikuNode node = new PaikuNode();
					if(node == null)
					{
						File file = new File(mThumbnailPath);
						if(file != null)
						{
							if(file.exists())
							{
								this.setImageURI(Uri.parse(mThumbnailPath));
							}
							else
							{
								this.setImageResource(defaultResID);
							}
						}
						updateUI(mViewBundle, mDataBundle);
					}
					else
					{
						// The view is queued for the background thread only while its locks exist
						// and the video id is not recorded as having no thumbnail.
						if(mBadThumbLock != null)
						{
							synchronized (mBadThumbLock)
							{
								if((node != null && (mhmpNoThumbnailVideos != null &&
								  (!mhmpNoThumbnailVideos.containsValue(node.miID)))))
								{
									cacheView(this.mThumbnailUri, this);
								}
							}
						}
						this.setImageResource(mDefaultResID);
						// createDataBundle yields an empty bundle, so updateUI hides the
						// resolution, HD and info views and leaves the others unchanged.
						updateUI(mViewBundle, createDataBundle(node));
					}
				}
			}
		}
		else
		{
			this.setImageResource(mDefaultResID);
		}
		
	}
	

	/**
	 * Hands the load to KasImageManager: the image saved at localPath, downloaded from uri when
	 * missing.
	 */
	private void loadImage(String uri, String localPath, int defaultResID, HttpThumbnailView view)
	{
		// KasImageManager takes the local path first and the uri second, the reverse of this
		// method's order.
		KasImageManager.Instance().loadImage(localPath, uri, defaultResID, view);
	}

	public DataBundle createDataBundle(PaikuNode node)
	{
		// The node is not read; every field stays null and bShowHD false.
		return new DataBundle();
	}
	
	/**
	 * For bitrate, size and FPS a null value leaves the view as it was, while a null resolution or
	 * info, or bShowHD false, hides the matching view.
	 */
	public void updateUI(ViewBundle vb,DataBundle ds)
	{
		if(vb != null && ds != null)
		{
			if(vb.tvBitrate != null && ds.strBitrate != null)
			{
				vb.tvBitrate.setText(ds.strBitrate);
				vb.tvBitrate.setVisibility(View.VISIBLE);
			}
			if(vb.tvFileSize != null && ds.strFileSize != null)
			{
				vb.tvFileSize.setText(ds.strFileSize);
				vb.tvFileSize.setVisibility(View.VISIBLE);
			}
			
			if(vb.tvFPS != null && ds.strFPS != null)
			{
				vb.tvFPS.setText(ds.strFPS);
				vb.tvFPS.setVisibility(View.VISIBLE);
			}
			
			if(vb.tvResolution != null)
			{
				if(ds.strResolution != null)
				{
					vb.tvResolution.setText(ds.strResolution);
					vb.tvResolution.setVisibility(View.VISIBLE);
				}
				else
				{
					vb.tvResolution.setVisibility(View.GONE);
				}
			}
			
			if(vb.ivHD != null)
			{
				if(ds.bShowHD)
				vb.ivHD.setVisibility(View.VISIBLE);
				else
					vb.ivHD.setVisibility(View.GONE);
			}
			
			if(vb.ivInfo != null)
			{
				if(ds.strInfo == null)
				{
					vb.ivInfo.setVisibility(View.GONE);
					if(vb.tvInfo != null)
						vb.tvInfo.setVisibility(View.GONE);
				}
				else
				{
					vb.ivInfo.setVisibility(View.VISIBLE);
					if(vb.tvInfo != null)
					{
						vb.tvInfo.setText(ds.strInfo);
						vb.tvInfo.setVisibility(View.VISIBLE);
					}
				}
			}
		}
		
	}
	
	
	
	/**
	 * save all http thumbnail has load,use weak reference
	 */
	private static HashMap<String, WeakReference<Drawable>> mDrawableCache = new HashMap<String, WeakReference<Drawable>>();
	
	/**
	 * Static synchronized, so it shares the class lock with stopThread's cache release; puts are
	 * ignored while the cache is null.
	 */
	private static synchronized void putDrawableToCache(String key,Drawable thumb)
	{
		if(key != null && thumb != null && mDrawableCache != null)
			mDrawableCache.put(key, new WeakReference<Drawable>(thumb));
	}
	
	/**
	 * 
	 * @param key, for get Drawable
	 * @return Drawable
	 */
	public static synchronized Drawable getDrawablefromCache(String key)
	{
		// Recreated here after stopThread released it.
		if(mDrawableCache == null) mDrawableCache = new HashMap<String, WeakReference<Drawable>>();
		Drawable res = null;
		WeakReference<Drawable> ref = mDrawableCache.get(key);
		if (ref != null) 
		{
			res = ref.get();
			// The weak drawable was collected, so the stale entry is dropped and the file is
			// decoded again below.
			if(res == null)
			{
				PaikuLog.d(TAG, "getDrawablefromCache : drawable is null" + key);
				mDrawableCache.remove(key);
			}
		}
		// On a miss the key is treated as a file path: an existing file is decoded and cached,
		// otherwise null is returned.
		if(res == null)
		{
			File file = new File(key);
			if(file != null)
			{
				if(file.exists())res = Drawable.createFromPath(key);
			}
			if(res !=null) mDrawableCache.put(key, new WeakReference<Drawable>(res));
		}

		return res;		
	}
	
	/**
	 * Worker that drains mhhttpViews, loading each view's thumbnail from disk or the network, and
	 * exits once the queue is empty or released.
	 */
	private class httpThumbnailThread extends Thread
	{
		int iTag = 0;
		public httpThumbnailThread()
		{
			
		}
		@Override
		public void run()
		{
			HttpThumbnailView v = null;
			synchronized(m_httpthread_lock)
			{
				// CreateHttpThumbnailThread raises the count as it starts a worker and the end of run
				// lowers it, both under this lock, so it tracks live workers against MAX_THREAD.
				PaikuLog.d(TAG, "httpThumbnailThread Tag = " + iTag + " statr");
			}
			while(true)
			{
				if(mhhttpViews != null)
				{
					synchronized(mhhttpViews)
					{
						if(mhhttpViews.size() > 0)
						{
							// Index 0 holds the newest request, so recently bound views are served
							// first.
							v = mhhttpViews.remove(0);
						}
						else
						{
							v = null;
							break;
						}
					}
				}
				else
				{
					// the queue was released by stopThread
					break;
				}

				if(v != null)
				{
					//check thumbnail exist
					String strSource = v.mThumbnailUri; //uri of logo need to get
					String strOnlineLocalPath = v.mThumbnailPath;
					if(strSource == null)
					{
						PaikuLog.e(TAG, "src bp is null");
					}
					if(v.mThumbnailPath != null) 
					{
						File lpFile = new File(strOnlineLocalPath);
						// Missing file: download it to the local path, and display it only if the
						// view is still bound to the same uri.
						if(lpFile.exists() == false) 
						{
							PaikuLog.i(TAG,"get online video thumbnail <-----");
							PaikuLog.i(TAG,"local thumbnail path="+strOnlineLocalPath);
							Drawable thumb = PaikuUtils.saveRemoteThumbnail(strSource, strOnlineLocalPath);
							if(thumb != null)
							{
								if(strSource.equals(v.mThumbnailUri))//保证dispThumbnail和v.mThumbnailUri统一
								{
									HttpThumbnailView.putDrawableToCache(strOnlineLocalPath, thumb);
									v.mDisp.dispThumbnail(v);
								}
								else
								{
									PaikuLog.e(TAG, "http key="+strSource + "  bpsource="+ v.mThumbnailUri);
								}								
							}						
							else
							{
								PaikuLog.e(TAG, "get online thumbnail failed");
							}
							PaikuLog.i(TAG,"get online video thumbnail ----->");
						}
						else
						{
							// File already on disk: decode, cache and display without checking
							// whether the view was rebound.
							Drawable thumb = Drawable.createFromPath(strOnlineLocalPath);
							if(thumb != null)
							{
								HttpThumbnailView.putDrawableToCache(strOnlineLocalPath, thumb);
								v.mDisp.dispThumbnail(v);
							}
							else
							{
								PaikuLog.e(TAG, "get local thumbnail failed");
							}
						}
					}				
					try 
					{
						// Short pause between items, giving other threads a turn.
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			synchronized(m_httpthread_lock)
			{
				// Lowered under the same lock that guards starting, so a new request after this
				// point can start a replacement worker.
				--s_cur_threadcount;
				PaikuLog.d(TAG, "httpThumbnailThread Tag = " + iTag + " end :" + s_cur_threadcount);				
			}			
		}

	}
	

	// When set, setFrame ignores layout changes.
	public void setNotLayout(boolean bNotLayout) 
	{
		mbNotLayout = bNotLayout;
	}
	
	@Override
	protected boolean setFrame (int l, int t, int r, int b) 
	{
		// Returning false without calling super keeps the current frame, so layout passes do not
		// move or resize the view.
		return mbNotLayout ? false : super.setFrame(l, t, r, b);
	}
	
	private boolean mbNotLayout = false;	
}
