/*
 * Exercises the timeline tab of the home screen against the test server: row clicks, clickable
 * spans in tag and comment lines, inline video play, the favourite heart, paging and pull to
 * reload. openTimeline sets the shared home and list fields that next, heart and the tests read,
 * so each test calls it after signing in and before anything else. Favourite state is checked in
 * two places: the heart drawable in the row and the local favourites table read through
 * PaikuDBManager.
 */
package com.jalvebex.paiku.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.jalvebex.paiku.ActionDetailActivity;
import com.jalvebex.paiku.MovieDetailActivity;
import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.PaikuVideoPlayerActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.UserDetailActivity;
import com.jalvebex.paiku.VideoListActivity;
import com.jalvebex.paiku.db.PaikuDBManager;
import com.jalvebex.paiku.usermanger.UserManager;

import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVideoView;

public class TimeLineFragmentTest extends ServerTestCase
{
	/**
	 * Null until openTimeline runs, so next() and heart() are usable only after it.
	 */
	private PaikuActivity home;
	private ListView list;

	private void openTimeline() throws Exception
	{
		home = home();
		list = shown(tab(home, 0).getView(), R.id.timeline_listView);
	}

	/**
	 * Robolectric removes the intent from its queue, so two calls return two separate starts.
	 */
	private Intent next()
	{
		return shadowOf(home).getNextStartedActivity();
	}

