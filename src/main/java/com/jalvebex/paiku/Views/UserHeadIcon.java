/*
 * Loads a user's thumbnail and opens that user's detail screen when the finger is lifted over it.
 * Touches are handled by the view itself through onTouch, registered as its own listener in both
 * constructors. A non-empty id must be set through setUserID, or taps do nothing. If the network
 * is unavailable, a toast is shown instead of starting the screen.
 */
package com.jalvebex.paiku.Views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.UserDetailActivity;
import com.jalvebex.paiku.Utils.PaikuUtils;

public class UserHeadIcon extends HttpThumbnailView implements View.OnTouchListener{
	private String mUserID = null;
	private Context mContext = null;
	public UserHeadIcon(Context context) {
		super(context);
		mContext = context;
		// Both constructors register the view as its own touch listener.
		setOnTouchListener(this);
	}
	public UserHeadIcon(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		setOnTouchListener(this);
	}
	public void setUserID(String userid)
	{
		mUserID = userid;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true only for ACTION_DOWN claims the gesture, so the later ACTION_UP is
		// delivered here; UP and CANCEL return false.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			
		}else if(MotionEvent.ACTION_UP == event.getAction())
		{
			// A null or empty id makes a tap do nothing.
			if(mUserID != null && mUserID.length()>0)
			{
				if(!PaikuUtils.isNetworkAvailable())
				{
					PaikuUtils.Toast(mContext,R.string.toast_network_error,Toast.LENGTH_SHORT);
				}
				else
				{
					Intent intent = new Intent();
					intent.setClass(mContext, UserDetailActivity.class);
					// The detail screen gets the user id under this extra key.
					intent.putExtra("com.jalvebex.paiku.userid", mUserID);
					mContext.startActivity(intent);
				}
			}
		}else if(MotionEvent.ACTION_CANCEL == event.getAction())
		{
		}
		// 只在按下时消费事件
		return (event.getAction() == MotionEvent.ACTION_DOWN);
	}
}
