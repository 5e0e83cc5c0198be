/*
 * Both launches share one routine. It resolves the launcher activity from the manifest, lets the
 * launch screen's routing delay pass on the main looper, and builds whichever activity the launch
 * screen started. It then draws that activity's decor view into a PNG. The first launch has no
 * stored sign-in, so it lands on the login screen; the sign-in performed there stays in the
 * preferences, so the second launch lands on the main screen.
 */
package com.jalvebex.paiku;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.stubserver.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the replacement server, points the app at it and launches
 * the app from its launcher activity, as a person starting it would: with no stored sign-in the
 * launch screen routes to the login screen, where it signs in (-Daccount, Sina); started again, it
 * routes to the main screen. Each screen shown is written to target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		// -Dport fixes the server's port; without it, 0 takes any free port.
		StubServer server = new StubServer(Integer.getInteger("port", 0));
		System.out.println("replacement server on http://" + server.host());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		PaikuPreference.writeServerHost(server.host());

		Activity login = launch("start-1-login.png");
		((EditText) login.findViewById(R.id.login_et_account)).setText(System.getProperty("account", "visitor"));
		login.findViewById(R.id.login_btn_sina).performClick();
		// Three seconds for the sign-in reply to arrive and be stored before the app is launched
		// again.
		run(3000);
		launch("start-2-main.png");
		server.close();
	}

	/** Starts the launcher activity, follows where it routes after its 2 s and draws that screen. */
	private static Activity launch(String png) throws Exception
	{
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		String launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(main, 0).get(0).activityInfo.name;
		Activity launch = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class),
				main.setClassName(RuntimeEnvironment.getApplication(), launcher)).setup().get();
		// 2.5 s covers the launch screen's 2 s delay with room to spare, so its routing intent has
		// been started.
		run(2500);
		Intent next = shadowOf(launch).getNextStartedActivity();
		Activity shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().visible().get();
		run(3000);
		View root = shown.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target", png);
		// Creates the target directory when it does not exist yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(shown.getClass().getSimpleName() + " shown: " + file.getAbsolutePath());
		return shown;
	}

	/** Lets time pass on the main looper while replies arrive from the server. */
	private static void run(long millis) throws InterruptedException
	{
		// Steps of 50 ms, so a millis value that is not a multiple of 50 is rounded up. For
		// example, 2500 runs 50 steps.
		for (long t = 0; t < millis; t += 50) {
			// Each step advances looper time by 50 ms and then sleeps 50 ms, so that delayed tasks
			// and replies from the server both make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}
}