	/**
	 * Clicks the first ClickableSpan whose covered text, once trimmed, equals text. If none
	 * matches, the test fails with the whole text in the message.
	 */
	private static void clickSpan(TextView tv, String text)
	{
		Spanned s = (Spanned) tv.getText();
		for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
			// Trimming lets a span that also covers spaces still match, so a span over "#dribble#
			// " matches "#dribble#".
			if (s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().trim().equals(text)) {
				span.onClick(tv);
				return;
			}
		}
		throw new AssertionError("no link " + text + " in " + s);
	}

	private int heart(int position)
	{
		ImageView iv = (ImageView) scrollTo(list, position).findViewById(R.id.timeline_list_item_iv_favorite);
		// getCreatedFromResId gives the drawable resource the heart was built from: ic_favorite_n
		// before a like and ic_favorite_p after.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	private boolean inFavourites(long id)
	{
		// Walks every favourite row looking for the id; try-with-resources closes the cursor on
		// both returns.
		try (android.database.Cursor c = PaikuDBManager.getInstance().queryMyFavPaikuNodes()) {
			while (c.moveToNext()) {
				if (c.getLong(c.getColumnIndex("paikuid")) == id) {
					return true;
				}
			}
			return false;
		}
	}

	@Test
	public void rowsOpenDetailPlayerUsersEventsAndTags() throws Exception
	{
		alice();
		openTimeline();
		// Six rows: row 0 is an upload, row 1 a liked-video line and row 5 carries a comment.
		assertEquals(6, items(list));
		View upload = scrollTo(list, 0);
		assertEquals("Nutmeg", text(upload, R.id.timeline_list_item_tv_title));
		upload.performClick();
		Intent detail = next();
		assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(6L, detail.getLongExtra("com.jalvebex.paiku.paikuId", 0));
		// The comment icon starts an activity whose paikuIsComment extra is true.
		tap(upload.findViewById(R.id.timeline_list_item_iv_comment));
		assertTrue(next().getBooleanExtra("com.jalvebex.paiku.paikuIsComment", false));
		TextView tags = (TextView) upload.findViewById(R.id.timeline_list_item_tv_tag);
		// One tag line holds two kinds of span: the event tag starts ActionDetailActivity with
		// actionId, and the plain tag starts VideoListActivity with tagId.
		clickSpan(tags, "#Summer cup#");
		Intent event = next();
		assertEquals(ActionDetailActivity.class.getName(), event.getComponent().getClassName());
		assertEquals(1L, event.getLongExtra("com.jalvebex.paiku.actionId", 0));
		clickSpan(tags, "#dribble#");
		Intent tag = next();
		assertEquals(VideoListActivity.class.getName(), tag.getComponent().getClassName());
		assertEquals(1L, tag.getLongExtra("com.jalvebex.paiku.tagId", 0));

		View liked = scrollTo(list, 1);
		TextView line = (TextView) liked.findViewById(R.id.timeline_favorite_list_item_tv_title);
		clickSpan(line, "Bob");
		Intent user = next();
		assertEquals(UserDetailActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("2", user.getStringExtra("com.jalvebex.paiku.userid"));
		// The thumbnail of a liked-video row starts the player directly, not the detail screen.
		liked.findViewById(R.id.timeline_favorite_list_item_iv_thumb).performClick();
		Intent player = next();
		assertEquals(PaikuVideoPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(5L, player.getLongExtra("com.jalvebex.paiku.paikuId", 0));

		TextView comment = (TextView) scrollTo(list, 5).findViewById(R.id.timeline_list_item_tv_comment1);
		// The line is the name, a full-width colon and the text, and the name is a clickable span
		// of its own.
		assertEquals("Alice：Thanks Bob", comment.getText().toString());
		clickSpan(comment, "Alice");
		assertEquals("1", next().getStringExtra("com.jalvebex.paiku.userid"));
	}

	@Test
	public void inlinePlayAsksThePlayUrlAndATapStopsIt() throws Exception
	{
		alice();
		openTimeline();
		ViewGroup preview = (ViewGroup) scrollTo(list, 0).findViewById(R.id.timeline_list_item_rl_preview);
		preview.findViewById(R.id.timeline_list_item_play_button).performClick();
		// Play inserts a VideoView as child 0 of the preview group.
		VideoView video = (VideoView) preview.getChildAt(0);
		ShadowVideoView player = shadowOf(video);
		// The URI is set only after the play-URL reply, so the test waits for it.
		waitFor(() -> player.getVideoURIString() != null);
		assertTrue(player.getVideoURIString().endsWith("/files/seed.mp4"));
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		// The shadow never prepares media itself, so the prepared listener is called by hand; this
		// is what hides the thumbnail.
		player.getOnPreparedListener().onPrepared(null);
		assertEquals(View.INVISIBLE, preview.findViewById(R.id.timeline_list_item_iv_thumb).getVisibility());
		// A tap on the playing video detaches it and brings back the play button.
		tap(video);
		assertEquals(null, video.getParent());
		assertEquals(View.VISIBLE, preview.findViewById(R.id.timeline_list_item_play_button).getVisibility());
	}

	@Test
	public void heartLikesAndUnlikesAndKeepsTheFavouritesTable() throws Exception
	{
		alice();
		openTimeline();
		assertEquals(R.drawable.ic_favorite_n, heart(3));
		tap(scrollTo(list, 3).findViewById(R.id.timeline_list_item_iv_favorite));
		// Waiting on the table first means both the server reply and the local write are done
		// before the icon is checked.
		waitFor(() -> inFavourites(2));
		assertEquals(R.drawable.ic_favorite_p, heart(3));
		tap(scrollTo(list, 3).findViewById(R.id.timeline_list_item_iv_favorite));
		waitFor(() -> !inFavourites(2));
		assertEquals(R.drawable.ic_favorite_n, heart(3));
	}

	@Test
	public void aLikeTheServerAnswers7031StaysLiked() throws Exception
	{
		alice();
		openTimeline();
		// liked elsewhere after the list was loaded: the row still shows it unliked
		new URL("http://" + server.host() + "/paiku/content?method=item.addfavorite&item_id=4&token="
				+ UserManager.Instance().getToken()).openStream().close();
		// The server already holds this like, so the tap is answered with the reply the test name
		// gives; the row must still end up liked.
		tap(scrollTo(list, 2).findViewById(R.id.timeline_list_item_iv_favorite));
		settle();
		assertEquals(R.drawable.ic_favorite_p, heart(2));
	}

	@Test
	public void likeAndCommentInTheDetailScreenComeBackToTheRow() throws Exception
	{
		alice();
		openTimeline();
		scrollTo(list, 0).performClick();
		// The detail screen is built from the intent the row 0 click started, so it shows the same
		// item.
		MovieDetailActivity detail = Robolectric.buildActivity(MovieDetailActivity.class, next()).setup().get();
		waitFor(() -> ((TextView) detail.findViewById(R.id.detail_tv_title)).getText().length() > 0);
		detail.findViewById(R.id.detail_iv_favorite).performClick();
		// A like made in the detail screen turns the timeline row's heart without the list being
		// reloaded.
		waitFor(() -> heart(0) == R.drawable.ic_favorite_p);
		((TextView) detail.findViewById(R.id.et_comment)).setText("Great nutmeg");
		detail.findViewById(R.id.btn_send).performClick();
		TextView comment1 = (TextView) scrollTo(list, 0).findViewById(R.id.timeline_list_item_tv_comment1);
		// The new comment takes the row's first comment slot.
		waitFor(() -> comment1.getText().toString().equals("Alice：Great nutmeg"));
		clickSpan(comment1, "Alice");
		assertEquals("1", next().getStringExtra("com.jalvebex.paiku.userid"));
	}

	@Test
	public void loadMoreSendsTheLastTimestampAndAPullReloads() throws Exception
	{
		// The fixture has more items than one page: 30 rows load first, with a load-more footer.
		aliceWithManyItems();
		openTimeline();
		assertEquals(30, items(list));
		assertEquals(1, list.getFooterViewsCount());
		// Scrolling to the last position, the footer, fetches the rest: 5 more rows, 35 in all.
		// The footer then goes away.
		scrollTo(list, list.getCount() - 1);
		waitFor(() -> items(list) == 35);
		assertEquals("Clip 5", text(scrollTo(list, 30), R.id.timeline_list_item_tv_title));
		assertEquals(0, list.getFooterViewsCount());

		scrollTo(list, 0);
		// A pull from the top replaces the list with the first page, 30 rows, and the footer comes
		// back.
		pull(tab(home, 0).getView().findViewById(R.id.ptr_layout));
		waitFor(() -> items(list) == 30);
		assertEquals(1, list.getFooterViewsCount());
	}

	@Test
	public void aPlayTapOnAnotherRowWhileAUrlIsPendingPlaysThatRow() throws Exception
	{
		alice();
		openTimeline();
		// Alice deletes her step-over drill elsewhere: its play URL is refused
		new URL("http://" + server.host() + "/paiku/content?method=item.delitem&item_id=4&token="
				+ UserManager.Instance().getToken()).openStream().close();
		// The drill's play request will be refused, and the next row is tapped before that answer
		// arrives.
		View drill = scrollTo(list, 2);
		ViewGroup next = (ViewGroup) row(list, 3).findViewById(R.id.timeline_list_item_rl_preview);
		drill.findViewById(R.id.timeline_list_item_play_button).performClick();
		// The video has to end up in the preview of the row tapped last, not the drill's.
		next.findViewById(R.id.timeline_list_item_play_button).performClick();
		VideoView video = (VideoView) next.getChildAt(0);
		waitFor(() -> shadowOf(video).getVideoURIString() != null);
		assertEquals(next, video.getParent());
	}
}
