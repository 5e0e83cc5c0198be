/*
 * Drives MovieDetailActivity against the stub server. Each test signs in with a fixture, opens a
 * timeline row as a tap would, and waits until the header fields are filled. It then checks
 * playback, likes, comments, paging, the menu, or deletion of a local recording. The comment
 * ListView carries the item header as row 0, so comment n sits at list position n + 1, newest
 * first. Changes made on the server through direct URLs, behind the activity's back, set up the
 * conflict cases.
 */
package com.jalvebex.paiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;

import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.db.PaikuDBManager;
import com.jalvebex.paiku.usermanger.UserManager;
import com.jalvebex.stubserver.StubServer;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class MovieDetailActivityTest extends ServerTestCase
{
	private MovieDetailActivity detail;
	private ListView comments;

	/** Opens the detail of a timeline row, as a tap on the row does. */
	private void open(int row) throws Exception
	{
		PaikuActivity home = home();
		ListView list = shown(tab(home, 0).getView(), R.id.timeline_listView);
		scrollTo(list, row).performClick();
		// The click only queues an intent on the home activity, so the detail is built from that
		// intent by hand.
		detail = Robolectric.buildActivity(MovieDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		comments = (ListView) detail.findViewById(R.id.movie_detail_listView);
		// Play count, name, comment count and time are filled by separate loads, so all four are
		// awaited before anything is read.
		waitFor(() -> text(detail, R.id.detail_play_count).length() > 0 && text(detail, R.id.detail_tv_name).length() > 0
				&& text(detail, R.id.detail_tv_comment_count).length() > 0 && !text(detail, R.id.detail_tv_time).isEmpty());
		settle();
	}

	private String commentText(int position)
	{
		// Position 0 of the list is the header, so comment 0 is row 1.
		return text(scrollTo(comments, position + 1), R.id.comment_list_item_tv_content);
	}

	private void send(String comment)
	{
		((EditText) detail.findViewById(R.id.et_comment)).setText(comment);
		detail.findViewById(R.id.btn_send).performClick();
	}

	private boolean liked()
	{
		return detail.findViewById(R.id.detail_iv_favorite).isSelected();
	}

	@Test
	public void showsTheItemItsLikersAndComments() throws Exception
	{
		alice();
		open(5);
		assertEquals("Rainbow flick", text(detail, R.id.detail_tv_title));
		assertEquals("Alice", text(detail, R.id.detail_tv_name));
		assertEquals("Likes (2)", text(detail, R.id.detail_tv_favorite_count));
		assertEquals("Comments (2)", text(detail, R.id.detail_tv_comment_count));
		assertEquals("#Summer cup# #dribble#", text(detail, R.id.detail_tv_tag));
		// items excludes the header row, so two comments give 2.
		assertEquals(2, items(comments));
		assertEquals("Reply to Bob: Thanks Bob", commentText(0));
		assertEquals("Nice flick!", commentText(1));
		// Two likers show head 2 and leave head 3 invisible.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_iv_headicon_2).getVisibility());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.detail_iv_headicon_3).getVisibility());
	}

	@Test
	public void playsTheUrlPausesOnATapResumesAndLoops() throws Exception
	{
		alice();
		open(0);
		detail.findViewById(R.id.detail_iv_play).performClick();
		VideoView video = (VideoView) detail.findViewById(R.id.detail_video_view);
		ShadowVideoView player = shadowOf(video);
		waitFor(() -> player.getVideoURIString() != null);
		assertTrue(player.getVideoURIString().endsWith("/files/seed.mp4"));
		// Robolectric's video shadow does not prepare on its own, so onPrepared is fired by hand
		// to start playback and hide the thumbnail.
		player.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.detail_iv_thumb).getVisibility());
		// A tap on the playing video pauses it and brings the play button back.
		tap(video);
		assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_iv_play).getVisibility());
		detail.findViewById(R.id.detail_iv_play).performClick();
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		// Completion after a pause starts playback again, so the video loops.
		video.pause();
		player.getOnCompletionListener().onCompletion(null);
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
	}

	@Test
	public void aPlayTapOnAVideoDeletedMeanwhileGivesThePlayButtonBack() throws Exception
	{
		alice();
		open(5);
		// Deleting the item directly on the server makes the next play request fail; an error
		// dialog appears and the play button returns.
		new URL("http://" + server.host() + "/paiku/content?method=item.delitem&item_id=1&token="
				+ UserManager.Instance().getToken()).openStream().close();
		detail.findViewById(R.id.detail_iv_play).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_iv_play).getVisibility());
		// a reply that is no XML gives it back too
		server.setReply("item.getplayurl", "oops");
		detail.findViewById(R.id.detail_iv_play).performClick();
		waitFor(() -> detail.getString(R.string.get_url_error).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_iv_play).getVisibility());
	}

	@Test
	public void likeUnlikeAndA7031KeepsItLiked() throws Exception
	{
		alice();
		open(3);
		assertFalse(liked());
		detail.findViewById(R.id.detail_iv_favorite).performClick();
		settle();
		assertTrue(liked());
		detail.findViewById(R.id.detail_iv_favorite).performClick();
		settle();
		assertFalse(liked());
		// liked from elsewhere meanwhile: the server answers 7031 and the heart stays on
		new URL("http://" + server.host() + "/paiku/content?method=item.addfavorite&item_id=2&token="
				+ UserManager.Instance().getToken()).openStream().close();
		detail.findViewById(R.id.detail_iv_favorite).performClick();
		// Waiting on the toast ensures the rejected request has finished before the heart is
		// checked.
		waitFor(() -> "already liked".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(liked());
	}

	@Test
	public void aCommentMustHave1To140CharactersThenTheListReloads() throws Exception
	{
		alice();
		open(0);
		// Three spaces are rejected as too short, so whitespace alone does not make a comment.
		send("   ");
		assertEquals(detail.getString(R.string.str_comment_too_short), ShadowToast.getTextOfLatestToast());
		send("x".repeat(141));
		assertEquals(detail.getString(R.string.str_comment_too_long), ShadowToast.getTextOfLatestToast());
		// Both rejections happen without a request: after settling, the list is still empty.
		settle();
		assertEquals(0, items(comments));
		// 140 is the largest length accepted; after sending, the list reloads, the count updates
		// and the field is cleared.
		send("y".repeat(140));
		waitFor(() -> items(comments) == 1);
		assertEquals("y".repeat(140), commentText(0));
		assertEquals("Comments (1)", text(detail, R.id.detail_tv_comment_count));
		assertEquals("", text(detail, R.id.et_comment));
	}

	@Test
	public void aReplyNamesTheCommenter() throws Exception
	{
		alice();
		open(5);
		// List position 2 is the second comment row, and its reply icon sets the hint; the sent
		// text gets that hint as a prefix and lands first.
		tap(scrollTo(comments, 2).findViewById(R.id.comment_list_item_iv_reply));
		assertEquals("Reply to Bob: ", ((EditText) detail.findViewById(R.id.et_comment)).getHint().toString());
		send("You are welcome");
		waitFor(() -> items(comments) == 3);
		assertEquals("Reply to Bob: You are welcome", commentText(0));
	}

	@Test
	public void moreCommentsComeTenAPageAndLikersOpenTheirList() throws Exception
	{
		aliceWithManyItems();
		open(0);
		// The first page holds ten comments plus a footer; scrolling to the last row loads the
		// remaining two and removes the footer once nothing is left.
		assertEquals(10, items(comments));
		assertEquals(1, comments.getFooterViewsCount());
		scrollTo(comments, comments.getCount() - 1);
		waitFor(() -> items(comments) == 12);
		assertEquals("Comment 12", commentText(0));
		assertEquals("Comment 1", commentText(11));
		assertEquals(0, comments.getFooterViewsCount());

		// six heads for seven likers, newest first: the sixth is Fan 8
		tap(scrollTo(comments, 0).findViewById(R.id.detail_iv_headicon_6));
		// The head carries the liker's user id as a string extra.
		assertEquals("8", shadowOf(detail).getNextStartedActivity().getStringExtra("com.jalvebex.paiku.userid"));
		View more = scrollTo(comments, 0).findViewById(R.id.detail_iv_headicon_more);
		assertEquals(View.VISIBLE, more.getVisibility());
		more.performClick();
		Intent likers = shadowOf(detail).getNextStartedActivity();
		assertEquals(UserListActivity.class.getName(), likers.getComponent().getClassName());
		// The more icon opens UserListActivity with user type 3, which lists all seven likers.
		assertEquals(3, likers.getIntExtra("com.jalvebex.paiku.usertype", 0));
		UserListActivity users = Robolectric.buildActivity(UserListActivity.class, likers).setup().get();
		assertEquals(7, items(shown(users.getWindow().getDecorView(), R.id.list_video)));
	}

	@Test
	public void menuSharesReportsAndDeletes() throws Exception
	{
		alice();
		open(3);
		shadowOf(detail).clickMenuItem(R.id.action_share);
		AlertDialog share = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(detail.getString(R.string.str_fmt_share_to, detail.getString(R.string.sina_weibo)),
				shadowOf(share).getTitle().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> detail.getString(R.string.str_share_success).equals(ShadowToast.getTextOfLatestToast()));

		shadowOf(detail).clickMenuItem(R.id.action_report);
		// The stub server keeps reports in a private list, read here by reflection; the list is
		// live, so waitFor sees the report arrive.
		java.lang.reflect.Field reports = StubServer.class.getDeclaredField("reports");
		reports.setAccessible(true);
		List<?> sent = (List<?>) reports.get(server);
		waitFor(() -> !sent.isEmpty());
		assertEquals("1 reports item 2 user 0: Report", sent.get(0));

		// The first detail is finished before a second is opened on another row.
		detail.finish();
		open(5);
		shadowOf(detail).clickMenuItem(R.id.action_delete);
		press(DialogInterface.BUTTON_POSITIVE);
		// The remote delete confirms asynchronously, so the test waits for finishing before
		// checking the toast.
		waitFor(() -> detail.isFinishing());
		assertEquals(detail.getString(R.string.delete_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletingALocalRecordingRemovesItsFileAndRow() throws Exception
	{
		// A recording stored only in the local database, with a temp file path as its URL.
		alice();
		File video = File.createTempFile("recording", ".mp4");
		Files.write(video.toPath(), new byte[] { 1, 2, 3 });
		PaikuNode node = new PaikuNode();
		node.paikuURL = video.getPath();
		node.paikuTitle = "My recording";
		node.paikuTakenUserId = UserManager.Instance().getMyUserId();
		PaikuDBManager.getInstance().insertPaikuNode(node);
		PaikuActivity home = home();
		PaikuUtils.startMovieDetailActivity(node, home);
		detail = Robolectric.buildActivity(MovieDetailActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		detail.findViewById(R.id.detail_iv_play).performClick();
		// A local node plays from the file path rather than from a URI.
		assertEquals(video.getPath(), shadowOf((VideoView) detail.findViewById(R.id.detail_video_view)).getVideoPath());
		shadowOf(detail).clickMenuItem(R.id.action_delete);
		press(DialogInterface.BUTTON_POSITIVE);
		// There is no wait here: the local delete completes within the dialog click, removing both
		// the file and the database row.
		assertTrue(detail.isFinishing());
		assertFalse(video.exists());
		try (android.database.Cursor c = PaikuDBManager.getInstance().queryPaikuNodes("paikuurl=?", video.getPath(), null)) {
			assertEquals(0, c.getCount());
		}
	}
}
