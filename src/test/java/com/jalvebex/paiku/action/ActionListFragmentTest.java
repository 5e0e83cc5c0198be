package com.jalvebex.paiku.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvebex.paiku.ActionDetailActivity;
import com.jalvebex.paiku.MovieDetailActivity;
import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.SignedIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ActionListFragmentTest extends ServerTestCase
{
	/** Drawer → Events → the first event, as the user goes. */
	private static ActionDetailActivity openFirstEvent() throws Exception
	{
		PaikuActivity home = SignedIn.home();
		((ListView) home.findViewById(R.id.left_drawer)).performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		View events = home.getSupportFragmentManager().findFragmentByTag("ActionListFragment").getView();
		ListView list = SignedIn.shown(events, R.id.action_listView);
		list.performItemClick(SignedIn.row(list, 0), 0, 0);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ActionDetailActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ActionDetailActivity.class, next).setup().get();
	}

	@Test
	public void anEventShowsItsEntriesOpensThemAndShares() throws Exception
	{
		SignedIn.alice();
		ActionDetailActivity event = openFirstEvent();
		ListView entries = SignedIn.shown(event.getWindow().getDecorView(), R.id.list_video);
		assertEquals("Summer cup", event.getTitle().toString());
		assertEquals("Upload your best trick", ((TextView) event.findViewById(R.id.detail_tv_content)).getText().toString());
		assertEquals(1, SignedIn.items(entries));
		View row = SignedIn.row(entries, 1);
		assertEquals("1.Nutmeg", ((TextView) row.findViewById(R.id.list_item_tv_name_left)).getText().toString());
		assertEquals("3.Rainbow flick", ((TextView) row.findViewById(R.id.list_item_tv_name_right)).getText().toString());
		row.findViewById(R.id.list_item_iv_thumb_mid).performClick();
		Intent detail = shadowOf(event).getNextStartedActivity();
		assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(4L, detail.getLongExtra("com.jalvebex.paiku.paikuId", 0));

		shadowOf(event).clickMenuItem(R.id.action_share);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> event.getString(R.string.str_share_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void entriesPastTheFirst30ComeFromTheItemListPages() throws Exception
	{
		SignedIn.aliceWithManyItems();
		ListView entries = SignedIn.shown(openFirstEvent().getWindow().getDecorView(), R.id.list_video);
		assertEquals(10, SignedIn.items(entries));
		assertEquals(1, entries.getFooterViewsCount());
		SignedIn.row(entries, entries.getCount() - 1);
		waitFor(() -> SignedIn.items(entries) == 12);
		assertEquals("31.Clip 5", ((TextView) SignedIn.row(entries, 11).findViewById(R.id.list_item_tv_name_left)).getText().toString());
		assertEquals(0, entries.getFooterViewsCount());
	}
}
