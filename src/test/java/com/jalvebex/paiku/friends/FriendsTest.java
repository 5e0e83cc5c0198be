package com.jalvebex.paiku.friends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.UserDetailActivity;

import org.junit.Test;

public class FriendsTest extends ServerTestCase
{
	private static Fragment[] openFriends(PaikuActivity a) throws Exception
	{
		return openTabs(a, 3, "FriendPageFragment", R.id.friend_page_pager, 3);
	}

	/**
	 * Alice: the dot on Friends; Following (type 1) Bob, mutual; Followers (type 2) Chen and Bob,
	 * new, with the tab badge and the fan counter; Recommend Chen, followed with the button.
	 */
	@Test
	public void followingFollowersRecommendAndFollowButton() throws Exception
	{
		signIn(1, "1000001");
		PaikuActivity a = openMain();
		PaikuApplication app = (PaikuApplication) a.getApplication();
		assertEquals(View.VISIBLE, drawerDot(a, 3));
		Fragment[] tabs = openFriends(a);

		ListView following = list(tabs[0]);
		assertEquals(1, following.getAdapter().getCount());
		assertEquals("Bob", name(following, 0));
		assertEquals(View.VISIBLE, row(following, 0).findViewById(R.id.user_list_item_iv).getVisibility());

		ListView followers = list(tabs[1]);
		assertEquals(2, followers.getAdapter().getCount());
		assertEquals("Chen", name(followers, 0));
		assertEquals("Bob", name(followers, 1));
		assertEquals(View.VISIBLE, row(followers, 1).findViewById(R.id.is_new_indicator).getVisibility());
		assertEquals(View.VISIBLE, badge(tabs[3], 1));
		assertEquals(2, app.getNewsFanCount());

		ListView recommend = list(tabs[2]);
		assertEquals(1, recommend.getAdapter().getCount());
		assertEquals("Chen", name(recommend, 0));
		assertEquals(View.VISIBLE, badge(tabs[3], 2));
		assertEquals(1, app.getNewsRecommendCount());
		View follow = row(recommend, 0).findViewById(R.id.user_list_item_iv);
		follow.performClick();
		assertEquals(View.INVISIBLE, follow.getVisibility());
		waitFor(() -> {
			pull(tabs[0].getView().findViewById(R.id.ptr_layout));
			return following.getAdapter().getCount() == 2;
		});
		assertEquals("Chen", name(following, 0));

		followers.performItemClick(null, 0, 0);
		assertEquals(1, app.getNewsFanCount());
		Intent user = shadowOf(a).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("3", user.getStringExtra("com.jalvebex.paiku.userid"));
	}

	/** The counters with ClearNotify and NewNotify clear and raise the tab badges and the drawer dot. */
	@Test
	public void countersClearAndRaiseBadges() throws Exception
	{
		signIn(1, "1000001");
		PaikuActivity a = openMain();
		PaikuApplication app = (PaikuApplication) a.getApplication();
		Fragment[] tabs = openFriends(a);
		assertEquals(View.VISIBLE, badge(tabs[3], 1));

		app.setNewsFanCount(0);
		app.setNewsRecommendCount(0);
		idle();
		assertEquals(View.INVISIBLE, badge(tabs[3], 1));
		assertEquals(View.INVISIBLE, badge(tabs[3], 2));
		assertEquals(View.INVISIBLE, drawerDot(a, 3));

		((ViewGroup) tabs[3].getView().findViewById(R.id.page_tabs)).getChildAt(1).performClick();
		app.setNewsFanCount(3);
		a.sendBroadcast(new Intent("com.jalvebex.paiku.NewNotify"));
		idle();
		assertEquals(View.VISIBLE, badge(tabs[3], 1));
		assertEquals(View.VISIBLE, drawerDot(a, 3));
	}
}
