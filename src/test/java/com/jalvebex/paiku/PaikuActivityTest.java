package com.jalvebex.paiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.jalvebex.paiku.usermanger.UserManagerProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PaikuActivityTest extends ServerTestCase
{
	private static final String[] TAGS = { "HomePageFragment", "ActionListFragment", "MyPaikuFragment",
			"FriendPageFragment", "NewsPageFragment", "SettingFragment" };

	@Test
	public void drawerOpensEachOfTheSixPages() throws Exception
	{
		new UserManagerProvider(RuntimeEnvironment.getApplication()).loginBySns(2, "token-b", "2000002");
		waitFor(() -> com.jalvebex.paiku.usermanger.UserManager.Instance().getMyUserId() != 0);
		PaikuActivity activity = Robolectric.buildActivity(PaikuActivity.class).setup().get();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		String[] titles = activity.getResources().getStringArray(R.array.drawer_items);
		assertEquals(6, drawer.getAdapter().getCount());
		for (int i = 0; i < TAGS.length; i++) {
			drawer.performItemClick(null, i, i);
			shadowOf(Looper.getMainLooper()).idle();
			Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(TAGS[i]);
			assertNotNull(TAGS[i], shown);
			assertTrue(TAGS[i], shown.isVisible());
			assertEquals(titles[i], activity.getActionBar().getTitle());
			for (String other : TAGS) {
				Fragment f = activity.getSupportFragmentManager().findFragmentByTag(other);
				assertFalse(other, f != shown && f != null && f.isVisible());
			}
		}
	}
}
