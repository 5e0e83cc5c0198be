/*
 * Shows the news list. It enables the home-as-up button, loads a layout with a container, creates
 * a PullToRefreshAttacher available through its getter, and adds a NewsPageFragment on first
 * creation. Home closes the screen.
 */
package com.jalvebex.paiku.news;

import android.os.Bundle;
import android.view.MenuItem;

import com.jalvebex.paiku.BaseActivity;
import com.jalvebex.paiku.R;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

/**
 * 消息提醒列表
 */
public class NewsActivity extends BaseActivity {

	private PullToRefreshAttacher pullToRefreshAttacher;

	public PullToRefreshAttacher getPullToRefreshAttacher() {
		return pullToRefreshAttacher;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_paiku_settings);

		pullToRefreshAttacher = PullToRefreshAttacher.get(this);
		
		// After recreation the fragment manager restores the fragment, so adding it again would
		// stack a second copy.
		if (savedInstanceState == null) {
			// Add the news fragment by default
			getSupportFragmentManager().beginTransaction().add(R.id.container, new NewsPageFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
