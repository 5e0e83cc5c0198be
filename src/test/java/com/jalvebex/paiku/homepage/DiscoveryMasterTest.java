/*
 * Checks two home-screen tabs against the server fixture. Tab 1 lists categories, where the "more"
 * link starts VideoListActivity and a thumbnail starts MovieDetailActivity, each with ids in
 * extras. Tab 2 lists ranked talents, and a thumbnail opens that user's profile. The last test
 * makes the timeline and discovery requests fail, starts retries and destroys the activity before
 * the retries return, so their replies arrive with no screen left.
 */
package com.jalvebex.paiku.homepage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalvebex.paiku.MovieDetailActivity;
import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.UserDetailActivity;
import com.jalvebex.paiku.VideoListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DiscoveryMasterTest extends ServerTestCase
{
	@Test
	public void discoveryListsCategoriesWhoseMoreOpensTheVideoListAndThumbsTheDetail() throws Exception
	{
		alice();
		PaikuActivity home = home();
		ListView list = shown(tab(home, 1).getView(), R.id.timeline_listView);
		assertEquals(2, items(list));
		View goals = scrollTo(list, 1);
		assertEquals("Goals", text(goals, R.id.discovery_list_item_tv_title));
		// The fourth thumbnail slot is expected to be INVISIBLE, not GONE.
		assertEquals(View.VISIBLE, goals.findViewById(R.id.discovery_list_item_iv_3).getVisibility());
		assertEquals(View.INVISIBLE, goals.findViewById(R.id.discovery_list_item_iv_4).getVisibility());
		goals.findViewById(R.id.discovery_list_item_tv_more).performClick();
		Intent more = shadowOf(home).getNextStartedActivity();
		assertEquals(VideoListActivity.class.getName(), more.getComponent().getClassName());
		// With 0 as the default, a missing extra fails the assertion instead of throwing.
		assertEquals(2L, more.getLongExtra("com.jalvebex.paiku.categoryId", 0));
		assertEquals("Goals", more.getStringExtra("com.jalvebex.paiku.categoryName"));
		goals.findViewById(R.id.discovery_list_item_iv_1).performClick();
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(5L, detail.getLongExtra("com.jalvebex.paiku.paikuId", 0));
	}

	@Test
	public void masterListsTalentsWhoseHeadsOpenTheirProfile() throws Exception
	{
		alice();
		PaikuActivity home = home();
		View row = scrollTo(shown(tab(home, 2).getView(), R.id.timeline_listView), 0);
		// Each row holds two talents, left and right, and each name carries a number prefix.
		assertEquals("1.Alice", text(row, R.id.list_item_tv_name_left));
		assertEquals("3.Bob", text(row, R.id.list_item_tv_name_right));
		row.findViewById(R.id.list_item_iv_thumb_right).performClick();
		Intent user = shadowOf(home).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), user.getComponent().getClassName());
		// The user id travels as a string extra, unlike the long ids used for videos and
		// categories.
		assertEquals("2", user.getStringExtra("com.jalvebex.paiku.userid"));
	}

	@Test
	public void timelineAndDiscoveryRepliesAfterTheScreenClosedAreDropped() throws Exception
	{
		// Both methods get a reply cut short after the opening tag, so each tab ends on its error
		// view.
		server.setReply("item.timeline", "<response rc=\"0\"");
		server.setReply("item.getcategorylist", "<response rc=\"0\"");
		ActivityController<PaikuActivity> home = Robolectric.buildActivity(PaikuActivity.class).setup();
		View[] pages = { tab(home.get(), 0).getView(), tab(home.get(), 1).getView() };
		for (View page : pages) {
			waitFor(() -> page.findViewById(R.id.view_error).isShown());
		}
		// retries still pending when the screen closes
		for (View page : pages) {
			// Each error-icon click sends the request again; these requests are still open when
			// the activity is destroyed.
			page.findViewById(R.id.iv_error).performClick();
		}
		// settle lets the late replies be handled after destroy; the test passes as long as
		// nothing throws.
		home.pause().stop().destroy();
		settle();
	}
}
