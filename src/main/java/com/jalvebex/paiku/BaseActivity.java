/*
 * Gives the secondary screens one shared supertype, so a fragment can ask its host for a
 * pull-to-refresh attacher without knowing which screen hosts it.
 */
package com.jalvebex.paiku;

import android.support.v4.app.FragmentActivity;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * Common superclass of the secondary screens.
 */
public class BaseActivity extends FragmentActivity
{
	/**
	 * The pull-to-refresh attacher shared by the list pages this screen hosts; screens that host
	 * them (PaikuActivity, NewsActivity, FollowActivity) override this. Null here.
	 */
	public PullToRefreshAttacher getPullToRefreshAttacher()
	{
		return null;
	}
}
