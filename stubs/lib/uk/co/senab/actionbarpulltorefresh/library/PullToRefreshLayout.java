/*
 * Stand-in written for this project: replaces PullToRefreshLayout of the ActionBar pull-to-refresh
 * library (uk.co.senab.actionbarpulltorefresh), which no package registry serves. Only the
 * members the app calls are here.
 *
 * A FrameLayout to wrap a scrollable view (a list) in a layout. Once given an attacher and a
 * listener, a downward drag that begins while its content is scrolled to the top and goes past a
 * threshold (a quarter of the layout's height, at least 48dp) starts a refresh through the
 * attacher when the finger is lifted. A thin bar at the top shows the pull, and stays full width
 * while this layout's refresh runs.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout
{
	private static final int BAR_COLOR = 0xFF33B5E5;

	private PullToRefreshAttacher mAttacher;
	private PullToRefreshAttacher.OnRefreshListener mListener;

	private final int mTouchSlop;
	private final float mDensity;
	private final Paint mBarPaint = new Paint();

	private float mInitialX;
	private float mInitialY;
	private boolean mTracking = false;
	private boolean mBeingDragged = false;
	private float mPullDistance = 0;

	public PullToRefreshLayout(Context context)
	{
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mDensity = context.getResources().getDisplayMetrics().density;
		mBarPaint.setColor(BAR_COLOR);
	}

	/** Makes a pull on this layout start a refresh through attacher and call listener. */
	public void setPullToRefreshAttacher(PullToRefreshAttacher attacher, PullToRefreshAttacher.OnRefreshListener listener)
	{
		mAttacher = attacher;
		mListener = listener;
	}

	private float threshold()
	{
		return Math.max(getHeight() / 4f, 48 * mDensity);
	}

	private boolean canPull()
	{
		if (mAttacher == null || mAttacher.isRefreshing() || !isEnabled())
		{
			return false;
		}
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE && canScrollUp(child))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean canScrollUp(View view)
	{
		if (view instanceof AbsListView)
		{
			AbsListView list = (AbsListView) view;
			return list.getChildCount() > 0
					&& (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < list.getPaddingTop());
		}
		return view.canScrollVertically(-1);
	}

	private void startTracking(MotionEvent ev)
	{
		mInitialX = ev.getX();
		mInitialY = ev.getY();
		mTracking = canPull();
		mBeingDragged = false;
		mPullDistance = 0;
	}

	private void reset()
	{
		mTracking = false;
		mBeingDragged = false;
		mPullDistance = 0;
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			startTracking(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mTracking && !mBeingDragged)
			{
				float dy = ev.getY() - mInitialY;
				float dx = ev.getX() - mInitialX;
				if (dy > mTouchSlop && dy > Math.abs(dx))
				{
					if (canPull())
					{
						mBeingDragged = true;
						mInitialY = mInitialY + mTouchSlop;
					}
					else
					{
						mTracking = false;
					}
				}
				else if (dy < -mTouchSlop)
				{
					mTracking = false;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			reset();
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// No child took the touch: follow it here if a pull is possible.
			startTracking(ev);
			return mTracking;
		case MotionEvent.ACTION_MOVE:
			if (!mTracking)
			{
				return false;
			}
			if (!mBeingDragged)
			{
				float dy = ev.getY() - mInitialY;
				if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mInitialX))
				{
					mBeingDragged = true;
					mInitialY = mInitialY + mTouchSlop;
				}
			}
			if (mBeingDragged)
			{
				mPullDistance = Math.max(0, ev.getY() - mInitialY);
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (mBeingDragged && mPullDistance >= threshold() && mAttacher != null)
			{
				View content = getChildCount() > 0 ? getChildAt(0) : this;
				mAttacher.startRefresh(this, content, mListener);
			}
			reset();
			return true;
		case MotionEvent.ACTION_CANCEL:
			reset();
			return true;
		}
		return mTracking;
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		float fraction = 0;
		if (mAttacher != null && mAttacher.isRefreshing(this))
		{
			fraction = 1;
		}
		else if (mBeingDragged)
		{
			fraction = Math.min(1f, mPullDistance / threshold());
		}
		if (fraction > 0)
		{
			float barWidth = getWidth() * fraction;
			float left = (getWidth() - barWidth) / 2;
			// The bar is drawn inside this layout, while the library shows the pull's progress in
			// a header view over the action bar.
			canvas.drawRect(left, 0, left + barWidth, 4 * mDensity, mBarPaint);
		}
	}
}
