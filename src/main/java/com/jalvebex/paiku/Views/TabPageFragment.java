/*
 * Inflates the subclass layout, adds one tab view per title to page_tabs and links tabs and pager
 * both ways. A tab click moves the pager, and a page change marks its tab selected and calls
 * onTabChanged. Pages come from createPage through a FragmentPagerAdapter on the child fragment
 * manager. instantiateItem records each page in mPages so getPage can reach it. The tab and badge
 * arrays exist only after onCreateView, which showTabBadge checks for.
 */
package com.jalvebex.paiku.Views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvebex.paiku.R;

/**
 * A drawer page made of a row of tabs over a ViewPager. The tab pages are child fragments of this
 * one, so a page reaches it through getParentFragment() and its getUserVisibleHint() is true only
 * while its tab is the one shown. All pages are kept alive, so their receivers stay registered
 * while another tab is shown.
 */
public abstract class TabPageFragment extends Fragment {

	private int mLayoutId;
	private int mPagerId;
	private int[] mTabTitleIds;

	private ViewPager mViewPager = null;
	private View[] mTabs = null;
	private View[] mTabBadges = null;
	private Fragment[] mPages = null;

	/**
	 * The layout holds a LinearLayout page_tabs and a ViewPager with its own id, so the pagers of
	 * the drawer pages never share an id in the activity.
	 */
	protected TabPageFragment(int layoutId, int pagerId, int[] tabTitleIds) {
		mLayoutId = layoutId;
		mPagerId = pagerId;
		mTabTitleIds = tabTitleIds;
		// Sized once from the titles; each entry stays null until the pager instantiates that
		// page.
		mPages = new Fragment[tabTitleIds.length];
	}

	/** Creates the page shown under the tab at position. */
	protected abstract Fragment createPage(int position);

	/** Called when the user has moved to another tab. */
	protected void onTabChanged(int position) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(mLayoutId, container, false);
		LinearLayout tabRow = (LinearLayout) rootView.findViewById(R.id.page_tabs);
		mViewPager = (ViewPager) rootView.findViewById(mPagerId);

		mTabs = new View[mTabTitleIds.length];
		mTabBadges = new View[mTabTitleIds.length];
		for (int i = 0; i < mTabTitleIds.length; i++) {
			// Copied into a final local so that each click listener keeps its own tab index.
			final int position = i;
			View tab = inflater.inflate(R.layout.page_tab_item, tabRow, false);
			((TextView) tab.findViewById(R.id.page_tab_title)).setText(mTabTitleIds[i]);
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			tabRow.addView(tab);
			mTabs[i] = tab;
			mTabBadges[i] = tab.findViewById(R.id.page_tab_badge);
		}

		// A limit of count minus one keeps every page attached: with 3 tabs the limit is 2, so
		// both other pages stay alive whichever tab is shown.
		mViewPager.setOffscreenPageLimit(mTabTitleIds.length - 1);
		// The child fragment manager saves and restores the pages along with this fragment, so
		// after recreation the adapter finds them by tag.
		mViewPager.setAdapter(new PageAdapter(getChildFragmentManager()));
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
				onTabChanged(position);
			}
		});
		// onPageSelected does not fire for the first or restored item, so the selected state is
		// set here by hand.
		selectTab(mViewPager.getCurrentItem());
		return rootView;
	}

	/** The page at position, or null while it has not been created. */
	protected Fragment getPage(int position) {
		// No bounds check: a position outside the tab count throws ArrayIndexOutOfBoundsException.
		return mPages[position];
	}

	protected void showTabBadge(int position, boolean show) {
		// Before onCreateView mTabBadges is null and the call does nothing; positions out of range
		// are ignored too.
		if (mTabBadges != null && position >= 0 && position < mTabBadges.length) {
			// INVISIBLE rather than GONE keeps the tab's space, so the tab does not shift when its
			// badge toggles.
			mTabBadges[position].setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	}

	private void selectTab(int position) {
		for (int i = 0; i < mTabs.length; i++) {
			mTabs[i].setSelected(i == position);
		}
	}

	private class PageAdapter extends FragmentPagerAdapter {

		private PageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return createPage(position);
		}

		/**
		 * After a recreation the pager finds the restored pages instead of calling getItem, so
		 * every page is recorded here.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment page = (Fragment) super.instantiateItem(container, position);
			mPages[position] = page;
			return page;
		}

		@Override
		public int getCount() {
			return mTabTitleIds.length;
		}
	}
}
