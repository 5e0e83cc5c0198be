/*
 * Stand-in written for this project: replaces PullToRefreshAttacher of the ActionBar pull-to-refresh
 * library (uk.co.senab.actionbarpulltorefresh), which no package registry serves. Only the
 * members the app calls are here.
 *
 * One attacher per activity holds the refreshing state shared by the PullToRefreshLayouts of
 * that activity: a pull on one of them (see PullToRefreshLayout) starts a refresh and calls that
 * layout's OnRefreshListener, and no other pull starts until setRefreshComplete() ends it.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

public class PullToRefreshAttacher
{
	public interface OnRefreshListener
	{
		/** Called on the main thread when a pull starts a refresh of view. */
		void onRefreshStarted(View view);
	}

	private final Activity mActivity;
	private boolean mRefreshing = false;
	private PullToRefreshLayout mRefreshingLayout;

	protected PullToRefreshAttacher(Activity activity)
	{
		mActivity = activity;
	}

	/** A new attacher for activity; call once per activity and share it with its layouts. */
	public static PullToRefreshAttacher get(Activity activity)
	{
		return new PullToRefreshAttacher(activity);
	}

	/** Ends the refresh in progress, if any. */
	public void setRefreshComplete()
	{
		mRefreshing = false;
		PullToRefreshLayout layout = mRefreshingLayout;
		mRefreshingLayout = null;
		if (layout != null)
		{
			// Only this layout's bar is redrawn; the library instead hides its header view over
			// the action bar.
			layout.invalidate();
		}
	}

	boolean isRefreshing()
	{
		return mRefreshing;
	}

	boolean isRefreshing(PullToRefreshLayout layout)
	{
		return mRefreshing && mRefreshingLayout == layout;
	}

	/** Starts a refresh from layout's pull, unless one is already running. */
	void startRefresh(PullToRefreshLayout layout, View view, OnRefreshListener listener)
	{
		if (mRefreshing || mActivity.isFinishing())
		{
			return;
		}
		mRefreshing = true;
		mRefreshingLayout = layout;
		layout.invalidate();
		if (listener != null)
		{
			listener.onRefreshStarted(view);
		}
	}
}
