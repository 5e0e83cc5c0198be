/*
 * Opens UserListActivity the way the app does, through PaikuUtils.startUserlistActivity from a
 * user page, and checks the rows for list types 0 to 3, a row's mutual-follow mark and
 * last-activity line, and paging in pages of 30 with a load-more footer. open takes the Intent the
 * helper started from the source activity, builds the list with it, and waits for the waiting
 * progress bar to go. names reads every row above the footer.
 */
package com.jalvebex.paiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.friends.FriendsTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class UserListActivityTest extends ServerTestCase
{
	/** Starts the list with the Intent PaikuUtils.startUserlistActivity builds and waits for page 1. */
	private static UserListActivity open(Activity from, int type, long id) throws Exception
	{
		PaikuUtils.startUserlistActivity(type, "title " + type, id, from);
		// getNextStartedActivity takes the Intent off the source activity's queue, so each open
		// uses exactly the one the helper just started.
		UserListActivity a = Robolectric.buildActivity(UserListActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
		waitFor(() -> a.findViewById(R.id.view_progressbar_waiting).getVisibility() != View.VISIBLE);
		return a;
	}

	private static ListView list(UserListActivity a)
	{
		return (ListView) a.findViewById(R.id.list_video);
	}

	private static List<String> names(UserListActivity a)
	{
		ListView l = list(a);
		List<String> names = new ArrayList<>();
		// Footer rows such as load-more are left out of the names.
		for (int i = 0; i < l.getAdapter().getCount() - l.getFooterViewsCount(); i++) {
			names.add(name(l, i));
		}
		return names;
	}

	/** Alice's following (type 1), followers (2), the likers of her video (3), recommended (0); a row opens the user. */
	@Test
	public void followingFollowersLikersAndRecommended() throws Exception
	{
		signIn(1, "6500001");
		UserDetailActivity alice = UserDetailActivityTest.open(1);
		UserListActivity following = open(alice, 1, 1);
		assertEquals("title 1", following.getActionBar().getTitle());
		assertEquals(List.of("Bob"), names(following));
		// Followers and likers come back in the same order, Chen before Bob.
		assertEquals(List.of("Chen", "Bob"), names(open(alice, 2, 1)));
		assertEquals(List.of("Chen", "Bob"), names(open(alice, 3, 1)));
		// containsAll, not equality, so other users or another order still pass.
		assertTrue(names(open(alice, 0, 0)).containsAll(List.of("Alice", "Bob", "Chen")));

		// Position 0 is Bob's row; the opened page gets his id 2 as a string extra.
		list(following).performItemClick(null, 0, 0);
		Intent bob = shadowOf(following).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), bob.getComponent().getClassName());
		assertEquals("2", bob.getStringExtra("com.jalvebex.paiku.userid"));
	}

	/** is_friend 3 shows the mutual mark; the line tells the user's last upload. */
	@Test
	public void rowShowsMutualFollowAndLastActivity() throws Exception
	{
		signIn(1, "1000001");
		View bob = row(list(open(UserDetailActivityTest.open(1), 1, 1)), 0);
		assertEquals(View.VISIBLE, bob.findViewById(R.id.user_list_item_iv).getVisibility());
		assertTrue(text(bob, R.id.user_list_item_tv_time).endsWith("上传了视频:Nutmeg"));
	}

	/** 31 followers: a page of 30 with the load-more footer, the 31st once the end is scrolled to. */
	@Test
	public void secondPageWhenScrolledToTheEnd() throws Exception
	{
		// i runs from 10 to 40, 31 accounts, and each adds user 3 as a friend, giving user 3 the
		// 31 followers.
		for (int i = 10; i <= 40; i++) {
			signIn(1, "65100" + i);
			Done d = new Done();
			PaikuServerClient.Instance().addFriend(3, d);
			waitFor(() -> d.done);
		}
		UserListActivity followers = open(UserDetailActivityTest.open(3), 2, 3);
		ListView l = list(followers);
		assertEquals(1, l.getFooterViewsCount());
		// 30 rows with the footer showing is a full first page.
		assertEquals(30, names(followers).size());
		// Selecting position 29, the last of page one, asks for page two; the footer goes once no
		// page is left.
		l.setSelection(29);
		idle();
		waitFor(() -> l.getFooterViewsCount() == 0);
		assertEquals(31, names(followers).size());
	}

	/** 31 fans: a second page that fails is asked for again on the next scroll and brings the 31st. */
	@Test
	public void failedSecondPageComesAgain() throws Exception
	{
		restartServer(FriendsTest.fans());
		alice();
		UserListActivity fans = open(UserDetailActivityTest.open(1), 2, 1);
		ListView l = list(fans);
		// Closing the server before the scroll makes the page-two request fail.
		server.close();
		l.setSelection(29);
		settle();
		restartServer(FriendsTest.fans());
		// The selection is set again on every poll, because another scroll is what asks for the
		// page again.
		waitFor(() -> {
			l.setSelection(29);
			return l.getFooterViewsCount() == 0;
		});
		assertEquals(31, names(fans).size());
	}
}
