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
		PaikuPreference.writeLoginRequired(true);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.login_et_account)).setText("dora");
		activity.findViewById(R.id.login_btn_qq).performClick();
		waitFor(activity::isFinishing);

		assertFalse(PaikuPreference.readLoginRequired());
		assertTrue(PaikuPreference.readPaikuToken().length() > 0);
		assertEquals(UserManager.LOGIN_USER, PaikuPreference.readLoginModel());
		assertTrue(PaikuPreference.readUserInfo().userId > 0);
		assertEquals(UserManagerProvider.SnsSourceTencent, PaikuPreference.readLoginType());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.jalvebex.paiku.loginsuccess".equals(i.getAction())));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(PaikuActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void anotherUserSigningInEmptiesTheFavourites() throws Exception
	{
		UserManagerProvider provider = new UserManagerProvider(RuntimeEnvironment.getApplication());
		provider.loginBySns(1, "sns-token", "1000001");
		waitFor(() -> UserManager.Instance().getMyUserId() == 1);
		PaikuNode liked = new PaikuNode();
		liked.paikuId = 3;
		liked.paikuTakenUserId = 3;
		PaikuDBManager.getInstance().insertFavPaikuNode(liked);
		assertEquals(1, count(PaikuDBManager.getInstance().queryMyFavPaikuNodes()));

		provider.loginBySns(1, "sns-token", "1000001");
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() >= 2);
		assertEquals(1, count(PaikuDBManager.getInstance().queryMyFavPaikuNodes()));

		provider.loginBySns(2, "sns-token", "2000002");
		waitFor(() -> UserManager.Instance().getMyUserId() == 2);
		assertEquals(0, count(PaikuDBManager.getInstance().queryMyFavPaikuNodes()));
	}

	private static int count(Cursor c)
	{
		int n = c.getCount();
		c.close();
		return n;
	}
}
