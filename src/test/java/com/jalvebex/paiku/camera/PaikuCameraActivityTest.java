/*
 * Exercises the recording screen on a simulated device from DeviceHost, which supplies camera
 * preview frames, the microphone and the accelerometer. The helpers touch the preview to start and
 * stop a segment and feed frames in between. Pressing the top bar's right button muxes the
 * segments and starts the preview screen; VideoPreviewActivityTest reuses these helpers to get a
 * real recorded clip. Each test gets a fresh activity from openRecorder, and closeRecorder tears
 * it down unless it is already destroyed.
 */
package com.jalvebex.paiku.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

public class PaikuCameraActivityTest extends ServerTestCase
{
	private ActivityController<PaikuCameraActivity> controller;
	private PaikuCameraActivity activity;

	@Before
	public void openRecorder()
	{
		// Installed before the activity is built, since setup() already runs the activity's create
		// and resume steps.
		DeviceHost.install();
		controller = Robolectric.buildActivity(PaikuCameraActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void closeRecorder()
	{
		// Only an activity that is not yet destroyed is driven through pause, stop and destroy, so
		// no test leaves a running recorder behind.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	static void touch(View v, int action)
	{
		// Down and event time are both the current uptime, giving an instant touch at (10, 10)
		// with no meta state.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
	}

	static View bar(Activity activity, int wrapper)
	{
		// Top-bar buttons sit as the first child of wrapper layouts, so callers pass the wrapper's
		// id.
		return ((ViewGroup) activity.findViewById(wrapper)).getChildAt(0);
	}

	/** Holds the preview for ms of frames (and microphone), then releases it. */
	static void record(PaikuCameraActivity activity, Camera camera, long ms) throws InterruptedException
	{
		View preview = activity.findViewById(R.id.camera_preview);
		touch(preview, MotionEvent.ACTION_DOWN);
		// The segment's length comes from the frames pushed between the down and up touches, not
		// from wall time alone.
		DeviceHost.frames(camera, ms);
		touch(preview, MotionEvent.ACTION_UP);
	}

	/** Records from the main screen's camera item through the wait dialog to the preview. */
	static Intent recordToPreview(PaikuCameraActivity activity) throws InterruptedException
	{
		// 2400 ms of frames clears the two-second minimum that
		// aRecordingUnderTwoSecondsIsRefusedWithAToast checks.
		record(activity, DeviceHost.showPreview(activity), 2400);
		bar(activity, R.id.camera_top_bar_right_button_wrapper).performClick();
		// The recorder finishes itself after starting the preview, so once it is finishing the
		// started Intent is guaranteed to be queued.
		waitFor(() -> activity.isFinishing());
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void segmentsInTheChosenModeMuxIntoTheVideoThePreviewOpens() throws Exception
	{
		Camera camera = DeviceHost.showPreview(activity);
		activity.findViewById(R.id.btn_slow_mode).performClick();
		assertTrue(activity.findViewById(R.id.btn_slow_mode).isSelected());
		record(activity, camera, 1000);
		activity.findViewById(R.id.btn_normal_mode).performClick();
		View preview = activity.findViewById(R.id.camera_preview);
		touch(preview, MotionEvent.ACTION_DOWN);
		// the mode and the camera stay while a segment records
		activity.findViewById(R.id.btn_fast_mode).performClick();
		activity.findViewById(R.id.camera_tool_btn_switch).performClick();
		// The fast-mode click during a segment leaves fast mode unselected, and camera id 0 shows
		// the switch button was ignored too.
		assertFalse(activity.findViewById(R.id.btn_fast_mode).isSelected());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		DeviceHost.frames(camera, 600);
		touch(preview, MotionEvent.ACTION_UP);
		bar(activity, R.id.camera_top_bar_right_button_wrapper).performClick();
		waitFor(() -> activity.isFinishing());

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoPreviewActivity.class.getName(), next.getComponent().getClassName());
		File video = new File(next.getStringExtra("paiku_node_key_video_url"));
		assertTrue(video.length() > 8 * DeviceHost.FRAME);
		// Only 1.6 s of frames were fed (1000 ms slow plus 600 ms normal), yet the duration is at
		// least 3, so the slow segment lasts longer in the muxed video.
		assertTrue(next.getIntExtra("paiku_node_key_video_duration", 0) >= 3);
		// 480 by 640 is the portrait size; the landscape test expects the two swapped.
		assertEquals(480, next.getIntExtra("paiku_node_key_video_width", 0));
		assertEquals(640, next.getIntExtra("paiku_node_key_video_height", 0));
		// After a pause and an idle, nothing more may start, so the preview is started exactly
		// once.
		Thread.sleep(300);
		idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aClipHeldOnItsSideIsRecordedInLandscape() throws Exception
	{
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor gravity = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Gravity of -9.8 along x reads as the device held on its side, and the recorder then
		// swaps width and height.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {-9.8f, 0, 0}).build());
		Intent next = recordToPreview(activity);
		assertEquals(640, next.getIntExtra("paiku_node_key_video_width", 0));
		assertEquals(480, next.getIntExtra("paiku_node_key_video_height", 0));
	}

	@Test
	public void aRecordingUnderTwoSecondsIsRefusedWithAToast() throws Exception
	{
		// With nothing recorded the done button shows record_nothind; an 800 ms segment then gets
		// record_more instead.
		bar(activity, R.id.camera_top_bar_right_button_wrapper).performClick();
		assertEquals(activity.getString(R.string.record_nothind), ShadowToast.getTextOfLatestToast());
		record(activity, DeviceHost.showPreview(activity), 800);
		bar(activity, R.id.camera_top_bar_right_button_wrapper).performClick();
		assertEquals(activity.getString(R.string.record_more), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void quitAsksThenDeletesTheRecording() throws Exception
	{
		record(activity, DeviceHost.showPreview(activity), 600);
		File[] videos = new File(PaikuGlobalDef.PAIKU_MY_VIDEO_PATH).listFiles();
		// A 600 ms segment has already written one file to the video folder before quitting.
		assertEquals(1, videos.length);
		bar(activity, R.id.camera_top_bar_left_button_wrapper).performClick();
		// Confirms the quit dialog, after which the recorded file must be deleted.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(videos[0].exists());
	}
}
