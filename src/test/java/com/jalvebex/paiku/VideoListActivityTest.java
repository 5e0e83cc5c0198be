/*
 * Drives VideoListActivity from the two places the app opens it: a discovery category's more link
 * and a tag link in a timeline row. Each test follows the Intent the tap started, builds the
 * activity from that Intent, and checks rows, play counts, the paging footer and the screen a
 * thumbnail opens. Per-method replies set through server.setReply make one page request fail
 * before it succeeds.
 */
package com.jalvebex.paiku;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class VideoListActivityTest extends ServerTestCase
{
	@Test
	public void aCategoryFromDiscoveryShowsItsVideosWithPlayCounts() throws Exception
	{
		alice();
		PaikuActivity home = home();
		// Tab 1 holds the discovery list; scrollTo returns row 1's view so its more button can be
		// clicked.
		ListView categories = shown(tab(home, 1).getView(), R.id.timeline_listView);
		scrollTo(categories, 1).findViewById(R.id.discovery_list_item_tv_more).performClick();
		// Built from the exact Intent the click started, so the activity sees the extras the app
		// set.
		VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		ListView list = shown(videos.getWindow().getDecorView(), R.id.list_video);
		assertEquals("Goals", videos.getActionBar().getTitle().toString());
		assertEquals(1, items(list));
		View row = scrollTo(list, 0);
		// Play counts are shown with a leading space, so the expected text is " 18" and not "18".
		assertEquals(" 18", text(row, R.id.list_item_tv_play_count_left));
		assertEquals(" 7", text(row, R.id.list_item_tv_play_count_right));
		row.findViewById(R.id.list_item_iv_thumb_mid).performClick();
		Intent detail = shadowOf(videos).getNextStartedActivity();
		assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(3L, detail.getLongExtra("com.jalvebex.paiku.paikuId", 0));
	}

	@Test
	public void aTagFromATimelineLinkPagesBy30() throws Exception
	{
		aliceWithManyItems();
		PaikuActivity home = home();
		TextView tags = (TextView) scrollTo(shown(tab(home, 0).getView(), R.id.timeline_listView), 0)
				.findViewById(R.id.timeline_list_item_tv_tag);
		Spanned s = (Spanned) tags.getText();
		ClickableSpan[] links = s.getSpans(0, s.length(), ClickableSpan.class);
		// The last clickable span of the tag text is the one for tag id 1, as the next assertion
		// checks.
		links[links.length - 1].onClick(tags);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(1L, open.getLongExtra("com.jalvebex.paiku.tagId", 0));
		VideoListActivity videos = Robolectric.buildActivity(VideoListActivity.class, open).setup().get();
		ListView list = shown(videos.getWindow().getDecorView(), R.id.list_video);
		// Rows show videos in left, mid and right slots; the footer stays after the first page so
		// more can be loaded.
		assertEquals(10, items(list));
		assertEquals(1, list.getFooterViewsCount());
		// page 2 fails once: the next scroll asks for it again
		server.setReply("item.gettagitemlist", "oops");
		scrollTo(list, list.getCount() - 1);
		waitFor(() -> videos.getString(R.string.toast_network_error).equals(ShadowToast.getTextOfLatestToast()));
		server.setReply("item.gettagitemlist", null);
		// After setReply(..., null), scrolling to the last row again must request page 2 once more
		// and grow the list from 10 to 12 rows.
		scrollTo(list, list.getCount() - 1);
		waitFor(() -> items(list) == 12);
		assertEquals(" 5", text(scrollTo(list, 10), R.id.list_item_tv_play_count_left));
		// The footer is gone once the short second page has arrived, so no further page is asked
		// for.
		assertEquals(0, list.getFooterViewsCount());
	}
}
