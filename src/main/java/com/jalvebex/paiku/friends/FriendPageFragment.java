/*
 * Hands TabPageFragment its layout, pager id and three tab titles, and builds each tab's fragment
 * on demand by position. updateView and setTabWithNotify reach into those pages and tabs after
 * they are created.
 */
package com.jalvebex.paiku.friends;

import android.support.v4.app.Fragment;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Views.TabPageFragment;

/**
 * Drawer page 3: the Following, Followers and Recommend tabs. Followers (1) and Recommend (2) set
 * their tab's new-item badge through setTabWithNotify.
 */
public class FriendPageFragment extends TabPageFragment {

	public FriendPageFragment() {
		super(R.layout.fragment_friend_page, R.id.friend_page_pager, new int[] { R.string.page_tab_following,
				R.string.page_tab_followers, R.string.page_tab_recommend });
	}

	@Override
	protected Fragment createPage(int position) {
		// Every position other than 0 and 1 yields the recommend page, so the title array must
		// stay in the order Following, Followers, Recommend.
		if (position == 0) {
			return new FollowingFragment();
		} else if (position == 1) {
			return new FollowersFragment();
		}
		return new RecommandFragment();
	}

	public void updateView() {
		// Only pages that getPage returns are refreshed; a null is skipped, so a tab not yet built
		// is left alone.
		FollowingFragment followingFragment = (FollowingFragment) getPage(0);
		if (followingFragment != null)
			followingFragment.updateView();
		FollowersFragment followersFragment = (FollowersFragment) getPage(1);
		if (followersFragment != null)
			followersFragment.updateView();
		RecommandFragment recommandFragment = (RecommandFragment) getPage(2);
		if (recommandFragment != null)
			recommandFragment.updateView();
	}

	/** Shows or hides the new-item badge on tab 0, 1 or 2. */
	public void setTabWithNotify(boolean show, int tab) {
		showTabBadge(tab, show);
	}
}
