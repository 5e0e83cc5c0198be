/*
 * Drives the main screen's navigation drawer and options menu against the per-test StubServer that
 * ServerTestCase starts. Each test builds the activity with home() and switches pages through
 * openPage. It then checks fragments found by the tags in TAGS, the items a fresh RoboMenu
 * receives, the activities started, and the toasts and broadcasts recorded. Index i in TAGS is
 * also drawer row i, so page() and openPage() name the same page with one number.
 */
package com.jalvebex.paiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.ListView;

import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.camera.PaikuCameraActivity;
import com.jalvebex.paiku.friends.SearchPeopleActivity;
import com.jalvebex.paiku.mypaiku.MyPaikuFragment;
import com.jalvebex.paiku.usermanger.UserManagerProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

public class PaikuActivityTest extends ServerTestCase
{
	/**
	 * Fragment tags in drawer-row order. The six entries must match the six rows asserted on the
	 * drawer adapter, or page() would read the wrong tag or run past the array.
	 */
	private static final String[] TAGS = { "HomePageFragment", "ActionListFragment", "MyPaikuFragment",
			"FriendPageFragment", "NewsPageFragment", "SettingFragment" };

	private static Fragment page(PaikuActivity activity, int page)
	{
		// Returns null for a page that has not been opened yet, so callers check for null before
		// calling isVisible.
		return activity.getSupportFragmentManager().findFragmentByTag(TAGS[page]);
	}

	@Test
	public void drawerOpensEachOfTheSixPagesOnce() throws Exception
	{
		signIn(2, "2000002");
		PaikuActivity activity = home();
		String[] titles = activity.getResources().getStringArray(R.array.drawer_items);
		assertEquals(6, ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter().getCount());
		for (int i = 0; i < TAGS.length; i++) {
			openPage(activity, i);
			Fragment shown = page(activity, i);
			assertTrue(TAGS[i], shown.isVisible());
			assertEquals(titles[i], activity.getActionBar().getTitle());
			for (int j = 0; j < TAGS.length; j++) {
				// For the page just opened, and for pages never created, the condition is false.
				// It fails only when another page that was already added is still visible.
				assertFalse(TAGS[j], j != i && page(activity, j) != null && page(activity, j).isVisible());
			}
		}
		Fragment profile = page(activity, 2);
		openPage(activity, 2);
		// The reference comparison proves that opening row 2 again reuses the same fragment
		// instance and does not add a new one.
		assertTrue(profile == page(activity, 2) && profile.isVisible());
		// Counts the tagged fragments, skipping null and untagged entries. After each of the six
		// rows has been opened, exactly six means no page was added twice.
		assertEquals(6, activity.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f != null && f.getTag() != null).count());
	}

	@Test
	public void friendsPageAloneHasPeopleSearchAndCameraOpensRecorder() throws Exception
	{
		signIn(1, "1000001");
		PaikuActivity activity = home();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// The first menu is built on the default page, where the people-search item must be
		// absent.
		assertNull(menu.findItem(R.id.action_search_people));
		openPage(activity, 3);
		// A new menu is built so that the items checked come only from the Friends page's menu.
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_search_people));
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_people));
		// getNextStartedActivity removes the intent it returns, so the camera check below sees
		// only the camera launch.
		assertEquals(SearchPeopleActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_camera));
		assertEquals(PaikuCameraActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception
	{
		PaikuActivity activity = home();
		activity.onBackPressed();
		// The first press only shows the reminder toast. The second press comes with no looper
		// time passed, so it falls inside the window and finishes the activity.
		assertEquals(activity.getString(R.string.str_press_twice_quit), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void settingsPageWritesTheCellularUploadSettingAndRecreationShowsItAgain() throws Exception
	{
		// A controller is kept rather than just the activity, so that the same activity can be
		// recreated below.
		ActivityController<PaikuActivity> c = Robolectric.buildActivity(PaikuActivity.class).setup();
		// the home tabs' first loads come back before the recreation, as the user sees them
		openTabs(c.get(), 0, "HomePageFragment", R.id.home_page_pager, 3);
		openPage(c.get(), 5);
		// The setting starts false because each test begins from cleared preferences.
		assertFalse(PaikuPreference.readUploadAllowedViaCellular());
		((CheckBox) page(c.get(), 5).getView().findViewById(R.id.setting_cb_upload_via_cellular)).performClick();
		assertTrue(PaikuPreference.readUploadAllowedViaCellular());
		// recreate rebuilds the activity from its saved state. idle then runs the restored
		// fragment transactions before page 5 is looked up in the new instance.
		c.recreate();
		idle();
		assertTrue(page(c.get(), 5).isVisible());
		// The home page may be absent or restored but hidden; both pass.
		assertFalse(page(c.get(), 0) != null && page(c.get(), 0).isVisible());
	}

	@Test
	public void withoutNetworkTheFirstPageIsProfile() throws Exception
	{
		// No active connection at all while the activity starts.
		network(null);
		PaikuActivity activity = home();
		assertTrue(page(activity, 2) instanceof MyPaikuFragment && page(activity, 2).isVisible());
		// In this case the home page is never created, not just hidden.
		assertNull(page(activity, 0));
	}

	@Test
	public void signInResultIsToastedOnTheMainScreen() throws Exception
	{
		PaikuActivity activity = home();
		// the replacement refuses an SNS source it doesn't know
		new UserManagerProvider(activity).loginBySns(9, "sns-token", "1000001");
		// The failure reply comes back off the main thread, so the wait keeps running the looper
		// until the latest toast has the failure text.
		waitFor(() -> activity.getString(R.string.toast_login_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(broadcasts("com.jalvebex.paiku.loginfail") > 0);
		// signIn returns once loginsuccess is broadcast. The toast may be posted after that, hence
		// the second wait.
		signIn(1, "1000003");
		waitFor(() -> activity.getString(R.string.toast_login_success).equals(ShadowToast.getTextOfLatestToast()));
	}
}
