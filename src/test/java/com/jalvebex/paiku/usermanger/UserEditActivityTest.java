/*
 * Exercises UserEditActivity and the PaikuListDialog it uses: field edits, the birthday picker and
 * the star sign derived from it, head icon capture and crop, commit validation, and sending only
 * changed fields. Helpers open the screen and wait for its user-info refresh broadcast, type into
 * fields, pick list-dialog rows and build fake camera results. Tests read the saved state back
 * through UserManager.Instance().getMyInfo().
 */
package com.jalvebex.paiku.usermanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Views.PaikuListDialog;
import com.jalvebex.paiku.content.UserInfoNode;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class UserEditActivityTest extends ServerTestCase
{
	/** Opens the edit screen as the profile does and waits for its auth.getuserinfo. */
	private static UserEditActivity open() throws Exception
	{
		// Broadcasts are cleared first, so the wait below sees only this screen's updateuserinfo
		// broadcast and not one left over from sign-in or an earlier open.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		UserEditActivity a = Robolectric.buildActivity(UserEditActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UserEditActivity.class)).setup().get();
		waitFor(() -> broadcasts("com.jalvebex.paiku.updateuserinfo") > 0);
		return a;
	}

	private static void type(Activity a, int id, String text)
	{
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String commitAndToast(Activity a)
	{
		// Resetting first means an older toast cannot pass for this commit's toast.
		ShadowToast.reset();
		shadowOf(a).clickMenuItem(R.id.action_commit);
		return ShadowToast.getTextOfLatestToast();
	}

	private static Intent pick(Activity a, int position)
	{
		// The list dialog is the latest one, shown by the click that came just before. The row
		// position decides the action; position 0 starts the camera, as the caller asserts.
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_context_menu);
		items.performItemClick(null, position, items.getAdapter().getItemId(position));
		// Returns the intent the row started for a result, so the caller can feed a result back to
		// the activity.
		return shadowOf(a).getNextStartedActivityForResult().intent;
	}

	private static Intent photo(int size)
	{
		// Camera and crop results both carry the image as a "data" Bitmap extra. The size sets
		// both width and height.
		return new Intent().putExtra("data", Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
	}

	/** A new user (no signature, no birthday) edits everything and commits. */
	@Test
	public void editFieldsBirthdayAndHeadIconThenCommit() throws Exception
	{
		signIn(2, "2900001");
		UserEditActivity a = open();
		type(a, R.id.user_edit_et_nickname, "Dora");
		type(a, R.id.user_edit_et_signature, "Left back");
		a.findViewById(R.id.user_edit_tv_f).performClick();

		a.findViewById(R.id.user_edit_tv_birthday).performClick();
		idle();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so month 5 is June: the field shows 1995-06-15 and the
		// sign is Gemini.
		picker.updateDate(1995, 5, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("1995-06-15", text(a, R.id.user_edit_tv_birthday));
		assertEquals(a.getString(R.string.str_sign_gemini), text(a, R.id.user_edit_tv_sign));
		// a date in January, picked over the one in June
		a.findViewById(R.id.user_edit_tv_birthday).performClick();
		idle();
		picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Month 0 is January, so 10 January gives Capricorn. This later pick replaces the June
		// date and is the birthday that gets committed.
		picker.updateDate(1995, 0, 10);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(a.getString(R.string.str_sign_capricorn), text(a, R.id.user_edit_tv_sign));

		a.findViewById(R.id.user_edit_rl_top).performClick();
		Intent camera = pick(a, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// A 320-pixel camera result makes the activity start a crop request for a 128-pixel output
		// instead of using the photo directly.
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, photo(320));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(128, crop.getIntExtra("outputX", 0));
		// The cropped 128-pixel image becomes the head icon that the commit uploads, hence the
		// /files/head_ URL asserted below.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, photo(128));

		// Cleared again, so the broadcast asserted below comes from the commit and not from the
		// screen's opening refresh.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		shadowOf(a).clickMenuItem(R.id.action_commit);
		waitFor(a::isFinishing);
		assertTrue(broadcasts("com.jalvebex.paiku.updateuserinfo") > 0);
		UserInfoNode me = UserManager.Instance().getMyInfo();
		assertEquals("Dora", me.userNickName);
		assertEquals("Left back", me.userSignature);
		assertEquals("f", me.userGender);
		// The stored birthday is compared in the form PaikuUtils.unFormatTime gives for the picked
		// date string.
		assertEquals(PaikuUtils.unFormatTime("1995-01-10"), me.userBirthday);
		assertTrue(me.userHeadIconUrl, me.userHeadIconUrl.contains("/files/head_"));
	}

	/** The birthday picker open while the screen is rebuilt, as on a rotation, shows again. */
	@Test
	public void birthdayPickerOverRecreation() throws Exception
	{
		// Built with no sign-in and no intent; only the picker's survival is under test.
		ActivityController<UserEditActivity> c = Robolectric.buildActivity(UserEditActivity.class).setup();
		c.get().findViewById(R.id.user_edit_tv_birthday).performClick();
		idle();
		// recreate() destroys and rebuilds the activity, so the picker has to be shown again by
		// the new instance.
		c.recreate();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Restored in a new process (no user info in memory), an unreadable auth.getuserinfo reply: a failure, and a commit keeps the screen. */
	@Test
	public void unreadableInfoReplyThenCommit() throws Exception
	{
		// Clearing the singleton's static field leaves no user info in memory, as after a new
		// process.
		ReflectionHelpers.setStaticField(UserManager.class, "mInstance", null);
		server.setReply("auth.getuserinfo", "not xml");
		ShadowToast.reset();
		UserEditActivity a = Robolectric.buildActivity(UserEditActivity.class).setup().get();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(a.getString(R.string.toast_network_error), ShadowToast.getTextOfLatestToast());
		type(a, R.id.user_edit_et_nickname, "Dora");
		// The commit is refused because no user info was loaded, and the screen stays open.
		assertEquals(a.getString(R.string.toast_get_user_info_fail), commitAndToast(a));
		assertFalse(a.isFinishing());
	}

	@Test
	public void nicknameOneToThirtyCharactersSignatureUpToSeventy() throws Exception
	{
		signIn(2, "2900002");
		UserEditActivity a = open();
		String nickError = a.getString(R.string.toast_nickname_format_error);
		// An empty nickname, one of only spaces and one of 31 characters are all rejected, each
		// with the same toast.
		type(a, R.id.user_edit_et_nickname, "");
		assertEquals(nickError, commitAndToast(a));
		type(a, R.id.user_edit_et_nickname, "   ");
		assertEquals(nickError, commitAndToast(a));
		type(a, R.id.user_edit_et_nickname, "n".repeat(31));
		assertEquals(nickError, commitAndToast(a));

		// The nickname is made valid before the signature is tested, so the signature error, not
		// the nickname one, is the toast that shows.
		type(a, R.id.user_edit_et_nickname, "n".repeat(30));
		type(a, R.id.user_edit_et_signature, "s".repeat(71));
		assertEquals(a.getString(R.string.toast_signature_format_error), commitAndToast(a));
		assertFalse(a.isFinishing());

		type(a, R.id.user_edit_et_signature, "s".repeat(70));
		shadowOf(a).clickMenuItem(R.id.action_commit);
		waitFor(a::isFinishing);
		assertEquals("n".repeat(30), UserManager.Instance().getMyInfo().userNickName);
		assertEquals("s".repeat(70), UserManager.Instance().getMyInfo().userSignature);
	}

	/**
	 * No change closes at once. With the screen open twice, the signature saved on one stays when
	 * the other then changes only the nickname.
	 */
	@Test
	public void onlyChangedFieldsAreSent() throws Exception
	{
		alice();
		UserEditActivity unchanged = open();
		// With no field changed, the commit finishes at once, without waiting for a reply.
		shadowOf(unchanged).clickMenuItem(R.id.action_commit);
		assertTrue(unchanged.isFinishing());

		// Both screens are opened before either commits, so both start from the same info. If the
		// first sent every field, its stale empty signature would overwrite the one the second
		// saved.
		UserEditActivity first = open();
		UserEditActivity second = open();
		type(second, R.id.user_edit_et_signature, "Set on the other screen");
		shadowOf(second).clickMenuItem(R.id.action_commit);
		waitFor(second::isFinishing);

		type(first, R.id.user_edit_et_nickname, "Evan");
		shadowOf(first).clickMenuItem(R.id.action_commit);
		waitFor(first::isFinishing);
		assertEquals("Evan", UserManager.Instance().getMyInfo().userNickName);
		assertEquals("Set on the other screen", UserManager.Instance().getMyInfo().userSignature);
	}

	/** A row of an item without an icon, reused for one with an icon, shows the icon. */
	@Test
	public void aReusedRowShowsTheIconOfItsItem() throws Exception
	{
		// The list dialog is built on a plain Activity, with null as its second argument.
		PaikuListDialog dialog = new PaikuListDialog(Robolectric.setupActivity(Activity.class), null);
		dialog.add(1, "Plain");
		dialog.add(2, R.drawable.bg_camera_mode_n, "With icon");
		dialog.show();
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_context_menu);
		View row = items.getAdapter().getView(0, null, items);
		// Passing row 0 as the convertView reuses the plain item's row, whose icon was hidden. The
		// adapter must make the icon visible again for the item that has one.
		row = items.getAdapter().getView(1, row, items);
		assertEquals(View.VISIBLE, row.findViewById(R.id.iv_context_menu_icon).getVisibility());
	}
}
