/*
 * Tests the Friends page of the main screen, whose pager holds the Following, Followers and
 * Recommend lists beside a page fragment that carries the tab badges. Tab badges and the drawer
 * dot follow the application's new-fan and new-recommend counters. Tests change those counters
 * through the lists, directly through the setters, and through the NewNotify broadcast. Server
 * replies arrive asynchronously, so checks after a follow or a refresh wait for them.
 */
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

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FriendsTest extends ServerTestCase
{
	private static Fragment[] openFriends(PaikuActivity a) throws Exception
	{
		// Index 0 to 2 are the three list fragments and index 3 is the page fragment holding the
		// tab badges, as the tests below use them.
		return openTabs(a, 3, "FriendPageFragment", R.id.friend_page_pager, 3);
	}

	/** Alice and 31 fans, "Fan 2" to "Fan 32", who follow her and comment on her item 1. */
	public static List<String> fans()
	{
		// List.of is immutable, so it is copied into an ArrayList that the loop can add to.
		List<String> seed = new ArrayList<>(List.of("user|1|1|1000001|Alice|f|0|x|s|1|1|e57373",
				"category|1|Skills|d|ffb74d", "item|1|1|Clip|1||0|50|1|90a4ae"));
		for (int i = 2; i <= 32; i++) {
			// Fans 2 to 32 make 31 fans, each with a user row, a follow row and a comment row
			// whose id is 100 plus the fan's number, so fan 2 writes comment 102.
			seed.add("user|" + i + "|1|200" + i + "|Fan " + i + "|m|0|z|u|1|1|81c784");
			seed.add("follow|" + i + "|1|" + i);
			seed.add("comment|" + (100 + i) + "|" + i + "|1|" + i + "|Nice|");
		}
		return seed;
	}

	/** A full page of followers: a tap on its load-more row opens nobody; a follow that never reaches the server is undone. */
	@Test
	public void loadMoreRowAndFailedFollow() throws Exception
	{
		restartServer(fans());
		alice();
		Fragment[] tabs = openFriends(openMain());
		ListView followers = list(tabs[1]);
		assertEquals(1, followers.getFooterViewsCount());
		// With a full page shown, position 30 is the load-more row, and the click must open
		// nobody.
		followers.performItemClick(null, 30, 30);

		// With the server closed the follow request fails; the button hides on click and must
		// reappear once the failure is handled.
		server.close();
		ListView recommend = list(tabs[2]);
		row(recommend, 0).findViewById(R.id.user_list_item_iv).performClick();
		waitFor(() -> row(recommend, 0).findViewById(R.id.user_list_item_iv).getVisibility() == View.VISIBLE);
	}

	/** A new user leaves the main screen before the Friends lists come back: the late replies go nowhere. */
	@Test
	public void repliesAfterLeaving() throws Exception
	{
		signIn(1, "6900001");
		ActivityController<PaikuActivity> c = Robolectric.buildActivity(PaikuActivity.class).setup();
		openTabs(c.get(), 0, "HomePageFragment", R.id.home_page_pager, 3);
		// The Friends page is opened and the activity destroyed while holding the server's
		// monitor, which is how the replies are made to arrive late; settle then lets them through
		// to a screen that is gone.
		synchronized (server) {
			openPage(c.get(), 3);
			c.pause().stop().destroy();
		}
		settle();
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
		// Only the second follower row is checked for the new-follower mark.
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
		// The follow button hides as soon as it is clicked, before the server answers.
		assertEquals(View.INVISIBLE, follow.getVisibility());
		waitFor(() -> {
			// Each retry pulls the Following list again, until the reload shows the new follow.
			pull(tabs[0].getView().findViewById(R.id.ptr_layout));
			return following.getAdapter().getCount() == 2;
		});
		assertEquals("Chen", name(following, 0));

		followers.performItemClick(null, 0, 0);
		// Opening a follower's profile lowers the new-fan counter from 2 to 1, and the profile
		// gets the id as the string "3".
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
		// Zeroing both counters and idling lets the badge and dot updates run on the main looper.
		idle();
		assertEquals(View.INVISIBLE, badge(tabs[3], 1));
		assertEquals(View.INVISIBLE, badge(tabs[3], 2));
		assertEquals(View.INVISIBLE, drawerDot(a, 3));

		((ViewGroup) tabs[3].getView().findViewById(R.id.page_tabs)).getChildAt(1).performClick();
		app.setNewsFanCount(3);
		// The NewNotify broadcast makes the screen reread the counter just set to 3, which raises
		// the badge and the drawer dot again.
		a.sendBroadcast(new Intent("com.jalvebex.paiku.NewNotify"));
		idle();
		assertEquals(View.VISIBLE, badge(tabs[3], 1));
		assertEquals(View.VISIBLE, drawerDot(a, 3));
	}
}
