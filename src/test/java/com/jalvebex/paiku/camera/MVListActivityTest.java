/*
 * Checks the MV picker opened for an event: the login error when signed out, the listed MVs with
 * titles and durations, and the download dialog for an MV not yet on the phone. It also checks the
 * Intent that opens the recorder, and that a second pick takes the file from the MV folder without
 * a dialog. The static helpers open the screen, fetch served files for byte comparison, seed a
 * full page and tap its load-more row.
 */
package com.jalvebex.paiku.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;
import com.jalvebex.paiku.usermanger.LoginActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MVListActivityTest extends ServerTestCase
{
	/** The event's MV list, as the event detail's join button opens it. */
	static MVListActivity open(long actId)
	{
		// Only mvActId is set, the same extra ActionDetailActivity sends on join.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MVListActivity.class).putExtra("com.jalvebex.paiku.mvActId", actId);
		return Robolectric.buildActivity(MVListActivity.class, intent).setup().get();
	}

	/** A file the replacement server serves. */
	static byte[] served(String name) throws Exception
	{
		// Reads the bytes over HTTP, so a comparison checks the downloaded file against what the
		// server serves; try-with-resources closes the stream.
		try (InputStream in = new URL("http://" + server.host() + "/files/" + name).openStream()) {
			return in.readAllBytes();
		}
	}

	/** Alice signs in on a server with the group line given and 30 rows of it, from the row format (%d the row). */
	static void aliceWithAFullPage(String group, String row) throws Exception
	{
		// The seed is the user line, the group line, then 30 rows made from the format with %d as
		// 1 to 30. restartServer loads this seed, and signIn logs that user in.
		List<String> seed = new ArrayList<>(List.of("user|1|1|1000001|Alice|f|0|x|s|1|1|e57373", group));
		for (int i = 1; i <= 30; i++) {
			seed.add(String.format(row, i));
		}
		restartServer(seed);
		signIn(1, "1000001");
	}

	/** A tap on the load-more row below a full page: no download starts. */
	static void tapLoadMore(ListView list) throws Exception
	{
		// Waits for the footer, which appears only once the full page has loaded. The last
		// position is the footer, and no dialog afterwards means no download started.
		waitFor(() -> list.getFooterViewsCount() == 1);
		shadowOf(list).performItemClick(list.getCount() - 1);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void theLoadMoreRowOfAFullPageIsNoMv() throws Exception
	{
		// Thirty MV rows fill the first page, so the list shows a load-more footer.
		aliceWithAFullPage("event|1|Cup|d|ball|1|-1|9|4db6ac", "mv|%d|1|MV|0|1|ce93d8");
		MVListActivity a = open(1);
		tapLoadMore((ListView) a.findViewById(R.id.song_listview));
		// Nothing starts either: the footer row is not taken for an MV.
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void listsTheEventsMvsAndOpensTheRecorderWithTheOneTappedOnceItIsDownloaded() throws Exception
	{
		// Emptying the MV folder first forces the MV to be downloaded rather than found.
		DeviceHost.empty(PaikuGlobalDef.PAIKU_MV_PATH);
		// signed out: the server refuses, the error view asks to log in and a tap opens the login screen
		MVListActivity out = open(1);
		waitFor(() -> out.findViewById(R.id.view_error).isShown());
		ImageView error = (ImageView) out.findViewById(R.id.iv_error);
		// The str_no_login tag marks this as the login error, not the network one.
		assertEquals(out.getString(R.string.str_no_login), error.getTag());
		error.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(out).getNextStartedActivity().getComponent().getClassName());

		signIn(1, "1000001");
		MVListActivity a = open(1);
		ListView list = (ListView) a.findViewById(R.id.song_listview);
		// Two MV rows, and below that no footer, since two is less than a full page.
		waitFor(() -> list.isShown() && list.getChildCount() == 2);
		assertEquals("Warm-up dance", ((TextView) list.getChildAt(0).findViewById(R.id.mv_list_tv_title)).getText().toString());
		assertEquals("0:02", ((TextView) list.getChildAt(1).findViewById(R.id.mv_list_tv_duration)).getText().toString());
		assertEquals(0, list.getFooterViewsCount());

		// the second MV is not on the phone: the dialog downloads it, then the recorder opens with it
		shadowOf(list).performItemClick(1);
		// The dialog is captured right after the click, before the download completes and it
		// closes.
		MusicDownloadProgressDlg dialog = (MusicDownloadProgressDlg) ShadowDialog.getLatestDialog();
		// The list finishes only after the download and the recorder start, so waiting for it
		// covers both.
		waitFor(a::isFinishing);
		Intent record = shadowOf(a).getNextStartedActivity();
		assertEquals(PaikuCameraActivity.class.getName(), record.getComponent().getClassName());
		assertEquals(17, record.getIntExtra("paiku_record_key_camera_category", 0));
		assertEquals(2L, record.getLongExtra("paiku_record_key_mv_id", 0));
		assertEquals(1, record.getIntExtra("paiku_record_key_mv_orientation", -1));
		assertEquals(1L, record.getLongExtra("paiku_record_key_pre_select_event_id", 0));
		// The downloaded file is named by MV id, here 2.mp4, inside PAIKU_MV_PATH.
		File mv = new File(PaikuGlobalDef.PAIKU_MV_PATH, "2.mp4");
		assertEquals(mv.getAbsolutePath(), record.getStringExtra("paiku_record_key_mv_path"));
		assertArrayEquals(served("mv_2.mp4"), Files.readAllBytes(mv.toPath()));
		assertFalse(dialog.isShowing());
		// The dialog's max is the file size in KB by integer division; a 5,000-byte file gives 4.
		assertEquals(mv.length() / 1024, dialog.getMax());

		// opened again, the MV is taken from the folder at once
		MVListActivity again = open(1);
		ListView list2 = (ListView) again.findViewById(R.id.song_listview);
		waitFor(() -> list2.getChildCount() == 2);
		// reset clears the earlier dialog, so the null check below sees only a dialog from this
		// click.
		ShadowDialog.reset();
		shadowOf(list2).performItemClick(1);
		// No dialog: the file already in the folder is used, and the recorder gets its path at
		// once.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(mv.getAbsolutePath(), shadowOf(again).getNextStartedActivity().getStringExtra("paiku_record_key_mv_path"));
	}
}
