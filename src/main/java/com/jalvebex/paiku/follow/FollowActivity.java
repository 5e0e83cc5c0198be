/*
 * Hosts the follow list for one user. The launching intent's extras are passed unchanged as
 * arguments to a FollowFragment placed in content_frame, and the username extra, when present,
 * becomes the title. The same extras fill userId, userName and userType. A PullToRefreshAttacher
 * is created and exposed through getPullToRefreshAttacher, and the action bar home button closes
 * the screen.
 */
package com.jalvebex.paiku.follow;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import com.jalvebex.paiku.BaseActivity;
import com.jalvebex.paiku.R;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * 关注与粉丝列表界面
 */
public class FollowActivity extends BaseActivity {
	private PullToRefreshAttacher pullToRefreshAttacher;
	public PullToRefreshAttacher getPullToRefreshAttacher() {
		return pullToRefreshAttacher;
	}
	
	/**
	 * Defaults used when the intent carries no extras.
	 */
	private long userId = 100;
	private int userType = 0;
	private String userName = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_follow);

		Bundle extras = getIntent().getExtras();
		// Extras may be absent; the title is then left unchanged.
		String usrName = extras != null ? extras.getString("com.jalvebex.paiku.username") : null;
		if (usrName != null) {
			setTitle(usrName);
		}
		// Construct the new instance
		FollowFragment fragment = new FollowFragment();
		// the list reads the user id and the list type from the extras
		fragment.setArguments(extras);
		// Replacing rather than adding keeps a single list fragment in content_frame.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
		
		if (extras != null) {
			userId = extras.getLong("com.jalvebex.paiku.userid");
			userName = extras.getString("com.jalvebex.paiku.username");
			userType = extras.getInt("com.jalvebex.paiku.usertype");
		}
		
		// Bound to this activity and handed out by getPullToRefreshAttacher.
		pullToRefreshAttacher = PullToRefreshAttacher.get(this);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return super.onCreateView(name, context, attrs);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity and reports the item as handled; other items go to the base
		// class.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
