/*
 * Checks the energy summary screen's five counters, which count up from 0 to values passed as
 * Intent extras once the open animation ends. Also checks that the bar view redraws when its
 * values change. The count-up runs on a timer thread while the views update on the main looper, so
 * runUntil alternates idling the looper in 20 ms steps with short real sleeps. The test reads the
 * activity's timer and tickCount fields directly to know when the count-up has stopped.
 */
package com.jalvebex.paiku.diagram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Views.EnergyLineView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EnergyDiagramTest
{
	/**
	 * Counter ids in the order the extras are asserted: total energy, praised, comments, views,
	 * viewers.
	 */
	private static final int[] COUNTS = { R.id.energy_diagram_total_energy_value, R.id.energy_diagram_praised_count,
			R.id.energy_diagram_total_comment_count, R.id.energy_diagram_view_count, R.id.energy_diagram_view_users_count };

	private static String[] shown(EnergyDiagram a)
	{
		String[] s = new String[COUNTS.length];
		for (int i = 0; i < COUNTS.length; i++) {
			s[i] = ((TextView) a.findViewById(COUNTS[i])).getText().toString();
		}
		return s;
	}

	/** Lets the open animation, then the 50 ms count-up timer (a worker thread) run. */
	private static void runUntil(BooleanSupplier done) throws InterruptedException
	{
		// Gives up after 10 s; the caller's assertions then fail instead of the test hanging.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			// idleFor advances the main looper's clock and runs due animation frames and posted
			// updates, and the sleep gives the timer thread time to post its next tick.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
	}

	@Test
	public void countsUpToTheExtrasAndWithoutExtrasStaysAtZero() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnergyDiagram.class)
				.putExtra("com.jalvebex.paiku.totalEnergy", 1234L).putExtra("com.jalvebex.paiku.praisedCount", 37)
				.putExtra("com.jalvebex.paiku.totalCommentValue", 5).putExtra("com.jalvebex.paiku.viewCount", 120)
				.putExtra("com.jalvebex.paiku.viewUser", 8);
		// Created but not yet shown: the open animation, and so the count-up, can't have ended.
		ActivityController<EnergyDiagram> controller = Robolectric.buildActivity(EnergyDiagram.class, intent).create();
		EnergyDiagram a = controller.get();
		assertEquals("[0, 0, 0, 0, 0]", java.util.Arrays.toString(shown(a)));
		List<String> praised = new ArrayList<String>();
		((TextView) a.findViewById(R.id.energy_diagram_praised_count)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { praised.add(s.toString()); }
		});
		// Finishing the lifecycle shows the screen, which starts the open animation and, after it,
		// the count-up.
		controller.start().postCreate(null).resume().visible();
		runUntil(() -> "1234".equals(shown(a)[0]));
		assertEquals("[1234, 37, 5, 120, 8]", java.util.Arrays.toString(shown(a)));
		// 37 counts up 4 per 50 ms tick (base 10): 4, 8, ... 36, 37
		assertTrue(praised.toString(), praised.contains("4") && praised.contains("20") && praised.get(praised.size() - 1).equals("37"));

		// Back finishes the screen only after its close animation, hence the wait.
		a.onBackPressed();
		runUntil(a::isFinishing);
		assertTrue(a.isFinishing());

		// started without extras: every count stays 0 after the count-up
		EnergyDiagram empty = Robolectric.buildActivity(EnergyDiagram.class).setup().get();
		// A null timer after more than ten ticks means the count-up ran and stopped, so zeros read
		// now are final.
		runUntil(() -> empty.timer == null && empty.tickCount > 10);
		assertEquals("[0, 0, 0, 0, 0]", java.util.Arrays.toString(shown(empty)));
		assertFalse(empty.isFinishing());
	}

	/** A new segment or max redraws the bar. */
	@Test
	public void theEnergyBarRedrawsWhenItsValuesChange()
	{
		EnergyLineView bar = new EnergyLineView(RuntimeEnvironment.getApplication());
		// Cleared first so the check sees only the invalidation caused by the setter.
		shadowOf(bar).clearWasInvalidated();
		bar.setSegment(3);
		assertTrue(shadowOf(bar).wasInvalidated());
		shadowOf(bar).clearWasInvalidated();
		bar.setMax(4);
		assertTrue(shadowOf(bar).wasInvalidated());
	}
}
