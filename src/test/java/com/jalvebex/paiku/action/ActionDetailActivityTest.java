/*
 * Opens ActionDetailActivity straight from an Intent carrying an event id and name, and checks the
 * screen against the seeded server. It covers the error view for an unknown event, the rules link,
 * join and share before and after sign-in, entry rows opening video detail, autoplay on Wi-Fi, and
 * paging of entries. The signed-out checks must come before signIn, since one activity instance is
 * used throughout that test.
 */
package com.jalvebex.paiku.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.jalvebex.paiku.MovieDetailActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.VideoViewCustom;
import com.jalvebex.paiku.camera.MVListActivity;
import com.jalvebex.paiku.share.ShareActivity;
import com.jalvebex.paiku.usermanger.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class ActionDetailActivityTest extends ServerTestCase
{
	/**
	 * setup drives the activity through create, start and resume before it is returned.
	 */
	private static ActionDetailActivity open(long actionId, String name)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionDetailActivity.class)
				.putExtra("com.jalvebex.paiku.actionId", actionId).putExtra("com.jalvebex.paiku.actionName", name);
		return Robolectric.buildActivity(ActionDetailActivity.class, intent).setup().get();
	}

	/**
	 * getNextStartedActivity takes the oldest unread start off the queue, so each call reads a
	 * later start; with none queued it returns null and this throws.
	 */
	private static String next(ActionDetailActivity a)
	{
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void showsTheEventAndItsEntriesAndPlaysOneOnWifi() throws Exception
	{
		// an event the server doesn't have: the error view, as for a network error
		ActionDetailActivity missing = open(99, "Gone");
		waitFor(() -> missing.findViewById(R.id.view_error).isShown());

		// "Summer cup" (running) with Alice's two entries and Bob's
		ActionDetailActivity a = open(1, "Summer cup");
		ListView list = (ListView) a.findViewById(R.id.list_video);
		// items holds the loaded entries; waiting for 3 and a shown list means the reply was
		// parsed and the list drawn.
		waitFor(() -> list.isShown() && a.items.size() == 3);
		assertEquals("Summer cup", a.getTitle());
		assertEquals(View.VISIBLE, a.findViewById(R.id.detail_rl_rule_reward).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.detail_rl_play_button).getVisibility());

		a.findViewById(R.id.detail_rl_rule_reward).performClick();
		Intent rules = shadowOf(a).getNextStartedActivity();
		assertEquals("com.jalvebex.paiku.PaikuWebView", rules.getAction());
		// The rules open through an action string with the rules file's URL as data, not through a
		// class name.
		assertEquals("http://" + server.host() + "/files/event_1_rules.html", rules.getDataString());

		// signed out, joining and sharing go to the login screen first
		a.findViewById(R.id.detail_rl_play_button).performClick();
		assertEquals(LoginActivity.class.getName(), next(a));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
		assertEquals(LoginActivity.class.getName(), next(a));

		// The screen is not rebuilt after signIn, so the activity must read the sign-in state at
		// each click, not once at creation.
		signIn(1, "1000001");
		a.findViewById(R.id.detail_rl_play_button).performClick();
		// the event has MVs: joining picks one of them
		Intent join = shadowOf(a).getNextStartedActivity();
		assertEquals(MVListActivity.class.getName(), join.getComponent().getClassName());
		// The MV list receives the event id as mvActId.
		assertEquals(1L, join.getLongExtra("com.jalvebex.paiku.mvActId", 0));
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		// Share receives the event id as paikuId, together with an item type.
		assertEquals(1L, share.getLongExtra("com.jalvebex.paiku.paikuId", 0));
		assertEquals(1, share.getIntExtra("com.jalvebex.paiku.paikuitemtype", 0));

		// the first entry row opens the video's detail
		View row = list.getChildAt(list.getHeaderViewsCount());
		row.performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(6L, detail.getLongExtra("com.jalvebex.paiku.paikuId", 0));

		// on Wi-Fi, the first row on screen plays once scrolling stops
		network(ConnectivityManager.TYPE_WIFI);
		// Nothing really scrolls here, so the listener is called directly with SCROLL_STATE_IDLE
		// after network() has set Wi-Fi.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		VideoViewCustom video = (VideoViewCustom) row.findViewById(R.id.item_list_video);
		// The video URI is set asynchronously, so the test polls for it before reading it.
		waitFor(() -> shadowOf(video).getVideoURIString() != null);
		assertEquals("http://" + server.host() + "/files/seed.mp4", shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());
	}

	@Test
	public void aPageThatFailsIsAskedAgainOnTheNextScrollToTheEnd() throws Exception
	{
		aliceWithManyItems();
		ActionDetailActivity a = open(1, "Cup");
		ListView list = (ListView) a.findViewById(R.id.list_video);
		waitFor(() -> a.items.size() == 30);
		// The reply stops inside its first tag and cannot be parsed, so the next page fails.
		server.setReply("item.getactitemlist", "<response rc=\"0\"");
		scrollTo(list, list.getCount() - 1);
		waitFor(() -> a.getString(R.string.toast_network_error).equals(ShadowToast.getTextOfLatestToast()));
		server.setReply("item.getactitemlist", null);
		scrollTo(list, list.getCount() - 1);
		// items counts entries, not rows: 30 plus 5 from the retried page gives 35.
		waitFor(() -> a.items.size() == 35);
	}
}
