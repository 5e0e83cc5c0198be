package com.jalvebex.paiku.news;

import android.os.Bundle;
import android.view.MenuItem;

import com.jalvebex.paiku.BaseActivity;
import com.jalvebex.paiku.R;

/**
 * 消息提醒列表
 */
public class NewsActivity extends BaseActivity {

	private uk.co.senab.actionbarpulltorefresh.library.d pullToRefreshAttacher;

	public uk.co.senab.actionbarpulltorefresh.library.d getPullToRefreshAttacher() {
		return pullToRefreshAttacher;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_paiku_settings);

		pullToRefreshAttacher = uk.co.senab.actionbarpulltorefresh.library.d.a(this);
		
		// Only on a fresh start, so a screen recreated from saved state does not get the fragment
		// added again.
		if (savedInstanceState == null) {
			// Add the news fragment by default
			e().a().a(R.id.container, new NewsFragment()).a();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// The up button finishes this screen, and true marks the event handled.
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
}
