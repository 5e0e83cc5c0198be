/*
 * Opens UserDetailActivity for users the test server knows and checks the profile header, the
 * three-column grid of uploads and likes, follow and unfollow, and the Intents its links start.
 * open waits until the grid's list is visible, and cells counts the filled cells row by row from
 * the visibility of each row's middle and right slots. UserListActivityTest uses open as well to
 * get a screen to start lists from.
 */
package com.jalvebex.paiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.usermanger.UserInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UserDetailActivityTest extends ServerTestCase
{
	/** Opens a user's page with the Intent a row or head icon sends, once item.timeline has come back. */
	public static UserDetailActivity open(long userId) throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class)
				.putExtra("com.jalvebex.paiku.userid", "" + userId);
		UserDetailActivity a = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
		waitFor(() -> a.findViewById(R.id.user_detail_listView).getVisibility() == View.VISIBLE);
		return a;
	}

	/** Cells shown by the grid (3 a row, after the header). */
	private static int cells(UserDetailActivity a)
	{
		ListView grid = (ListView) a.findViewById(R.id.user_detail_listView);
		int n = 0;
		// Row 0 is the header and footer rows are left out; each row counts its left cell plus the
		// middle and right ones when visible, so a row with two cells counts 2.
		for (int i = 1; i < grid.getAdapter().getCount() - grid.getFooterViewsCount(); i++) {
			View v = row(grid, i);
			n += 1 + (v.findViewById(R.id.list_item_rl_mid).getVisibility() == View.VISIBLE ? 1 : 0)
					+ (v.findViewById(R.id.list_item_rl_right).getVisibility() == View.VISIBLE ? 1 : 0);
		}
		return n;
	}

	/** The follower count on the page opened anew. */
	private static String followersShownAgain(long userId)
	{
		try {
			return text(open(userId), R.id.my_paiku_tv_follower_cnt);
		} catch (Exception e) {
			// open throws a checked Exception; wrapping it lets this be called inside the test's
			// condition lambdas.
			throw new IllegalStateException(e);
		}
	}

	/** A new user on Alice's page: header, uploads (filter 2), likes (filter 3), follow and unfollow, links. */
	@Test
	public void profileGridTabsFollowAndLinks() throws Exception
	{
		signIn(1, "6400001");
		UserDetailActivity a = open(1);
		assertEquals("Alice", a.getActionBar().getTitle());
		assertEquals("1 following", text(a, R.id.my_paiku_tv_following_cnt));
		assertEquals("2 followers", text(a, R.id.my_paiku_tv_follower_cnt));
		assertEquals("2", text(a, R.id.my_paiku_tv_my_movie));
		// Two uploads fill two cells of the first row.
		assertEquals(2, cells(a));

		// The likes tab replaces the grid's contents; one liked item gives one cell.
		a.findViewById(R.id.my_paiku_tv_my_favorite).performClick();
		waitFor(() -> cells(a) == 1);
		ListView grid = (ListView) a.findViewById(R.id.user_detail_listView);
		row(grid, 1).findViewById(R.id.list_item_iv_thumb_left).performClick();
		Intent item = shadowOf(a).getNextStartedActivity();
		assertEquals(MovieDetailActivity.class.getName(), item.getComponent().getClassName());
		// The liked item's id, 3, is sent as a long extra.
		assertEquals(3L, item.getLongExtra("com.jalvebex.paiku.paikuId", 0));

		View follow = a.findViewById(R.id.my_paiku_iv_edit);
		assertFalse(follow.isSelected());
		// The button turns selected at once, before the server answers; the count is checked by
		// opening the page again until it reads 3.
		follow.performClick();
		assertTrue(follow.isSelected());
		waitFor(() -> "3 followers".equals(followersShownAgain(1)));
		follow.performClick();
		assertFalse(follow.isSelected());
		waitFor(() -> "2 followers".equals(followersShownAgain(1)));

		// The following count opens the user list with type 1 for this user id.
		a.findViewById(R.id.my_paiku_tv_following_cnt).performClick();
		Intent following = shadowOf(a).getNextStartedActivity();
		assertEquals(UserListActivity.class.getName(), following.getComponent().getClassName());
		assertEquals(1, following.getIntExtra("com.jalvebex.paiku.usertype", 0));
		assertEquals(1L, following.getLongExtra("com.jalvebex.paiku.userid", 0));
		a.findViewById(R.id.my_paiku_iv_headicon).performClick();
		Intent info = shadowOf(a).getNextStartedActivity();
		assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(1, info.getIntExtra("com.jalvebex.paiku.userInfoType", 0));
	}

	/** Bob likes his first clip; Alice's next page of his uploads, asked for just before she opens his likes, is not shown there. */
	@Test
	public void uploadPageLateForTheLikes() throws Exception
	{
		aliceWithManyItems();
		signIn(2, "2000002");
		Done liked = new Done();
		// Bob likes item 1 while signed in as himself, before Alice signs in.
		PaikuServerClient.Instance().addFavorite(1, liked);
		waitFor(() -> liked.done);
		alice();
		UserDetailActivity a = open(2);
		a.findViewById(R.id.my_paiku_tv_my_favorite).performClick();
		waitFor(() -> cells(a) == 1);
		// Back on uploads, scrolling to the last row asks for the next page; under the server's
		// lock that reply waits until the likes tab is open, and it must not add to the likes'
		// single cell.
		a.findViewById(R.id.my_paiku_tv_my_movie).performClick();
		ListView grid = (ListView) a.findViewById(R.id.user_detail_listView);
		synchronized (server) { // the server answers once the likes are open
			scrollTo(grid, grid.getCount() - 1);
			a.findViewById(R.id.my_paiku_tv_my_favorite).performClick();
		}
		settle();
		assertEquals(1, cells(a));
	}

	/** Alice taps follow on her own page: the server refuses, and the button goes back. */
	@Test
	public void refusedFollowIsUndone() throws Exception
	{
		alice();
		View follow = open(1).findViewById(R.id.my_paiku_iv_edit);
		follow.performClick();
		// Selected at once, then cleared when the refusal comes back.
		assertTrue(follow.isSelected());
		waitFor(() -> !follow.isSelected());
	}

	/** A timeline reply without the user block: the likes tab still loads. */
	@Test
	public void likesTabWithoutUserInfo() throws Exception
	{
		// With no items and no user block, the likes tab must still load to an empty grid.
		server.setReply("item.timeline", "<response rc=\"0\"><ItemList/></response>");
		UserDetailActivity a = open(1);
		a.findViewById(R.id.my_paiku_tv_my_favorite).performClick();
		settle();
		assertEquals(0, cells(a));
	}
}
