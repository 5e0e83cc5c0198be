/*
 * Drives ShareActivity under Robolectric against the test server of ServerTestCase. It opens the
 * activity with the intent extras the event screen sends, then checks the share URL, thumbnail and
 * title it fetches, the toasts shown when a sharing app is missing, and the updateShare broadcast
 * sent after a share succeeds. The application's broadcast list and the latest toast are shared by
 * every step, so each assertion reads the toast right after the click that caused it.
 */
package com.jalvebex.paiku.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.EditText;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareActivityTest extends ServerTestCase
{
	/** As the event screen starts it: id, title and item type (0 a video, 1 an event). */
	private static ShareActivity open(long id, String title, int type)
	{
		// The extra keys are the activity's own string keys. The title is put only when given, so
		// a null title leaves the extra out entirely rather than storing a null value.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.putExtra("com.jalvebex.paiku.paikuId", id).putExtra("com.jalvebex.paiku.paikuitemtype", type);
		if (title != null) {
			intent.putExtra("com.jalvebex.paiku.paikuTitle", title);
		}
		// setup() runs create, start and resume, so the returned activity is visible and has
		// already sent its share URL request.
		return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}

	/**
	 * True if any broadcast recorded since the list was last cleared has the updateShare action
	 * and this item id. A missing id extra reads as 0, so an id of 0 would also match broadcasts
	 * that carry no id.
	 */
	private static boolean shareBroadcast(long id)
	{
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
				i -> "com.jalvebex.paiku.updateShare".equals(i.getAction()) && i.getLongExtra("com.jalvebex.paiku.paikuId", 0) == id);
	}

	/**
	 * The steps must run in this order because state builds up: the installed WeChat package and
	 * the sign-in last to the end, and the final count of 2 broadcasts is the moments share plus
	 * the Sina share. The failed QZone share adds none.
	 */
	@Test
	public void sharesAVideoToWeChatAndAnEventToSinaAndShowsTheServersRefusal() throws Exception
	{
		// an item the server doesn't have: its share URL request is refused, with the server's message
		ShareActivity missing = open(99, "Gone", 0);
		// The server's refusal text reaches the user only as a toast. The `missing` activity is
		// checked at the very end to still be open, so a refused URL request does not close the
		// panel.
		waitFor(() -> "no item 99".equals(ShadowToast.getTextOfLatestToast()));

		// no title given: the item's own title is fetched with its share URL and thumbnail
		ShareActivity share = open(1, null, 0);
		// The test waits on both values because the URL and the fetched title arrive together from
		// an asynchronous reply.
		waitFor(() -> share.shareUrl != null && "Rainbow flick".equals(share.shareTitle));
		assertEquals("http://" + server.host() + "/files/seed.mp4", share.shareUrl);
		assertEquals("http://" + server.host() + "/files/thumb_1.png", share.thumbUrl);
		// With no WeChat package installed, the friend button only toasts; the panel is not
		// asserted closed here.
		share.findViewById(R.id.share_good_friend).performClick();
		assertEquals(share.getString(R.string.weixin_not_installed), ShadowToast.getTextOfLatestToast());
		share.findViewById(R.id.share_qq_zone).performClick();
		assertEquals(share.getString(R.string.str_share_failed) + "\n" + share.getString(R.string.str_please_install_qq),
				ShadowToast.getTextOfLatestToast());
		// Unlike the WeChat case, the QQ failure closes the panel.
		assertTrue(share.isFinishing());

		// with WeChat installed, a share to the moments is sent and the panel closes
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.versionCode = 0x21020001 + 1;
		// Registering the package in the shadow package manager is what makes the activity treat
		// WeChat as installed for every later step.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weChat);
		ShareActivity wx = open(1, "Rainbow flick", 0);
		waitFor(() -> wx.shareUrl != null);
		wx.findViewById(R.id.share_friend_circle).performClick();
		// One assertion covers both effects: the panel closes, and an updateShare broadcast
		// carries item id 1.
		assertTrue(wx.isFinishing() && shareBroadcast(1));

		// Alice signed in with Sina: the panel offers Sina, not QZone; her text on the event goes to the server
		signIn(1, "1000001");
		// Type 1 marks an event, so the share URL is the event's rules page rather than a video
		// file.
		ShareActivity sina = open(1, "Summer cup", 1);
		waitFor(() -> sina.shareUrl != null);
		assertEquals("http://" + server.host() + "/files/event_1_rules.html", sina.shareUrl);
		assertEquals(View.GONE, sina.findViewById(R.id.share_qq_zone_lay).getVisibility());
		sina.findViewById(R.id.share_sina).performClick();
		// The Sina click opens a dialog whose custom view is the EditText for the user's text.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(dialog).getView()).setText("What a goal");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The share request to the server is asynchronous, so finishing is awaited rather than
		// asserted.
		waitFor(() -> sina.isFinishing());
		assertEquals(sina.getString(R.string.str_share_success), ShadowToast.getTextOfLatestToast());
		assertEquals(2, broadcasts("com.jalvebex.paiku.updateShare"));
		assertFalse(missing.isFinishing());
	}

	@Test
	public void aPreselectedShareConfirmedBeforeItsUrlCameIsSent() throws Exception
	{
		// Only the id and the preselected share are given. No title or type extras are set, so the
		// activity's defaults for both apply.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
				.putExtra("com.jalvebex.paiku.paikuId", 1L).putExtra("com.jalvebex.paiku.preselectedshare", 4);
		ShareActivity share;
		// preselected for Qzone: the panel stays hidden and a dialog asks; the server answers (under
		// its lock) only once the share is confirmed
		synchronized (server) {
			share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
			// press() runs while the lock is still held, so the confirmation happens before the
			// server can answer the URL request.
			press(DialogInterface.BUTTON_POSITIVE);
		}
		// QQ isn't installed here: the share fails as the QQ service answers
		waitFor(share::isFinishing);
		assertEquals(share.getString(R.string.str_share_failed) + "\n" + share.getString(R.string.str_please_install_qq),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSinaShareReplyThatCannotBeReadShowsTheFailure() throws Exception
	{
		signIn(1, "1000001");
		// The reply is an unclosed tag, so it cannot be parsed. The failure toast then joins
		// "share failed" with the network error text.
		server.setReply("item.share", "<response rc=\"0\"");
		ShareActivity sina = open(1, "Summer cup", 1);
		// The click comes without waiting for shareUrl; the failure toast must still be shown.
		sina.findViewById(R.id.share_sina).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> (sina.getString(R.string.str_share_failed) + "\n" + sina.getString(R.string.toast_network_error))
				.equals(ShadowToast.getTextOfLatestToast()));
	}
}
