package com.jalvebex.paiku;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.usermanger.UserManagerProvider;
import com.jalvebex.stubserver.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

/** Steps the watching tests share: sign in as the app does, open the main screen, read and touch its lists. */
public final class SignedIn
{
	private static StubServer own;

	private SignedIn()
	{
	}

	/** The replacement server of the running test. */
	public static StubServer server()
	{
		return own;
	}

	/** Alice (Sina 1000001) signs in through the app's own provider, on a fresh server with seed.txt. */
	public static void alice() throws Exception
	{
		signIn(null);
	}

	/** Alice signs in on a fresh server where Bob has 35 items in one category, tag and event; his newest, 35, has 12 comments and 7 likers. */
	public static void aliceWithManyItems() throws Exception
	{
		List<String> seed = new ArrayList<>(List.of("user|1|1|1000001|Alice|f|0|x|s|1|1|e57373",
				"user|2|2|2000002|Bob|m|0|y|t|1|1|64b5f6", "follow|1|2|100", "category|1|Skills|d|ffb74d",
				"tag|1|dribble", "event|1|Cup|d|ball|1|-1|9|4db6ac"));
		for (int i = 1; i <= 35; i++) {
			seed.add("item|" + i + "|2|Clip " + i + "|1|1|1|" + (40 - i) + "|" + i + "|90a4ae");
		}
		for (int i = 1; i <= 12; i++) {
			seed.add("comment|" + (100 + i) + "|2|35|" + (30 - i) + "|Comment " + i + "|");
		}
		for (int i = 3; i <= 9; i++) {
			seed.add("user|" + i + "|1|100000" + i + "|Fan " + i + "|m|0|z|u|1|1|81c784");
			seed.add("like|" + i + "|35|" + i);
		}
		signIn(seed);
	}

	/** Each test gets its own server, so what one test likes or posts is not seen by another. */
	private static void signIn(List<String> seed) throws Exception
	{
		if (own != null) {
			own.close();
		}
		if (seed != null) {
			File file = File.createTempFile("seed", ".txt");
			Files.write(file.toPath(), seed);
			System.setProperty("stubserver.seed", file.getPath());
		}
		try {
			own = new StubServer(0);
		} finally {
			System.clearProperty("stubserver.seed");
		}
		PaikuPreference.writeServerHost(own.host());
		// a finger-driven phone: lists select no row, so no header shows a selected state
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		new UserManagerProvider(RuntimeEnvironment.getApplication()).loginBySns(1, "any-token", "1000001");
		ServerTestCase.waitFor(() -> PaikuUtils.isLogin());
	}

	public static PaikuActivity home()
	{
		return Robolectric.buildActivity(PaikuActivity.class).setup().get();
	}

	/** The fragment of a Home tab (0 Timeline, 1 Discovery, 2 Master). */
	public static Fragment tab(PaikuActivity home, int position)
	{
		Fragment page = home.getSupportFragmentManager().findFragmentByTag("HomePageFragment");
		return page.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.home_page_pager + ":" + position);
	}

	/** Waits until the list of a screen is shown and laid out. */
	public static ListView shown(View root, int listId) throws InterruptedException
	{
		ListView list = (ListView) root.findViewById(listId);
		ServerTestCase.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
		return list;
	}

	/** The rows of a list without its header and footer. */
	public static int items(ListView list)
	{
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** Scrolls the list to the row at position and returns its view. */
	public static View row(ListView list, int position)
	{
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Lets the replies of the requests just sent arrive (for answers that change nothing to wait on). */
	public static void settle() throws InterruptedException
	{
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** A finger down and up on the view. */
	public static void tap(View v)
	{
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
