/*
 * Checks UserInfoActivity, the profile page. For the own user, the stored info is refreshed from
 * the server and redrawn after an edit in UserEditActivity. For other users, only intent extras
 * are shown and there is no options menu. ageAndSign builds the expected birthday line from epoch
 * seconds and the sign's string.
 */
package com.jalvebex.paiku.usermanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.UserDetailActivity;
import com.jalvebex.paiku.UserDetailActivityTest;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UserInfoActivityTest extends ServerTestCase
{
	/** "N岁 Sign" for a birthday in epoch seconds, the year as seen in this time zone. */
	private static String ageAndSign(long seconds, String sign)
	{
		// The birth year is read in the system default zone, the same zone the activity is
		// expected to use.
		int born = Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).getYear();
		// The age is only the difference of the two years, so a birthday later in the current year
		// still counts the full year.
		return (Calendar.getInstance().get(Calendar.YEAR) - born) + "岁 " + sign;
	}

	/**
	 * Own profile after a restart (the stored user has no birthday or city): auth.getuserinfo
	 * fills them in; the menu opens the edit screen, whose commit redraws the profile.
	 */
	@Test
	public void ownProfileRefreshedAndRedrawn() throws Exception
	{
		signIn(1, "1000003");
		UserManager.Instance().loadFromPreferences();
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)).setup().get();
		// The name shows at once from the stored user; the location appears only after the
		// server's reply, hence the wait.
		assertEquals("Chen", text(a, R.id.user_info_tv_name));
		waitFor(() -> text(a, R.id.user_info_tv_location).equals("Guangzhou"));
		assertEquals(ageAndSign(725846400, a.getString(R.string.str_sign_capricorn)), text(a, R.id.user_info_tv_birthday));
		assertEquals("Free kicks", text(a, R.id.user_info_tv_signature));
		assertEquals("LV5", text(a, R.id.user_info_tv_level));

		shadowOf(a).clickMenuItem(R.id.action_edit);
		// The menu only records an intent; the test builds the edit screen itself from that
		// intent.
		Intent edit = shadowOf(a).getNextStartedActivity();
		assertEquals(UserEditActivity.class.getName(), edit.getComponent().getClassName());
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		UserEditActivity editor = Robolectric.buildActivity(UserEditActivity.class, edit).setup().get();
		// The test waits for any broadcast, which here is the editor's user-info refresh, so the
		// broadcast list is cleared just before.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() > 0);
		((EditText) editor.findViewById(R.id.user_edit_et_nickname)).setText("Chen W");
		shadowOf(editor).clickMenuItem(R.id.action_commit);
		// The profile activity is still alive and must redraw its name from the committed edit, so
		// both conditions are awaited together.
		waitFor(() -> editor.isFinishing() && text(a, R.id.user_info_tv_name).equals("Chen W"));
	}

	/** Another user's profile, from the head icon on their page: the extras only, no menu. */
	@Test
	public void otherUserFromTheirPage() throws Exception
	{
		signIn(1, "6600001");
		UserDetailActivity alice = UserDetailActivityTest.open(1);
		alice.findViewById(R.id.my_paiku_iv_headicon).performClick();
		// The profile is built from the exact intent the head-icon click started, so only the
		// extras that page sends are tested.
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class, shadowOf(alice).getNextStartedActivity())
				.setup().get();
		assertEquals("Alice", text(a, R.id.user_info_tv_name));
		assertEquals("Beijing", text(a, R.id.user_info_tv_location));
		assertEquals(ageAndSign(631152000, a.getString(R.string.str_sign_capricorn)), text(a, R.id.user_info_tv_birthday));
		assertEquals("LV3", text(a, R.id.user_info_tv_level));
		// Another user's profile creates no options menu, so the edit action is unavailable.
		assertNull(shadowOf(a).getOptionsMenu());
	}

	/** Another user's profile from extras without a gender: no gender icon. */
	@Test
	public void otherUserWithoutGender()
	{
		// Type 1 with only a nickname, so every other field takes the activity's defaults.
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class)
						.putExtra("com.jalvebex.paiku.userInfoType", 1).putExtra("com.jalvebex.paiku.userInfoNickname", "Fan"))
				.setup().get();
		assertEquals("Fan", text(a, R.id.user_info_tv_name));
		// With no gender extra, no drawable is set on the gender icon.
		assertNull(((ImageView) a.findViewById(R.id.user_info_iv_gender)).getDrawable());
	}
}
