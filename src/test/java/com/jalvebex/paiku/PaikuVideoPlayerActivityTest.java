/*
 * Exercises the full-screen player, opened from a timeline row or through
 * PaikuUtils.startVideoPlayerActivity, against the seeded server. Robolectric plays no media, so
 * the test fires the prepared and completion listeners of ShadowVideoView by hand and reads the
 * state the shadow records. The other tests change what the server answers, to check how the
 * player reports a reply that is not XML and an error reply that ends in a dialog closing it.
 */
package com.jalvebex.paiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.usermanger.UserManager;

import java.io.File;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

public class PaikuVideoPlayerActivityTest extends ServerTestCase
{
	/**
	 * The main screen that openFromRow taps in; each test sets it before opening a row.
	 */
	private PaikuActivity home;

	/** Taps the thumbnail of a "liked" row of the timeline, which opens the full-screen player. */
	private PaikuVideoPlayerActivity openFromRow(int row) throws Exception
	{
		ListView list = shown(tab(home, 0).getView(), R.id.timeline_listView);
		scrollTo(list, row).findViewById(R.id.timeline_favorite_list_item_iv_thumb).performClick();
		// The player is built from the intent the row's click started, so it gets exactly the
		// extras the app passed.
		return Robolectric.buildActivity(PaikuVideoPlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
	}

	@Test
	public void playsTheServerUrlPausesOnATapResumesAndLoops() throws Exception
	{
		alice();
		home = home();
		PaikuVideoPlayerActivity player = openFromRow(1);
		VideoView video = (VideoView) player.findViewById(R.id.video_player);
		ShadowVideoView shadow = shadowOf(video);
		// The play URL is fetched from the server asynchronously, so the test waits until the
		// video view has been given one.
		waitFor(() -> shadow.getVideoURIString() != null);
		assertTrue(shadow.getVideoURIString().endsWith("/files/seed.mp4"));
		// Firing the prepared callback by hand is what starts playback and hides the thumbnail.
		shadow.getOnPreparedListener().onPrepared(null);
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		assertEquals(View.INVISIBLE, player.findViewById(R.id.video_thumb_image_view).getVisibility());
		tap(video);
		assertEquals(ShadowVideoView.PAUSE, shadow.getCurrentVideoState());
		assertEquals(View.VISIBLE, player.findViewById(R.id.player_tools_container).getVisibility());
		player.findViewById(R.id.play_button).performClick();
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// Pausing first shows that the completion callback itself restarts playback, rather than
		// the started state simply carrying over.
		video.pause();
		shadow.getOnCompletionListener().onCompletion(null);
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

		// a recording with its thumbnail, on a phone that senses its orientation
		SensorManager sensors = (SensorManager) home.getSystemService(Context.SENSOR_SERVICE);
		// Registers an accelerometer so the player has a sensor to listen to; the check after
		// destroy then shows its listener was removed.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		PaikuNode recording = new PaikuNode();
		// createTempFile makes real, empty files, so the local video and thumbnail paths exist on
		// disk.
		recording.paikuURL = File.createTempFile("recording", ".mp4").getPath();
		File thumb = File.createTempFile("recording", ".jpg");
		recording.paikuArtURL = thumb.getPath();
		PaikuUtils.startVideoPlayerActivity(recording, home);
		ActivityController<PaikuVideoPlayerActivity> local = Robolectric.buildActivity(PaikuVideoPlayerActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		// A local recording is handed to the video view as a path, not as a server URL.
		assertEquals(recording.paikuURL, shadowOf((VideoView) local.get().findViewById(R.id.video_player)).getVideoPath());
		// Walks the process's open file descriptors, which /proc/self/fd lists on Linux, to show
		// the thumbnail file was not left open after loading.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			assertNotEquals(thumb.getCanonicalPath(), fd.getCanonicalPath());
		}
		local.destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void aReplyThatIsNoXmlIsToldAsAnError() throws Exception
	{
		// From now on every item.getplayurl request is answered with a body that is not XML.
		server.setReply("item.getplayurl", "oops");
		// Builds the player straight from an intent carrying only an item id, so no timeline or
		// sign-in is involved.
		PaikuVideoPlayerActivity player = Robolectric.buildActivity(PaikuVideoPlayerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				PaikuVideoPlayerActivity.class).putExtra("com.jalvebex.paiku.paikuId", 1L)).setup().get();
		waitFor(() -> player.getString(R.string.get_url_error).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anErrorReplyShowsTheDialogThatClosesThePlayer() throws Exception
	{
		alice();
		home = home();
		shown(tab(home, 0).getView(), R.id.timeline_listView);
		// the owner deletes the video after the timeline showed it
		new URL("http://" + server.host() + "/paiku/content?method=item.delitem&item_id=1&token="
				+ UserManager.Instance().getToken()).openStream().close();
		PaikuVideoPlayerActivity player = openFromRow(4);
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("the item has been deleted", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's handler finishes the player; idle runs anything it posted before
		// isFinishing is checked.
		idle();
		assertTrue(player.isFinishing());
	}
}
