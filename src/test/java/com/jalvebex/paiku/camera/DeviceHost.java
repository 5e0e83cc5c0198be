/*
 * Sets, before a camera screen starts, the host state those screens read, and gives helpers that
 * hand the preview a surface and push preview frames. install must run first in each test: it
 * clears the CameraHelper and AudioHelper singletons by reflection and empties the video folder.
 * showPreview then has the recorder open its camera, and frames feeds that same camera.
 */
package com.jalvebex.paiku.camera;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Surface;
import android.widget.FrameLayout;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;

import java.io.File;
import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of the device the camera screens run on: a back and a front camera, an
 * accelerometer, a microphone that gives 44.1 kHz mono in real time, a display surface for the preview, the
 * preview frames and an empty video folder. The recorder's singletons start afresh in each test, as in a new process.
 */
final class DeviceHost
{
	/**
	 * 640 × 480 pixels at 1.5 bytes each gives 460,800 bytes, the length of every frame pushed.
	 */
	static final int FRAME = 640 * 480 * 3 / 2;

	static void install()
	{
		// With helperInstance nulled, no helper built in an earlier test is reused.
		ReflectionHelpers.setStaticField(CameraHelper.class, "helperInstance", null);
		ReflectionHelpers.setStaticField(AudioHelper.class, "helperInstance", null);
		empty(PaikuGlobalDef.PAIKU_MY_VIDEO_PATH);
		ShadowCamera.clearCameraInfo();
		// Camera 0 faces back at 90 degrees and camera 1 faces front at 270, set after clearing so
		// no earlier entries remain.
		ShadowCamera.addCameraInfo(0, info(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
		ShadowCamera.addCameraInfo(1, info(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking)
			{
				try {
					// Sleeping size × 1000 / 88200 ms paces reads at 88,200 bytes a second, so a
					// read of 8,820 bytes takes 100 ms and recorded audio keeps up with wall time.
					Thread.sleep(size * 1000L / 88200);
				} catch (InterruptedException e) {
					// An interrupt ends the read at once with 0 bytes and nothing filled, so
					// stopping the recording thread does not wait out the sleep.
					return 0;
				}
				// Every byte read has the same value, so the audio is identical on each run.
				Arrays.fill(data, offset, offset + size, (byte) 7);
				return size;
			}
		});
		// the recorder's muxer is loaded by the recorder; a screen opened alone finds it loaded
		System.loadLibrary("NativeFFmpeg");
	}

	/** Empties an app folder, as on a phone that has downloaded or recorded nothing yet. */
	static void empty(String dir)
	{
		File[] old = new File(dir).listFiles();
		// listFiles returns null for a missing folder, which counts as already empty; File.delete
		// fails on a non-empty subfolder, so such a subfolder stays.
		for (int i = 0; old != null && i < old.length; i++) {
			old[i].delete();
		}
	}

	private static Camera.CameraInfo info(int facing, int orientation)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		return info;
	}

	/** The screen gives the preview its surface; returns the camera the recorder opened. */
	static Camera showPreview(PaikuCameraActivity activity)
	{
		FrameLayout layout = (FrameLayout) activity.findViewById(R.id.camera_preview);
		// The preview view is the first child of camera_preview.
		PaikuCameraActivity.CameraPreview preview = (PaikuCameraActivity.CameraPreview) layout.getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
			private final Surface surface = new Surface();

			@Override
			public Surface getSurface()
			{
				return surface;
			}
		};
		// Writing the holder into mHolder means code that reads that field sees the same surface
		// passed to surfaceChanged.
		ReflectionHelpers.setField(preview, "mHolder", holder);
		// surfaceChanged at 480 × 480 has the recorder open its camera; the camera is then read
		// from the CameraHelper singleton's mCamera field.
		preview.surfaceChanged(holder, PixelFormat.RGBX_8888, 480, 480);
		return ReflectionHelpers.getField(CameraHelper.getInstance(activity), "mCamera");
	}

	/** The camera delivers frames for the given wall time, 5 a second. */
	static void frames(Camera camera, long ms) throws InterruptedException
	{
		// Frames are timed by the clock, not by count: one every 200 ms, so 1,000 ms gives about 5
		// frames. Each frame is filled with its own index byte, so consecutive frames differ.
		long end = System.currentTimeMillis() + ms;
		for (int i = 0; System.currentTimeMillis() < end; i++) {
			byte[] frame = new byte[FRAME];
			Arrays.fill(frame, (byte) i);
			// Hands the frame to the preview callback registered on this camera.
			shadowOf(camera).invokePreviewCallback(frame);
			Thread.sleep(200);
		}
	}
}
