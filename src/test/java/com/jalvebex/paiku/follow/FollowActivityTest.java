/*
 * Walks the follower list screen through its signed-out error, a listing for a user named by
 * extras, a pull-to-refresh after the server changes, and a tap that opens a profile. Server calls
 * finish asynchronously, so every check after a load waits on the error view or the adapter count.
 */
package com.jalvebex.paiku.follow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.UserDetailActivity;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.usermanger.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class FollowActivityTest extends ServerTestCase
{
	@Test
	public void showsAUsersFollowersFromTheExtrasAndPullingReloadsThem() throws Exception
	{
		// without a user id and signed out, the list asks for the signed-in user's: "not logged in"
		FollowActivity signedOut = Robolectric.buildActivity(FollowActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FollowActivity.class).putExtra("com.jalvebex.paiku.usertype", 1))
				.setup().get();
		View error = signedOut.findViewById(R.id.iv_error);
		waitFor(() -> error.isShown());
		// The error view carries its message in its tag; clicking it opens the login screen.
		assertEquals(signedOut.getString(R.string.str_no_login), error.getTag());
		error.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

		// signed in as Chen, the screen lists Alice's followers (Chen, then Bob: newest first)
		signIn(1, "1000003");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FollowActivity.class)
				.putExtra("com.jalvebex.paiku.userid", 1L).putExtra("com.jalvebex.paiku.username", "Alice")
				.putExtra("com.jalvebex.paiku.usertype", 2);
		FollowActivity activity = Robolectric.buildActivity(FollowActivity.class, intent).setup().get();
		assertEquals("Alice", activity.getTitle());
		ListView list = (ListView) activity.findViewById(R.id.timeline_listView);
		waitFor(() -> list.isShown() && list.getAdapter().getCount() == 2);
		assertEquals("Chen", name(list, 0));
		assertEquals("Bob", name(list, 1));

		// Chen unfollows Alice elsewhere (as her profile screen does); a pull on the list reloads it
		Done unfollowed = new Done();
		PaikuServerClient.Instance().delFriend(1, unfollowed);
		waitFor(() -> unfollowed.done);
		pull(activity.findViewById(R.id.ptr_layout));
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Bob", name(list, 0));

		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), next.getComponent().getClassName());
		// The profile is given the user id as a string, "2", while this screen itself takes a
		// long.
		assertEquals("2", next.getStringExtra("com.jalvebex.paiku.userid"));
	}
}
