/*
 * Checks that the main screen's first news poll fills the application's counters, and that later
 * counter writes update the drawer dots and send ClearNotify. The test signs in as a second
 * account only to follow the new one, then switches back, so the poll reports exactly one new
 * follower.
 */
package com.jalvebex.paiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalvebex.paiku.Utils.PaikuServerClient;

import org.junit.Test;

public class PaikuApplicationTest extends ServerTestCase
{
	@Test
	public void mainScreenAsksForNewsAndTheCountersDriveTheBroadcasts() throws Exception
	{
		// a new user gets one new follower (Chen) and has the system messages unread
		long newUser = signIn(1, "6800001");
		signIn(1, "1000003");
		Done followed = new Done();
		PaikuServerClient.Instance().addFriend(newUser, followed);
		waitFor(() -> followed.done);
		// Switching back makes the new account the one the news poll runs for.
		signIn(1, "6800001");

		PaikuActivity activity = openMain();
		PaikuApplication app = (PaikuApplication) activity.getApplication();
		assertEquals(1, app.getNewsFanCount());
		assertTrue(app.getNewsSysMsgCount() > 0);
		assertEquals(View.VISIBLE, drawerDot(activity, 3));
		assertEquals(View.VISIBLE, drawerDot(activity, 4));
		assertEquals(0, broadcasts("com.jalvebex.paiku.ClearNotify"));

		app.setNewsFanCount(0);
		assertEquals(1, broadcasts("com.jalvebex.paiku.ClearNotify"));
		// Writing zero a second time sends no further ClearNotify, so the broadcast follows a
		// change of the count and not every call.
		app.setNewsFanCount(0);
		assertEquals(1, broadcasts("com.jalvebex.paiku.ClearNotify"));
		app.setNewsRecommendCount(0);
		// With the fan and recommend counts both at zero, row 3's dot hides, while row 4 keeps its
		// own dot.
		assertEquals(View.INVISIBLE, drawerDot(activity, 3));
		assertEquals(View.VISIBLE, drawerDot(activity, 4));
	}
}
