/*
 * Tests NewsActivity, which hosts NewsPageFragment and its two tab pages, once signed out and once
 * signed in, and checks that replies arriving after the screen is destroyed are absorbed. The page
 * helper finds a tab by the class of the news page's child fragment, so it needs the fragments
 * attached, which setup() provides.
 */
package com.jalvebex.paiku.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.usermanger.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

public class NewsActivityTest extends ServerTestCase
{
	/** The view of a tab page (0 my news, 1 system news) of the screen's news page. */
	private static View page(NewsActivity activity, Class<?> type)
	{
		// The tabs are child fragments of the page in R.id.container, so the page's child fragment
		// manager is searched, not the activity's.
		NewsPageFragment news = (NewsPageFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
		for (Fragment f : news.getChildFragmentManager().getFragments()) {
			// The first fragment of the given class is returned; if there is none, the test fails
			// naming the class.
			if (type.isInstance(f)) {
				return f.getView();
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	@Test
	public void showsTheNewsPageOfTheSignedInUser() throws Exception
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class);
		// signed out: both tabs show "not logged in", and a tap on it opens the login screen
		NewsActivity signedOut = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
		View error = page(signedOut, MyNewsFragment.class).findViewById(R.id.iv_error);
		waitFor(() -> error.isShown());
		// The error view's tag holds the message, so it is compared with str_no_login instead of
		// reading text.
		assertEquals(signedOut.getString(R.string.str_no_login), error.getTag());
		error.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

		// Chen: Bob's and Alice's likes of his videos 5 and 3, and the two system messages
		signIn(1, "1000003");
		NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
		ListView mine = (ListView) page(activity, MyNewsFragment.class).findViewById(R.id.timeline_listView);
		ListView system = (ListView) page(activity, PaikuNewsFragment.class).findViewById(R.id.timeline_listView);
		// The personal list needs at least two rows, while the system list needs exactly two.
		waitFor(() -> mine.getAdapter().getCount() >= 2 && system.getAdapter().getCount() == 2);

		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	/** Chen leaves the screen before his news comes back: the late replies go nowhere. */
	@Test
	public void repliesAfterLeaving() throws Exception
	{
		signIn(1, "1000003");
		// Build through destroy runs inside synchronized (server), so any server code locking the
		// same object waits until the screen is gone.
		synchronized (server) {
			Robolectric.buildActivity(NewsActivity.class).setup().pause().stop().destroy();
		}
		// settle lets the held replies be handled; the test passes as long as nothing throws.
		settle();
	}
}
