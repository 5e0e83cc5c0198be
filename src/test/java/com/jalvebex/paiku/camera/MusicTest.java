/*
 * Drives the music picker screens against the test server: the billboard list, the song list that
 * a billboard row opens, and the download dialog that saves a chosen song into the music folder.
 * Tests build the song list with the same extras the billboard sends. They wait for background
 * loads with waitFor and read each screen's outcome through its shadow. The billboard hands back
 * whatever result Intent the song list returns, so a download's file URI and music id travel
 * through both screens to the caller.
 */
package com.jalvebex.paiku.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MusicTest extends ServerTestCase
{
	/** A billboard's songs, as a billboard row opens them. */
	private static MusicSongListActivity songs(Long typeId, String title)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MusicSongListActivity.class);
		// With a null typeId no extras are put at all, which reproduces a song list opened without
		// a billboard; the title is only ever set together with the id.
		if (typeId != null) {
			intent.putExtra("key_music_type_id", typeId.longValue()).putExtra("key_music_type_title", title);
		}
		// setup() runs create, start, resume and visible, so the list's server load has already
		// begun when this returns, and callers still wait for the rows.
		return Robolectric.buildActivity(MusicSongListActivity.class, intent).setup().get();
	}

	private static String title(Activity a)
	{
		return ((TextView) a.findViewById(R.id.camera_top_bar_title)).getText().toString();
	}

	@Test
	public void theBillboardOpensABillboardsSongsAndPassesTheChosenSongBack() throws Exception
	{
		MusicBillboardActivity board = Robolectric.buildActivity(MusicBillboardActivity.class).setup().get();
		ListView list = (ListView) board.findViewById(R.id.billboard_listview);
		// The footer is the loading row, so its absence together with three children means the
		// server's billboard reply has been bound.
		waitFor(() -> list.getFooterViewsCount() == 0 && list.getChildCount() == 3);
		assertEquals(board.getString(R.string.title_activity_music_billboard), title(board));
		assertEquals("New songs", ((TextView) list.getChildAt(2).findViewById(R.id.billboard_list_tv_title)).getText().toString());

		// local music: the user picks an audio file
		((ViewGroup) board.findViewById(R.id.camera_top_bar_right_button_wrapper)).getChildAt(0).performClick();
		Intent pick = shadowOf(board).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("audio/*", pick.getType());

		// the second billboard (below the "no music" row) opens its songs; the song chosen there comes back
		shadowOf(list).performItemClick(2);
		Intent open = shadowOf(board).getNextStartedActivity();
		assertEquals(MusicSongListActivity.class.getName(), open.getComponent().getClassName());
		// The id and title must arrive under the same keys that songs() writes, otherwise the song
		// list falls back to its default title and billboard 0.
		assertEquals(2L, open.getLongExtra("key_music_type_id", 0));
		assertEquals("New songs", open.getStringExtra("key_music_type_title"));
		// back from the songs without a choice leaves the billboard open
		shadowOf(board).receiveResult(open, Activity.RESULT_CANCELED, null);
		assertFalse(board.isFinishing());
		// Mimics what the song list returns after a download: a file URI in the music folder plus
		// the music id extra.
		Intent song = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(PaikuGlobalDef.PAIKU_MUSIC_PATH, "3.wav"))).putExtra("paiku_record_key_music_id", 3L);
		shadowOf(board).receiveResult(open, Activity.RESULT_OK, song);
		assertTrue(board.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(board).getResultCode());
		// Intent does not override equals, so this passes only if the billboard forwards the very
		// object it received.
		assertEquals(song, shadowOf(board).getResultIntent());
	}

	@Test
	public void theLoadMoreRowOfAFullPageIsNoSong() throws Exception
	{
		MVListActivityTest.aliceWithAFullPage("billboard|1|Top songs|d|9575cd", "song|%d|1|Song|X|1");
		MusicSongListActivity top = songs(1L, "Top songs");
		MVListActivityTest.tapLoadMore((ListView) top.findViewById(R.id.song_listview));
		// A tap on the load-more row must not be taken as a song, so the screen does not finish
		// with a result.
		assertFalse(top.isFinishing());
	}

	@Test
	public void aSongDownloadsIntoTheMusicFolderAndComesBackAndACancelledOneLeavesNothing() throws Exception
	{
		// Empties the music folder so the later checks for 1.wav, 2.wav and .nomedia see only what
		// this test writes.
		DeviceHost.empty(PaikuGlobalDef.PAIKU_MUSIC_PATH);
		signIn(1, "1000001");

		// opened without its extras: the default title, and for billboard 0 the server's refusal as a network error
		MusicSongListActivity none = songs(null, null);
		waitFor(() -> none.findViewById(R.id.view_error).isShown());
		assertEquals(none.getString(R.string.title_activity_music_song_list), title(none));
		// The error view reports its message through the image's tag, which is how tests tell a
		// network error from other error states.
		assertEquals(none.getString(R.string.str_no_network), none.findViewById(R.id.iv_error).getTag());

		MusicSongListActivity top = songs(1L, "Top songs");
		ListView list = (ListView) top.findViewById(R.id.song_listview);
		waitFor(() -> list.isShown() && list.getChildCount() == 2);
		assertEquals("Top songs", title(top));
		assertEquals("Stadium anthem", ((TextView) list.getChildAt(0).findViewById(R.id.song_list_tv_title)).getText().toString());

		// the first song downloads with its progress in KB and comes back as the result
		shadowOf(list).performItemClick(0);
		// The dialog is fetched right after the click, before waiting, because the download runs
		// in the background and then finishes the activity.
		MusicDownloadProgressDlg dialog = (MusicDownloadProgressDlg) ShadowDialog.getLatestDialog();
		waitFor(top::isFinishing);
		File wav = new File(PaikuGlobalDef.PAIKU_MUSIC_PATH, "1.wav");
		assertArrayEquals(MVListActivityTest.served("song_1.wav"), Files.readAllBytes(wav.toPath()));
		// Progress is counted in whole kilobytes by integer division, so a 5000-byte file gives a
		// max of 4, and a completed download leaves progress equal to max.
		assertEquals(wav.length() / 1024, dialog.getMax());
		assertEquals(dialog.getMax(), dialog.getProgress());
		assertEquals(Activity.RESULT_OK, shadowOf(top).getResultCode());
		assertEquals(Uri.fromFile(wav), shadowOf(top).getResultIntent().getData());
		assertEquals(1L, shadowOf(top).getResultIntent().getLongExtra("paiku_record_key_music_id", 0));
		// A .nomedia file in the folder keeps Android's media scanner from listing the downloaded
		// songs.
		assertTrue(new File(PaikuGlobalDef.PAIKU_MUSIC_PATH, ".nomedia").exists());

		// the second is cancelled as soon as its dialog shows: no result, no song file
		MusicSongListActivity again = songs(1L, "Top songs");
		ListView list2 = (ListView) again.findViewById(R.id.song_listview);
		waitFor(() -> list2.getChildCount() == 2);
		shadowOf(list2).performItemClick(1);
		MusicDownloadProgressDlg second = (MusicDownloadProgressDlg) ShadowDialog.getLatestDialog();
		second.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// settle lets any pending download callbacks run, so the checks below see the state after
		// the cancelled worker has stopped.
		settle();
		assertFalse(second.isShowing());
		assertFalse(again.isFinishing());
		assertNull(shadowOf(again).getResultIntent());
		// No 2.wav means a cancelled download leaves no partial file behind.
		assertFalse(new File(PaikuGlobalDef.PAIKU_MUSIC_PATH, "2.wav").exists());
	}
}
