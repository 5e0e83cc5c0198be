/*
 * Supplies TabPageFragment with the home layout, its pager and three tab titles, and builds the
 * Timeline, Discovery or Master fragment for a position. Whenever the tab changes, it stops inline
 * video playback through the hosting PaikuActivity.
 */
package com.jalvebex.paiku.homepage;

import android.support.v4.app.Fragment;

import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Views.TabPageFragment;

/**
 * Drawer page 0: the Timeline, Discovery and Master tabs.
 */
public class HomePageFragment extends TabPageFragment {

	public HomePageFragment() {
		super(R.layout.fragment_home_page, R.id.home_page_pager, new int[] { R.string.page_tab_timeline,
				R.string.page_tab_discovery, R.string.page_tab_master });
	}

	@Override
	protected Fragment createPage(int position) {
		// Titles and pages share positions: 0 is the timeline, 1 is discovery, and any other
		// position is master.
		if (position == 0) {
			return new TimeLineFragment();
		} else if (position == 1) {
			return new DiscoveryFragment();
		}
		return new MasterFragment();
	}

	@Override
	protected void onTabChanged(int position) {
		// The timeline plays video inline; leaving its tab stops it.
		((PaikuActivity) getActivity()).broadcastToStopVideoView();
	}

	/** Reloads every tab, e.g. after a login. */
	public void updateView() {
		// A page that getPage returns as null is skipped rather than created here.
		TimeLineFragment timeLineFragment = (TimeLineFragment) getPage(0);
		if (timeLineFragment != null)
			timeLineFragment.updateView();
		DiscoveryFragment discoveryFragment = (DiscoveryFragment) getPage(1);
		if (discoveryFragment != null)
			discoveryFragment.updateView();
		MasterFragment masterFragment = (MasterFragment) getPage(2);
		if (masterFragment != null)
			masterFragment.updateView();
	}
}
