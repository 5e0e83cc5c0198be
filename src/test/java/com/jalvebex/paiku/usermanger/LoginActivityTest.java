/*
 * Checks sign-in through LoginActivity and UserManagerProvider against the test server. It reads
 * back the token, login model, user info and login type stored in PaikuPreference, the
 * loginsuccess broadcast and the move to PaikuActivity. It also covers how a different user's
 * sign-in empties the stored favourites, and how replies that lack a token leave the stored token
 * in place.
 */
package com.jalvebex.paiku.usermanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.db.PaikuDBManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LoginActivityTest extends ServerTestCase
{
	@Test
	public void signInStoresTheSessionAndOpensTheMainScreen() throws Exception
	{
		// Login required is set first, so the assertion below shows that the sign-in itself
		// cleared it.
		PaikuPreference.writeLoginRequired(true);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.login_et_account)).setText("dora");
		// The QQ button leads to a login type of SnsSourceTencent, checked below.
		activity.findViewById(R.id.login_btn_qq).performClick();
		waitFor(activity::isFinishing);

		assertFalse(PaikuPreference.readLoginRequired());
		assertTrue(PaikuPreference.readPaikuToken().length() > 0);
		assertEquals(UserManager.LOGIN_USER, PaikuPreference.readLoginModel());
		assertTrue(PaikuPreference.readUserInfo().userId > 0);
		assertEquals(UserManagerProvider.SnsSourceTencent, PaikuPreference.readLoginType());
		assertTrue(broadcasts("com.jalvebex.paiku.loginsuccess") > 0);
		// The recorded next activity, not a running one, proves that the main screen was started.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PaikuActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void anotherUserSigningInEmptiesTheFavourites() throws Exception
	{
		// signIn returns 1 here and 2 below, matching its first argument each time.
		assertEquals(1, signIn(1, "1000001"));
		PaikuNode liked = new PaikuNode();
		liked.paikuId = 3;
		liked.paikuTakenUserId = 3;
		PaikuDBManager.getInstance().insertFavPaikuNode(liked);
		assertEquals(1, count(PaikuDBManager.getInstance().queryMyFavPaikuNodes()));

		// Signing in again as the same user keeps the favourite row; only a different user, below,
		// empties it.
		signIn(1, "1000001");
		assertEquals(1, count(PaikuDBManager.getInstance().queryMyFavPaikuNodes()));

		assertEquals(2, signIn(2, "2000002"));
		assertEquals(0, count(PaikuDBManager.getInstance().queryMyFavPaikuNodes()));
	}

	/** A sign-in and a bind reply that carry no token keep the stored one. */
	@Test
	public void repliesWithoutTokenKeepTheStoredOne() throws Exception
	{
		signIn(1, "1000001");
		String token = PaikuPreference.readPaikuToken();
		// Both replies succeed (rc 0) but carry no token element.
		server.setReply("auth.login", "<response rc=\"0\"/>");
		server.setReply("auth.bondweiboaccount", "<response rc=\"0\"/>");
		signIn(1, "1000001");
		new UserManagerProvider(RuntimeEnvironment.getApplication()).bondBySns(2, "sns-token", "2100001");
		// settle() lets the bind's asynchronous reply be handled before the token is read back.
		settle();
		assertEquals(token, PaikuPreference.readPaikuToken());
	}

	/**
	 * Reads the row count, then closes the cursor so repeated queries do not leave cursors open.
	 */
	private static int count(Cursor c)
	{
		int n = c.getCount();
		c.close();
		return n;
	}
}
