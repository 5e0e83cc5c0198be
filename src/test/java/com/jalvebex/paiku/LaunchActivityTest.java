/*
 * Checks where LaunchActivity leads when started through the launcher intent. It should start the
 * main screen for a signed-in user, the login screen when there is no token or login is required,
 * and nothing when destroyed before its delay ends. Each launch sleeps 2500 ms before reading the
 * next started activity.
 */
package com.jalvebex.paiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.usermanger.LoginActivity;
import com.jalvebex.paiku.usermanger.UserManager;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LaunchActivityTest extends ServerTestCase
{
	private Intent launcherIntent()
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Exactly one launcher activity must be declared, and it must be LaunchActivity; the
		// intent is then pinned to that class.
		assertEquals(1, found.size());
		assertEquals(LaunchActivity.class.getName(), found.get(0).activityInfo.name);
		return main.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);
	}

	private Intent launchAndWait(long millis) throws InterruptedException
	{
		ActivityController<LaunchActivity> c = Robolectric.buildActivity(LaunchActivity.class, launcherIntent()).setup();
		// The wait gives the delayed start time to happen; the next started activity is null when
		// none was started.
		Thread.sleep(millis);
		return shadowOf(c.get()).getNextStartedActivity();
	}

	@Test
	public void withSignedInUserOpensMainScreen() throws Exception
	{
		signIn(1, "1000001");
		Intent next = launchAndWait(2500);
		assertEquals(PaikuActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void withoutTokenOrWithLoginRequiredOpensLoginAndLeavingEarlyOpensNothing() throws Exception
	{
		assertEquals(LoginActivity.class.getName(), launchAndWait(2500).getComponent().getClassName());
		// A stored token alone is not enough while the login-required flag is set.
		PaikuPreference.writeLoginRequired(true);
		UserManager.Instance().setToken("stored");
		assertEquals(LoginActivity.class.getName(), launchAndWait(2500).getComponent().getClassName());

		ActivityController<LaunchActivity> c = Robolectric.buildActivity(LaunchActivity.class, launcherIntent()).setup();
		// Destroyed before the delay ends, the activity must start nothing.
		c.pause().stop().destroy();
		Thread.sleep(2500);
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}
}
