/*
 * Runs PaikuSettingsActivity on its own under RobolectricTestRunner, without the server base
 * class. It checks that recreating the activity from saved state leaves exactly one fragment and
 * that Up finishes it.
 */
package com.jalvebex.paiku.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PaikuSettingsActivityTest
{
	@Test
	public void theRecreatedScreenKeepsOnePageAndUpClosesIt()
	{
		ActivityController<PaikuSettingsActivity> c = Robolectric.buildActivity(PaikuSettingsActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PaikuSettingsActivity.class)).setup();

		// recreated from saved state: the restored page is not joined by a second one
		c.recreate();
		// Idling the main looper runs the fragment work posted during recreate before the
		// fragments are counted.
		shadowOf(Looper.getMainLooper()).idle();
		// Null entries are filtered out before counting; a second page added on restore would make
		// the count 2.
		assertEquals(1, c.get().getSupportFragmentManager().getFragments().stream().filter(f -> f != null).count());

		// Checked first so that the later true comes from the Up item.
		assertFalse(c.get().isFinishing());
		c.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(c.get().isFinishing());
	}
}
