package com.jalvebex.paiku;

import android.app.Application;
import android.content.Context;

import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.Utils.PaikuServerApi;

/**
 * Holds the application context for the static helpers and the four unread news counters shown
 * as badges in the drawer and the friends/news tabs.
 */
public class PaikuApplication extends Application
{
	private static Context mContext = null;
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
		PaikuServerApi.setServerHost(PaikuPreference.readServerHost());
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
		mNewsFanCount = count;
	}

	public int getNewsRecommendCount()
	{
		return mNewsRecommendCount;
	}

	public void setNewsRecommendCount(int count)
	{
		mNewsRecommendCount = count;
	}

	public int getNewsMsgCount()
	{
		return mNewsMsgCount;
	}

	public void setNewsMsgCount(int count)
	{
		mNewsMsgCount = count;
	}

	public int getNewsSysMsgCount()
	{
		return mNewsSysMsgCount;
	}

	public void setNewsSysMsgCount(int count)
	{
		mNewsSysMsgCount = count;
	}
}
