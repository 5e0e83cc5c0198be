package com.jalvebex.paiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.usermanger.UserManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PaikuApplicationTest extends ServerTestCase
{
	private boolean followed;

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
		// a new user gets one new follower (Chen) and has the system messages unread
		String uid = "notify-" + System.nanoTime();
		PaikuActivityTest.signIn(1, uid);
		long newUser = UserManager.Instance().getMyUserId();
		PaikuActivityTest.signIn(1, "1000003");
		PaikuServerClient.Instance().addFriend(newUser, new HttpHandler() {
			public void onStart(HttpResponse r) {}
			public void onSuccess(HttpResponse r) { followed = true; }
			public void onError(HttpResponse r) {}
			public void onCancel(HttpResponse r) {}
			public void onRetry(HttpResponse r) {}
		});
		waitFor(() -> followed);
		PaikuActivityTest.signIn(1, uid);

		PaikuApplication app = (PaikuApplication) RuntimeEnvironment.getApplication();
		PaikuActivity activity = Robolectric.buildActivity(PaikuActivity.class).setup().get();
		waitFor(() -> sent("com.jalvebex.paiku.NewNotify") > 0);
		assertEquals(1, app.getNewsFanCount());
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
