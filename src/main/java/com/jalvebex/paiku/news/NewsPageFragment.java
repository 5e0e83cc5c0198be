/*
 * Gives TabPageFragment the news layout, its pager and two tab titles, and builds the page for
 * each position on demand.
 */
package com.jalvebex.paiku.news;

import android.support.v4.app.Fragment;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Views.TabPageFragment;

/**
 * Drawer page 4: the My news and System news tabs. Each sets its tab's new-item badge through
 * setTabWithNotify.
 */
public class NewsPageFragment extends TabPageFragment {

	public NewsPageFragment() {
		super(R.layout.fragment_news_page, R.id.news_page_pager, new int[] { R.string.page_tab_my_news,
				R.string.page_tab_system_news });
	}

	@Override
	protected Fragment createPage(int position) {
		if (position == 0) {
			return new MyNewsFragment();
		}
		// Every position except 0 yields the system news page.
		return new PaikuNewsFragment();
	}

	public void updateView() {
		// Pages that getPage does not return are skipped.
		MyNewsFragment myNewsFragment = (MyNewsFragment) getPage(0);
		if (myNewsFragment != null)
			myNewsFragment.updateView();
		PaikuNewsFragment paikuNewsFragment = (PaikuNewsFragment) getPage(1);
		if (paikuNewsFragment != null)
			paikuNewsFragment.updateView();
	}

	/** Shows or hides the new-item badge on tab 0 or 1. */
	public void setTabWithNotify(boolean show, int tab) {
		// The arguments are passed to showTabBadge in reverse order, with the tab first.
		showTabBadge(tab, show);
	}
}
