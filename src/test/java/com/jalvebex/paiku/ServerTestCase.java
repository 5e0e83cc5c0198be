/*
 * Starts a StubServer on a free port before every test, writes its host into the app's
 * preferences, and resets the app's singletons by reflection so that no state leaks between tests.
 * The asynchronous steps all go through waitFor, which alternates main-looper time with real
 * sleeps because HTTP replies arrive from worker threads; settle and idle are its fixed-time and
 * no-time forms. The remaining static helpers find fragments by their own tags or ViewPager
 * switcher tags, read rows, badges and dots, and send synthetic touches.
 */
package com.jalvebex.paiku;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.UploadManager.PaikuUploadManager;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.db.PaikuDBManager;
import com.jalvebex.paiku.usermanger.UserManager;
import com.jalvebex.paiku.usermanger.UserManagerProvider;
import com.jalvebex.stubserver.StubServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the tests that run the app against the replacement server. Each test gets its own server
 * started from the seed, so what one test follows, likes, reads or edits is not seen by another, and
 * the app's singletons start afresh, as in a new process. The steps the tests share: sign in as the
 * app does, open the main screen and its pages, read and touch its lists.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase
{
	/** The replacement server of the running test. */
	protected static StubServer server;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the server take any free port. host() then gives the address the app must be
		// pointed at, so the host is written to the preferences before any app code runs.
		server = new StubServer(0);
		PaikuPreference.writeServerHost(server.host());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// the session singleton outlives a test; start each from the (cleared) preferences
		UserManager.Instance().loadFromPreferences();
		// The database singleton is read through reflection. Its helper is closed before the field
		// is cleared, so the old connection does not stay open when the next use creates a new
		// manager.
		PaikuDBManager db = ReflectionHelpers.getStaticField(PaikuDBManager.class, "instance");
		if (db != null) {
			db.mDBHelper.close();
			ReflectionHelpers.setStaticField(PaikuDBManager.class, "instance", null);
		}
		// Clearing sInstance makes the next use build a fresh upload manager.
		ReflectionHelpers.setStaticField(PaikuUploadManager.class, "sInstance", null);
	}

	@After
	public void closeServer()
	{
		server.close();
	}

	/** Restarts the server from the seed lines given in place of seed.txt. */
	public static void restartServer(List<String> seed) throws IOException
	{
		// The running server is closed before its replacement is built.
		server.close();
		File file = File.createTempFile("seed", ".txt");
		Files.write(file.toPath(), seed);
		// StubServer reads the seed path from this property while it is constructed. The finally
		// block clears the property and deletes the file even if construction throws, so later
		// servers go back to the default seed.
		System.setProperty("stubserver.seed", file.getPath());
		try {
			server = new StubServer(0);
		} finally {
			System.clearProperty("stubserver.seed");
			file.delete();
		}
		// The new server has a new port, so the host is written again.
		PaikuPreference.writeServerHost(server.host());
	}

	/** Signs in (or switches to) the SNS account as the app does, until its loginsuccess broadcast; returns the user id. */
	public static long signIn(int source, String snsUid) throws InterruptedException
	{
		// Counting first means the wait ends only on a new loginsuccess, even after earlier
		// sign-ins or when switching to another account.
		long before = broadcasts("com.jalvebex.paiku.loginsuccess");
		new UserManagerProvider(RuntimeEnvironment.getApplication()).loginBySns(source, "sns-token", snsUid);
		waitFor(() -> broadcasts("com.jalvebex.paiku.loginsuccess") > before);
		// Read once the broadcast shows that the UserManager singleton holds the new session.
		return UserManager.Instance().getMyUserId();
	}

	/** Alice (Sina 1000001) signs in on a finger-driven phone: lists select no row, so no header shows a selected state. */
	public static void alice() throws InterruptedException
	{
		// In touch mode, lists give no row a selected state.
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		signIn(1, "1000001");
	}

	/** Alice signs in on a server where Bob has 35 items in one category, tag and event; his newest, 35, has 12 comments and 7 likers. */
	public static void aliceWithManyItems() throws Exception
	{
		List<String> seed = new ArrayList<>(List.of("user|1|1|1000001|Alice|f|0|x|s|1|1|e57373",
				"user|2|2|2000002|Bob|m|0|y|t|1|1|64b5f6", "follow|1|2|100", "category|1|Skills|d|ffb74d",
				"tag|1|dribble", "event|1|Cup|d|ball|1|-1|9|4db6ac"));
		// One item line for each i from 1 to 35; the last, item 35, is the newest one the comments
		// and likes refer to.
		for (int i = 1; i <= 35; i++) {
			seed.add("item|" + i + "|2|Clip " + i + "|1|1|1|" + (40 - i) + "|" + i + "|90a4ae");
		}
		for (int i = 1; i <= 12; i++) {
			seed.add("comment|" + (100 + i) + "|2|35|" + (30 - i) + "|Comment " + i + "|");
		}
		// Runs for i = 3 to 9, seven passes, matching the seven likers. Each pass adds a user and
		// a like line.
		for (int i = 3; i <= 9; i++) {
			// String concatenation gives 1000003 to 1000009, apart from the two users above.
			seed.add("user|" + i + "|1|100000" + i + "|Fan " + i + "|m|0|z|u|1|1|81c784");
			seed.add("like|" + i + "|35|" + i);
		}
		restartServer(seed);
		alice();
	}

	/** How many broadcasts with the action the app has sent. */
	public static long broadcasts(String action)
	{
		// Robolectric keeps every broadcast the application has sent. Only the action is matched,
		// so callers compare a count against an earlier one or against zero.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> action.equals(i.getAction())).count();
	}

	/** Waits for a reply no screen shows. */
	public static class Done extends HttpHandler
	{
		/**
		 * waitFor reads this in a loop while the reply may be delivered on another thread;
		 * volatile makes the write visible to it.
		 */
		public volatile boolean done;
		@Override public void onSuccess(HttpResponse r) { done = true; }
		/**
		 * An error also ends the wait, so a failed request does not hold the test until the 10 s
		 * timeout.
		 */
		@Override public void onError(HttpResponse r) { done = true; }
		@Override public void onStart(HttpResponse r) { }
		@Override public void onCancel(HttpResponse r) { }
		@Override public void onRetry(HttpResponse r) { }
	}

	/** Runs the main looper until the condition holds (HTTP replies arrive from worker threads). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before any looper time passes, so a condition that already
		// holds returns at once.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			// Each pass advances the main looper's clock by 10 ms, running tasks posted or due in
			// that span, then sleeps 10 ms of real time so worker threads can deliver replies.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** Lets 1 s pass, ample for the replies of the requests just sent (for answers that change nothing to wait on). */
	public static void settle() throws InterruptedException
	{
		long end = System.currentTimeMillis() + 1000;
		// Waiting through waitFor keeps the looper running during the second instead of blocking
		// it.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** Runs what is due on the main looper. */
	public static void idle()
	{
		// Runs only tasks due now, without advancing the clock, so delayed posts stay pending.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The host's network: the active connection of the type given (a ConnectivityManager.TYPE_), null for none. */
	public static void network(Integer type)
	{
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A non-null type yields a NetworkInfo that reports connected for that type; null leaves
		// no active network.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The main screen. */
	public static PaikuActivity home()
	{
		return Robolectric.buildActivity(PaikuActivity.class).setup().get();
	}

	/** The main screen once the first unread-news poll has come back with news. */
	public static PaikuActivity openMain() throws Exception
	{
		PaikuActivity a = home();
		waitFor(() -> broadcasts("com.jalvebex.paiku.NewNotify") > 0);
		return a;
	}

	/** Opens the page of a drawer row, as a tap on the row does. */
	public static void openPage(PaikuActivity a, int drawerRow)
	{
		((ListView) a.findViewById(R.id.left_drawer)).performItemClick(null, drawerRow, drawerRow);
		// The click handler's fragment transaction is committed only when the looper runs.
		idle();
	}

	/** Opens a drawer page with tabs; returns its tab pages, once loaded, and the page itself last. */
	public static Fragment[] openTabs(PaikuActivity a, int drawerRow, String tag, int pagerId, int count) throws Exception
	{
		openPage(a, drawerRow);
		Fragment parent = a.getSupportFragmentManager().findFragmentByTag(tag);
		Fragment[] pages = new Fragment[count + 1];
		for (int i = 0; i < count; i++) {
			// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<index>", so the
			// tabs are found without the adapter. Each of the count pages must already have been
			// created by the pager, or the lookup returns null.
			pages[i] = parent.getChildFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + i);
			View waiting = pages[i].getView().findViewById(R.id.view_progressbar_waiting);
			// A page counts as loaded once its waiting progress bar is no longer visible.
			waitFor(() -> waiting.getVisibility() != View.VISIBLE);
		}
		// The array has count + 1 slots; the parent page takes the last one.
		pages[count] = parent;
		return pages;
	}

	/** The fragment of a Home tab (0 Timeline, 1 Discovery, 2 Master). */
	public static Fragment tab(PaikuActivity home, int position)
	{
		Fragment page = home.getSupportFragmentManager().findFragmentByTag("HomePageFragment");
		return page.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.home_page_pager + ":" + position);
	}

	/** The visibility of the news badge on a tab of a page with tabs. */
	public static int badge(Fragment tabPage, int tab)
	{
		return ((ViewGroup) tabPage.getView().findViewById(R.id.page_tabs)).getChildAt(tab)
				.findViewById(R.id.page_tab_badge).getVisibility();
	}

	/** The visibility of the news dot on a drawer row. */
	public static int drawerDot(PaikuActivity a, int row)
	{
		ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
		// row() asks the adapter for a fresh view, so the dot reflects the adapter's current data
		// even for a row off screen.
		return row(drawer, row).findViewById(R.id.drawer_item_notify_indicator).getVisibility();
	}

	/** The list of a tab page. */
	public static ListView list(Fragment page)
	{
		return (ListView) page.getView().findViewById(R.id.timeline_listView);
	}

	/** Waits until the list of a screen is shown and laid out. */
	public static ListView shown(View root, int listId) throws InterruptedException
	{
		ListView list = (ListView) root.findViewById(listId);
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
		return list;
	}

	/** The rows of a list without its header and footer. */
	public static int items(ListView list)
	{
		// getCount includes header and footer views. For example, 20 rows with one header and one
		// footer give 22 − 1 − 1 = 20.
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The view the list's adapter gives for the row at position, without scrolling the list. */
	public static View row(ListView list, int position)
	{
		// A null convertView makes the adapter build a new view that is not attached to the list,
		// so the list's own children are left unchanged.
		return list.getAdapter().getView(position, null, list);
	}

	/** Scrolls the list to the row at position and returns its view. */
	public static View scrollTo(ListView list, int position)
	{
		list.setSelection(position);
		idle();
		// After the layout run by idle, a row's child index is its position minus the first
		// visible position. For example, position 12 with row 10 first on screen is child 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The name on a row of a user list. */
	public static String name(ListView list, int position)
	{
		return text(row(list, position), R.id.user_list_item_tv_name);
	}

	public static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A press on a button (a DialogInterface.BUTTON_) of the dialog shown last. */
	public static void press(int button)
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Runs the button's handler and whatever it posts before returning.
		idle();
	}

	/** A finger down and up on the view. */
	public static void tap(View v)
	{
		long t = SystemClock.uptimeMillis();
		// Down and up at (1, 1) in the view's coordinates, 50 ms apart, with the looper run only
		// afterwards.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** A finger pulls the list of the pull-to-refresh layout down from the top. */
	public static void pull(View layout)
	{
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 10, 0));
		// Thirteen moves, at y = 30, 60, … 390, each stamped t + y ms, then the finger lifts at y
		// = 400, 450 ms after the down.
		for (int y = 30; y <= 400; y += 30) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 20, y, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, 20, 400, 0));
		idle();
	}
}
