/*
 * Checks the preview screen that opens after recording: cover capture, narration recorded over the
 * clip, and the complete and re-record buttons. Every test first makes a real clip with
 * PaikuCameraActivityTest.recordToPreview, then opens the preview with the very Intent the
 * recorder started, so the extras match what the recorder sends. The narration is a raw file in
 * the temp folder named from the video path's hash. Complete merges it into a new _n.mp4 file and
 * deletes it, and passes the original video on when there is no narration.
 */
package com.jalvebex.paiku.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.Utils.MD5Check;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class VideoPreviewActivityTest extends ServerTestCase
{
	private ActivityController<VideoPreviewActivity> controller;
	private VideoPreviewActivity activity;
	/**
	 * Path of the recorded clip, from the preview Intent; narration() and the assertions derive
	 * every file name from it.
	 */
	private String video;

	/** Records a clip with the recorder and opens the preview with the Intent it starts. */
	@Before
	public void recordAndPreview() throws Exception
	{
		DeviceHost.install();
		ActivityController<PaikuCameraActivity> recorder = Robolectric.buildActivity(PaikuCameraActivity.class).setup();
		Intent intent = PaikuCameraActivityTest.recordToPreview(recorder.get());
		// The recorder is torn down before the preview is built, so the two screens never run at
		// the same time.
		recorder.pause().stop().destroy();
		video = intent.getStringExtra("paiku_node_key_video_url");
		// the host's media framework: the frame for the cover, and the video prepared for play
		ShadowMediaMetadataRetriever.addFrame(video, 1000, Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));
		controller = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup();
		activity = controller.get();
		VideoView view = (VideoView) activity.findViewById(R.id.preview_video_view);
		// The shadow VideoView does not prepare media itself, so the screen's prepared handling
		// runs only because the test invokes the listener here.
		shadowOf(view).getOnPreparedListener().onPrepared(new MediaPlayer());
	}

	@After
	public void closePreview()
	{
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private void holdNarration(long ms) throws InterruptedException
	{
		View button = activity.findViewById(R.id.preview_audio_record_btn);
		PaikuCameraActivityTest.touch(button, MotionEvent.ACTION_DOWN);
		// A real sleep, because the narration is captured in the background into the raw file.
		Thread.sleep(ms);
		PaikuCameraActivityTest.touch(button, MotionEvent.ACTION_UP);
	}

	private File narration()
	{
		// Math.abs keeps a minus sign out of the name when the path's hash is negative.
		return new File(PaikuGlobalDef.PAIKU_TMP_PATH, "narration_" + Math.abs(video.hashCode()) + ".raw");
	}

	private Intent complete() throws InterruptedException
	{
		PaikuCameraActivityTest.bar(activity, R.id.camera_top_bar_right_button_wrapper).performClick();
		// Complete may first merge in the background; peek leaves the Intent queued for the get
		// that follows.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void coverAndNarrationAreMergedBeforePublish() throws Exception
	{
		View tools = activity.findViewById(R.id.preview_tools_container);
		activity.findViewById(R.id.preview_play_button).performClick();
		assertEquals(View.GONE, tools.getVisibility());
		// While playing, the tools are hidden; a touch-up on the video brings them back.
		PaikuCameraActivityTest.touch(activity.findViewById(R.id.preview_video_view), MotionEvent.ACTION_UP);
		assertEquals(View.VISIBLE, tools.getVisibility());
		((VideoView) activity.findViewById(R.id.preview_video_view)).seekTo(1);
		activity.findViewById(R.id.preview_capture_thumb_button).performClick();
		// The drawable comes from the bitmap registered for the clip in setup.
		assertNotNull(((ImageView) activity.findViewById(R.id.preview_thumb_image_view)).getDrawable());

		holdNarration(600);
		// A hold long enough to keep leaves the button selected and the raw file non-empty.
		assertTrue(activity.findViewById(R.id.preview_audio_record_btn).isSelected());
		assertTrue(narration().length() > 0);
		Intent next = complete();

		assertEquals(VideoPublishActivity.class.getName(), next.getComponent().getClassName());
		File merged = new File(next.getStringExtra("paiku_node_key_video_url"));
		// The merged file is the video path with .mp4 replaced, so .../clip.mp4 becomes
		// .../clip_n.mp4.
		assertEquals(video.replace(".mp4", "_n.mp4"), merged.getPath());
		assertTrue(merged.length() > 0 && merged.length() != new File(video).length());
		assertFalse(narration().exists());
		// Both cover files are named from the MD5 of the video path; the publish screen is given
		// the _no_resize one.
		String thumbs = PaikuGlobalDef.PAIKU_MY_VIDEO_THUMB_PATH + MD5Check.encode(video);
		assertEquals(thumbs + "_no_resize.kaj", next.getStringExtra("paiku_node_key_thumb_url"));
		assertTrue(new File(thumbs + ".kaj").exists() && new File(thumbs + "_no_resize.kaj").exists());
		assertEquals(480, next.getIntExtra("paiku_node_key_video_width", 0));
	}

	@Test
	public void aTapDropsTheNarrationAndCompleteKeepsTheVideo() throws Exception
	{
		holdNarration(300);
		// A zero-length tap after a kept narration drops it: the button is deselected and the raw
		// file removed.
		holdNarration(0);
		assertFalse(activity.findViewById(R.id.preview_audio_record_btn).isSelected());
		assertFalse(narration().exists());
		Intent next = complete();
		// With no narration the original video path passes through unchanged.
		assertEquals(video, next.getStringExtra("paiku_node_key_video_url"));
		assertTrue(new File(next.getStringExtra("paiku_node_key_thumb_url")).exists());
	}

	@Test
	public void aNarrationEndedByLeavingTheScreenIsKept() throws Exception
	{
		View button = activity.findViewById(R.id.preview_audio_record_btn);
		PaikuCameraActivityTest.touch(button, MotionEvent.ACTION_DOWN);
		Thread.sleep(400);
		// Pausing and resuming in the middle of a hold ends the narration but keeps it, unlike a
		// tap.
		controller.pause().resume();
		Thread.sleep(200);
		assertTrue(button.isSelected());
		assertTrue(narration().length() > 0);
	}

	@Test
	public void reRecordAsksThenDeletesTheVideoAndOpensTheCamera() throws Exception
	{
		PaikuCameraActivityTest.bar(activity, R.id.camera_top_bar_left_button_wrapper).performClick();
		// Confirms re-record, which deletes the clip, starts the camera again and finishes the
		// preview.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(PaikuCameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertFalse(new File(video).exists());
		assertTrue(activity.isFinishing());
	}
}
