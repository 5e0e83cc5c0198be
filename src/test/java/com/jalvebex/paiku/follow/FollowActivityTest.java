package com.jalvebex.paiku.follow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.UserDetailActivity;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.usermanger.LoginActivity;
import com.jalvebex.paiku.usermanger.UserManagerProvider;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FollowActivityTest extends ServerTestCase
{
	private static String name(ListView list, int row)
	{
		View v = list.getAdapter().getView(row, null, list);
		return ((TextView) v.findViewById(R.id.user_list_item_tv_name)).getText().toString();
	}

	/** A downward drag over the pull-to-refresh layout, as the user pulls the list. */
	private static void pull(View layout)
	{
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 10, 0));
		for (int y = 30; y <= 400; y += 30) {
			layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 20, y, 0));
		}
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 450, MotionEvent.ACTION_UP, 20, 400, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The signed-in user follows (true) or unfollows Alice, as the profile screen does. */
	private static void relation(boolean follow) throws InterruptedException
	{
		AtomicBoolean done = new AtomicBoolean();
		HttpHandler handler = new HttpHandler() {
			public void onSuccess(HttpResponse r) { done.set(true); }
			public void onError(HttpResponse r) {}
			public void onCancel(HttpResponse r) {}
			public void onStart(HttpResponse r) {}
			public void onRetry(HttpResponse r) {}
		};
		if (follow) {
			PaikuServerClient.Instance().addFriend(1, handler);
		} else {
			PaikuServerClient.Instance().delFriend(1, handler);
		}
		waitFor(done::get);
	}

	@Test
	public void showsAUsersFollowersFromTheExtrasAndPullingReloadsThem() throws Exception
	{
		// without a user id and signed out, the list asks for the signed-in user's: "not logged in"
		FollowActivity signedOut = Robolectric.buildActivity(FollowActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FollowActivity.class).putExtra("com.jalvebex.paiku.usertype", 1))
				.setup().get();
		View error = signedOut.findViewById(R.id.iv_error);
		waitFor(() -> error.isShown());
		assertEquals(signedOut.getString(R.string.str_no_login), error.getTag());
		error.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

		// signed in as Chen, the screen lists Alice's followers (Chen, then Bob: newest first)
		new UserManagerProvider(RuntimeEnvironment.getApplication()).loginBySns(1, "any-token", "1000003");
		waitFor(PaikuUtils::isLogin);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FollowActivity.class)
				.putExtra("com.jalvebex.paiku.userid", 1L).putExtra("com.jalvebex.paiku.username", "Alice")
				.putExtra("com.jalvebex.paiku.usertype", 2);
		FollowActivity activity = Robolectric.buildActivity(FollowActivity.class, intent).setup().get();
		assertEquals("Alice", activity.getTitle());
		ListView list = (ListView) activity.findViewById(R.id.timeline_listView);
		waitFor(() -> list.isShown() && list.getAdapter().getCount() == 2);
		assertEquals("Chen", name(list, 0));
		assertEquals("Bob", name(list, 1));

		// Chen unfollows Alice elsewhere; a pull on the list reloads it (then Chen follows her again,
		// for the other tests on the shared server)
		relation(false);
		pull(activity.findViewById(R.id.ptr_layout));
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Bob", name(list, 0));
		relation(true);

		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("com.jalvebex.paiku.userid"));
	}
}
