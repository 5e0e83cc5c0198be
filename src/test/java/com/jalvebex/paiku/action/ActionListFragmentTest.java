/*
 * Reaches the event screens as a user does, from the drawer's event list. It checks an event's
 * text and entry rows, sharing with success and failure toasts, paging past the first 30 entries,
 * and the error view when the event list cannot be read. openFirstEvent builds the detail activity
 * from the Intent the item click started; share drives the menu, the confirm dialog and the
 * resulting toast. The last test closes the screen while a retry is pending and then settles, so a
 * late result must be dropped rather than touch the destroyed fragment.
 */
package com.jalvebex.paiku.action;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalvebex.paiku.ActionDetailActivity;
import com.jalvebex.paiku.MovieDetailActivity;
import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ActionListFragmentTest extends ServerTestCase
{
	/** Drawer → Events → the first event, as the user goes. */
	private static ActionDetailActivity openFirstEvent() throws Exception
	{
		PaikuActivity home = home();
		// Page 1 of the drawer shows the event list, whose fragment is then found by the tag
		// "ActionListFragment".
		openPage(home, 1);
		View events = home.getSupportFragmentManager().findFragmentByTag("ActionListFragment").getView();
		ListView list = shown(events, R.id.action_listView);
		// performItemClick goes through the list's item listener as a tap would, here for position
		// 0 with id 0.
		list.performItemClick(scrollTo(list, 0), 0, 0);
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(ActionDetailActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(ActionDetailActivity.class, next).setup().get();
	}

	@Test
	public void anEventShowsItsEntriesOpensThemAndShares() throws Exception
	{
		alice();
		ActionDetailActivity event = openFirstEvent();
		ListView entries = shown(event.getWindow().getDecorView(), R.id.list_video);
		assertEquals("Summer cup", event.getTitle().toString());
		assertEquals("Upload your best trick", text(event, R.id.detail_tv_content));
		// One row carries several entries side by side: left "1.Nutmeg", right "3.Rainbow flick",
		// each name shown with its number prefix.
		assertEquals(1, items(entries));
		View row = scrollTo(entries, 1);
		assertEquals("1.Nutmeg", text(row, R.id.list_item_tv_name_left));
		assertEquals("3.Rainbow flick", text(row, R.id.list_item_tv_name_right));
		row.findViewById(R.id.list_item_iv_thumb_mid).performClick();
		Intent detail = shadowOf(event).getNextStartedActivity();
		assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The middle thumbnail opens paikuId 4.
		assertEquals(4L, detail.getLongExtra("com.jalvebex.paiku.paikuId", 0));

		share(event, R.string.str_share_success);
		// a reply that is no XML is a failure
		server.setReply("item.share", "oops");
		share(event, R.string.str_share_failed);
	}

	/** Shares the event from its menu and waits for the toast that tells how it went. */
	private static void share(ActionDetailActivity event, int toast) throws InterruptedException
	{
		// The menu item opens a confirm dialog; BUTTON_POSITIVE sends the share, and the outcome
		// shows only as a toast.
		shadowOf(event).clickMenuItem(R.id.action_share);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> event.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void sharingAnEventThatFailedToLoadTellsOfTheServersRefusal() throws Exception
	{
		alice();
		// Event 99 is missing from the seed, and the Intent has no name extra, unlike the one the
		// list builds.
		ActionDetailActivity event = Robolectric.buildActivity(ActionDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				ActionDetailActivity.class).putExtra("com.jalvebex.paiku.actionId", 99L)).setup().get();
		waitFor(() -> event.findViewById(R.id.view_error).isShown());
		// The share is still sent for the unloaded event, and the refusal must show the failure
		// toast.
		share(event, R.string.str_share_failed);
	}

	@Test
	public void entriesPastTheFirst30ComeFromTheItemListPages() throws Exception
	{
		aliceWithManyItems();
		ListView entries = shown(openFirstEvent().getWindow().getDecorView(), R.id.list_video);
		// Ten rows and a footer: the first page of 30 entries is full, so more can be loaded.
		assertEquals(10, items(entries));
		assertEquals(1, entries.getFooterViewsCount());
		// page 2 fails once: the next scroll asks for it again
		server.setReply("item.getactitemlist", "oops");
		scrollTo(entries, entries.getCount() - 1);
		waitFor(() -> entries.getContext().getString(R.string.toast_network_error).equals(ShadowToast.getTextOfLatestToast()));
		server.setReply("item.getactitemlist", null);
		scrollTo(entries, entries.getCount() - 1);
		waitFor(() -> items(entries) == 12);
		// Position 11 is one past the 10 rows of the first page, counted after one leading row, so
		// it starts with entry 31.
		assertEquals("31.Clip 5", text(scrollTo(entries, 11), R.id.list_item_tv_name_left));
		assertEquals(0, entries.getFooterViewsCount());
	}

	@Test
	public void anEventListThatCannotBeReadShowsTheNetworkErrorAndOneAfterLeavingIsDropped() throws Exception
	{
		// A reply cut short inside its first tag cannot be parsed, so the event list fails from
		// its first load.
		server.setReply("item.getactlist", "<response rc=\"0\"");
		ActivityController<PaikuActivity> home = Robolectric.buildActivity(PaikuActivity.class).setup();
		openPage(home.get(), 1);
		View events = home.get().getSupportFragmentManager().findFragmentByTag("ActionListFragment").getView();
		waitFor(() -> events.findViewById(R.id.view_error).isShown());
		// The error image's tag names the error shown: str_no_network here, while
		// MVListActivityTest sees str_no_login.
		assertEquals(home.get().getString(R.string.str_no_network), events.findViewById(R.id.iv_error).getTag());
		// a retry is still pending when the screen closes
		events.findViewById(R.id.iv_error).performClick();
		// Pause, stop and destroy run in the order Android ends an activity; settle comes after,
		// so work still queued runs with the screen already gone.
		home.pause().stop().destroy();
		settle();
	}
}
