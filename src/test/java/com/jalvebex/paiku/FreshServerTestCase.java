package com.jalvebex.paiku;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.usermanger.UserManager;
import com.jalvebex.paiku.usermanger.UserManagerProvider;
import com.jalvebex.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the people and messages tests: each test runs against its own replacement server started
 * from the seed, so what one test follows, likes, reads or edits is not seen by another.
 */
public abstract class FreshServerTestCase extends ServerTestCase
{
	protected StubServer own;

	@Before
	public void startOwnServer() throws Exception
	{
		own = new StubServer(0);
		PaikuPreference.writeServerHost(own.host());
	}

	@After
	public void closeOwnServer()
	{
		own.close();
	}

	/** Waits for a reply no screen shows. */
	public static class Done extends HttpHandler
	{
		public volatile boolean done;
		@Override public void onSuccess(HttpResponse r) { done = true; }
		@Override public void onError(HttpResponse r) { done = true; }
		@Override public void onStart(HttpResponse r) { }
		@Override public void onCancel(HttpResponse r) { }
		@Override public void onRetry(HttpResponse r) { }
	}

	/** Signs in (or switches to) the SNS account as the app does; returns the user id. */
	public static long signIn(int source, String snsUid) throws Exception
	{
		UserManager.Instance().setToken(null);
		new UserManagerProvider(RuntimeEnvironment.getApplication()).loginBySns(source, "t", snsUid);
		waitFor(() -> UserManager.Instance().getToken() != null);
		return UserManager.Instance().getMyUserId();
	}

	/** The main screen once the first unread-news poll has come back with news. */
	public static PaikuActivity openMain() throws Exception
	{
		PaikuActivity a = Robolectric.buildActivity(PaikuActivity.class).setup().get();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.jalvebex.paiku.NewNotify".equals(i.getAction())));
		return a;
	}

	/** Opens a drawer page with tabs; returns its tab pages, once loaded, and the page itself last. */
	public static Fragment[] openTabs(PaikuActivity a, int drawerRow, String tag, int pagerId, int count) throws Exception
	{
		((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, drawerRow, drawerRow);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment parent = a.getSupportFragmentManager().findFragmentByTag(tag);
		Fragment[] pages = new Fragment[count + 1];
		for (int i = 0; i < count; i++) {
			pages[i] = parent.getChildFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + i);
			View waiting = pages[i].getView().findViewById(R.id.view_progressbar_waiting);
			waitFor(() -> waiting.getVisibility() != View.VISIBLE);
		}
		pages[count] = parent;
		return pages;
	}

	public static int badge(Fragment tabPage, int tab)
	{
		return ((ViewGroup) tabPage.getView().findViewById(R.id.page_tabs)).getChildAt(tab)
				.findViewById(R.id.page_tab_badge).getVisibility();
	}

	public static int drawerDot(PaikuActivity a, int row)
	{
		ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
		return drawer.getAdapter().getView(row, null, drawer).findViewById(R.id.drawer_item_notify_indicator).getVisibility();
	}

	public static View row(ListView l, int position)
	{
		return l.getAdapter().getView(position, null, l);
	}

	public static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(android.app.Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
