/*
 * Keeps a static application context and four unread-news counters, and polls the server once a
 * minute while the main screen is resumed. The lifecycle callbacks post the poll runnable on
 * resume and remove it on pause. Each run sends item.notify and then reschedules itself on the
 * main-thread Handler. The reply handler parses the XML, writes each known counter through its
 * setter and broadcasts once if any counter is positive. The setters broadcast the clear intent
 * themselves when a counter drops to zero.
 */
package com.jalvebex.paiku;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;

import java.util.HashMap;

/**
 * Holds the application context for the static helpers and the four unread news counters shown
 * as badges in the drawer and the friends/news tabs. While the main screen runs it asks item.notify
 * for the counters, sends NewNotify when news came and ClearNotify when a counter goes back to zero.
 */
public class PaikuApplication extends Application
{
	/** item.notify types of the four counters */
	static final int NOTIFY_TYPE_FAN = 1;
	static final int NOTIFY_TYPE_RECOMMEND = 2;
	static final int NOTIFY_TYPE_MSG = 3;
	static final int NOTIFY_TYPE_SYSMSG = 4;
	/**
	 * Poll period in milliseconds: 60000 ms is one minute between item.notify requests.
	 */
	static final long NOTIFY_INTERVAL = 60000;

	/**
	 * Static so getContext works from helpers that have no instance; null until onCreate runs.
	 */
	private static Context mContext = null;
	/**
	 * Built with the Application on the main thread, so the poll runnable and its rescheduling run
	 * on the main looper.
	 */
	private Handler mHandler = new Handler();
	private int mNewsFanCount = 0;
	private int mNewsRecommendCount = 0;
	private int mNewsMsgCount = 0;
	private int mNewsSysMsgCount = 0;

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before anything else: PaikuUtils keeps this context in a static field when it is
		// first loaded.
		mContext = getApplicationContext();
		// Reads the saved host before any activity starts, so the first request already goes to it
		// rather than to the default.
		PaikuServerApi.setServerHost(PaikuPreference.readServerHost());
		registerActivityLifecycleCallbacks(new MainScreenCallbacks());
	}

	private Runnable mRequestNotify = new Runnable() {
		@Override
		public void run()
		{
			PaikuServerClient.Instance().requestNotify(mNotifyHandler);
			// Rescheduled right after sending, not after the reply, so polls stay one interval
			// apart even when a request fails or never answers; only removeCallbacks in the
			// lifecycle callbacks ends the loop.
			mHandler.postDelayed(this, NOTIFY_INTERVAL);
		}
	};

	private HttpHandler mNotifyHandler = new HttpHandler() {
		@Override
		public void onSuccess(HttpResponse response)
		{
			HashMap<String, Object> map;
			try {
				map = XMLReader.parseToHashMap(response.getResponseString());
			} catch (Exception e) {
				// An unparseable reply leaves every counter at its previous value, and nothing is
				// broadcast.
				return;
			}
			if (PaikuServerApi.getResponseCode(map) != 0) {
				return;
			}
			boolean hasNews = false;
			for (HashMap<String, Object> type : XMLReader.retrieveXMLRowsForPath(map, "response.NotifyTypeList.NotifyType")) {
				// A missing count or type attribute becomes the text "null" through String.valueOf
				// before it is parsed.
				int count = PaikuUtils.parseInt(String.valueOf(type.get("count")));
				switch (PaikuUtils.parseInt(String.valueOf(type.get("type")))) {
				case NOTIFY_TYPE_FAN:
					setNewsFanCount(count);
					break;
				case NOTIFY_TYPE_RECOMMEND:
					setNewsRecommendCount(count);
					break;
				case NOTIFY_TYPE_MSG:
					setNewsMsgCount(count);
					break;
				case NOTIFY_TYPE_SYSMSG:
					setNewsSysMsgCount(count);
					break;
				default:
					// continue moves on to the next row, so an unknown type never reaches the
					// hasNews check below.
					continue;
				}
				// Example: fan 0 and msg 2 give hasNews true; one broadcast goes out for the whole
				// reply, after all counters are set.
				hasNews |= count > 0;
			}
			if (hasNews) {
				sendBroadcast(new Intent(PaikuGlobalDef.ACTION_INCOMING_NOTIFY_NEW));
			}
		}

		@Override
		public void onStart(HttpResponse response) {
		}

		@Override
		public void onError(HttpResponse response) {
		}

		@Override
		public void onCancel(HttpResponse response) {
		}

		@Override
		public void onRetry(HttpResponse response) {
		}
	};

	/** The news is asked for while the main screen is in front. */
	private class MainScreenCallbacks implements ActivityLifecycleCallbacks
	{
		@Override
		public void onActivityResumed(Activity activity)
		{
			if (activity instanceof PaikuActivity) {
				// Removed first so that a second resume never leaves two copies posted; post runs
				// the first poll at once instead of after an interval.
				mHandler.removeCallbacks(mRequestNotify);
				mHandler.post(mRequestNotify);
			}
		}

		@Override
		public void onActivityPaused(Activity activity)
		{
			if (activity instanceof PaikuActivity) {
				// Only pending runs are cancelled; a request already sent still reaches
				// mNotifyHandler and updates the counters.
				mHandler.removeCallbacks(mRequestNotify);
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	/** A counter that goes back to zero sends ClearNotify, so the badges and the drawer icon follow. */
	private int updateCount(int oldCount, int count)
	{
		// Only a change from positive to zero or below broadcasts: 3 then 0 sends ClearNotify,
		// while 0 then 0 or 0 then 5 sends nothing.
		if (oldCount > 0 && count <= 0) {
			sendBroadcast(new Intent(PaikuGlobalDef.ACTION_INCOMING_NOTIFY_CLEAR));
		}
		return count;
	}

	public static Context getContext()
	{
		return mContext;
	}

	public int getNewsFanCount()
	{
		return mNewsFanCount;
	}

	public void setNewsFanCount(int count)
	{
		mNewsFanCount = updateCount(mNewsFanCount, count);
	}

	public int getNewsRecommendCount()
	{
		return mNewsRecommendCount;
	}

	public void setNewsRecommendCount(int count)
	{
		mNewsRecommendCount = updateCount(mNewsRecommendCount, count);
	}

	public int getNewsMsgCount()
	{
		return mNewsMsgCount;
	}

	public void setNewsMsgCount(int count)
	{
		mNewsMsgCount = updateCount(mNewsMsgCount, count);
	}

	public int getNewsSysMsgCount()
	{
		return mNewsSysMsgCount;
	}

	public void setNewsSysMsgCount(int count)
	{
		mNewsSysMsgCount = updateCount(mNewsSysMsgCount, count);
	}
}
