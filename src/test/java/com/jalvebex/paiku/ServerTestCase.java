package com.jalvebex.paiku;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.usermanger.UserManager;
import com.jalvebex.stubserver.StubServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the tests that run the app against the replacement server (one per JVM). */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase
{
	protected static StubServer server;

	@Before
	public void pointAppAtServer() throws Exception
	{
		synchronized (ServerTestCase.class) {
			if (server == null) {
				server = new StubServer(0);
			}
		}
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		PaikuPreference.writeServerHost(server.host());
		// the session singleton outlives a test; start each from the (cleared) preferences
		UserManager.Instance().loadFromPreferences();
	}

	/** Runs the main looper until the condition holds (HTTP replies arrive from worker threads). */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 10 s");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
}
