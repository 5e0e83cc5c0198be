package com.jalvebex.paiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PaikuApplicationTest extends ServerTestCase
{
	private static long sent(String action)
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> action.equals(i.getAction())).count();
	}

	private static int dot(PaikuActivity activity, int row)
	{
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		return drawer.getAdapter().getView(row, null, drawer).findViewById(R.id.drawer_item_notify_indicator).getVisibility();
	}

	@Test
	public void mainScreenAsksForNewsAndTheCountersDriveTheBroadcasts() throws Exception
	{
		// Alice has two new followers in the seed, and unread system messages
		PaikuActivityTest.signIn(1, "1000001");
		PaikuApplication app = (PaikuApplication) RuntimeEnvironment.getApplication();
		PaikuActivity activity = Robolectric.buildActivity(PaikuActivity.class).setup().get();
		waitFor(() -> sent("com.jalvebex.paiku.NewNotify") > 0);
		assertEquals(2, app.getNewsFanCount());
		assertTrue(app.getNewsSysMsgCount() > 0);
		assertEquals(View.VISIBLE, dot(activity, 3));
		assertEquals(View.VISIBLE, dot(activity, 4));
		assertEquals(0, sent("com.jalvebex.paiku.ClearNotify"));

		app.setNewsFanCount(0);
		assertEquals(1, sent("com.jalvebex.paiku.ClearNotify"));
		app.setNewsFanCount(0);
		assertEquals(1, sent("com.jalvebex.paiku.ClearNotify"));
		app.setNewsRecommendCount(0);
		assertEquals(View.INVISIBLE, dot(activity, 3));
		assertEquals(View.VISIBLE, dot(activity, 4));
	}
}
