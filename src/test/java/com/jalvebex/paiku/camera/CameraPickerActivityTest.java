/*
 * Opens the recording picker once for each way out: the split button, the normal button and back.
 * Either button starts PaikuCameraActivity and finishes the picker. Back finishes only after the
 * slide-out animation and starts nothing.
 */
package com.jalvebex.paiku.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.jalvebex.paiku.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraPickerActivityTest
{
	@Test
	public void eachButtonOpensTheRecorderInItsCategoryAndBackSlidesThePickerAway()
	{
		CameraPickerActivity split = Robolectric.buildActivity(CameraPickerActivity.class).setup().get();
		split.findViewById(R.id.btn_split_category).performClick();
		Intent record = shadowOf(split).getNextStartedActivity();
		assertEquals(PaikuCameraActivity.class.getName(), record.getComponent().getClassName());
		// The split button sends category 16; the normal button sets no category extra at all.
		assertEquals(16, record.getIntExtra("paiku_record_key_camera_category", 0));
		assertTrue(split.isFinishing());

		CameraPickerActivity normal = Robolectric.buildActivity(CameraPickerActivity.class).setup().get();
		normal.findViewById(R.id.btn_normal_category).performClick();
		record = shadowOf(normal).getNextStartedActivity();
		assertEquals(PaikuCameraActivity.class.getName(), record.getComponent().getClassName());
		assertFalse(record.hasExtra("paiku_record_key_camera_category"));

		// back: the buttons slide out (200 ms), then the picker closes without opening anything
		CameraPickerActivity back = Robolectric.buildActivity(CameraPickerActivity.class).setup().get();
		// Idling 300 ms first lets any start-up animation end before back is pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		back.onBackPressed();
		// Right after back the picker is still open. Finishing waits for the 200 ms slide, which
		// the next 300 ms of idle time covers.
		assertFalse(back.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(back.isFinishing());
		assertNull(shadowOf(back).getNextStartedActivity());
	}
}
