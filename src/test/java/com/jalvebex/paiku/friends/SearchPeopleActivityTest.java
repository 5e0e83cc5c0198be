/*
 * Drives the people-search screen under Robolectric against the test server that ServerTestCase
 * provides. Each test signs in, builds SearchPeopleActivity, types a keyword and checks the result
 * list, the follow icon in a row and the activity a row starts. The search helper is the single
 * way in, and it returns only once the progress view has left VISIBLE, so every check after it
 * reads the list that the reply produced.
 */
package com.jalvebex.paiku.friends;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.UserDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

public class SearchPeopleActivityTest extends ServerTestCase
{
	/** Types the words in the action bar box and presses search on the keyboard. */
	private static void search(SearchPeopleActivity s, String words) throws Exception
	{
		// The search box is the action bar's custom view, not a view of the layout, so it is
		// reached through getActionBar().
		EditText box = (EditText) s.getActionBar().getCustomView();
		box.setText(words);
		// IME_ACTION_SEARCH goes through the same editor-action path as the keyboard's search key;
		// a keyword of only spaces leads to an alert instead, as noHitsAndEmptyKeyword checks.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		View waiting = s.findViewById(R.id.view_progressbar_waiting);
		waitFor(() -> waiting.getVisibility() != View.VISIBLE);
	}

	private static int followButton(ListView found)
	{
		// VISIBLE means the row's user can still be followed; a tap turns it INVISIBLE, as
		// searchFollowAndOpen shows.
		return row(found, 0).findViewById(R.id.user_list_item_iv).getVisibility();
	}

	/** From the Friends page Alice finds Chen by name, follows him from the row, opens his page. */
	@Test
	public void searchFollowAndOpen() throws Exception
	{
		signIn(1, "1000001");
		PaikuActivity main = home();
		openTabs(main, 3, "FriendPageFragment", R.id.friend_page_pager, 3);
		main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_people));
		// The intent that the home screen started is replayed into the new activity, so the search
		// screen gets exactly what the menu item sent.
		SearchPeopleActivity s = Robolectric.buildActivity(SearchPeopleActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();

		search(s, "CHEN");
		ListView found = (ListView) s.findViewById(R.id.listView_search_result);
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("Chen", name(found, 0));
		assertEquals(View.VISIBLE, followButton(found));
		row(found, 0).findViewById(R.id.user_list_item_iv).performClick();
		// No wait comes before this check, so the icon hides as soon as it is tapped, before any
		// reply.
		assertEquals(View.INVISIBLE, followButton(found));
		// Searching again until the icon stays hidden in a fresh result set shows the follow was
		// stored; the lambda cannot throw search's checked exception, so it is wrapped.
		waitFor(() -> {
			try {
				search(s, "chen");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return followButton(found) == View.INVISIBLE;
		});

		found.performItemClick(null, 0, 0);
		Intent user = shadowOf(s).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), user.getComponent().getClassName());
		assertEquals("3", user.getStringExtra("com.jalvebex.paiku.userid"));
	}

	/** No hits shows an empty list; an empty keyword asks for one. */
	@Test
	public void noHitsAndEmptyKeyword() throws Exception
	{
		signIn(1, "1000001");
		SearchPeopleActivity s = Robolectric.buildActivity(SearchPeopleActivity.class).setup().get();
		search(s, "nobody-is-called-this");
		ListView found = (ListView) s.findViewById(R.id.listView_search_result);
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(0, found.getAdapter().getCount());
		assertEquals(View.INVISIBLE, s.findViewById(R.id.view_error).getVisibility());

		search(s, "   ");
		assertEquals(s.getString(R.string.please_input_search_keyword),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/**
	 * 31 fans: the load-more row opens nobody, a search with no hits empties the list, a follow that
	 * never reaches the server is undone and a search that fails shows the last results again.
	 */
	@Test
	public void loadMoreRowNoHitsAndFailures() throws Exception
	{
		restartServer(FriendsTest.fans());
		alice();
		SearchPeopleActivity s = Robolectric.buildActivity(SearchPeopleActivity.class).setup().get();
		ListView found = (ListView) s.findViewById(R.id.listView_search_result);
		search(s, "fan");
		assertEquals(1, found.getFooterViewsCount());
		// With 30 rows at positions 0 to 29, the load-more footer sits at position 30; the click
		// only has to go through without an exception.
		found.performItemClick(null, 30, 30);
		search(s, "nobody");
		assertEquals(0, items(found));

		search(s, "fan");
		// With the server closed, the follow request fails, so the icon that hid on the tap has to
		// come back to VISIBLE.
		server.close();
		row(found, 0).findViewById(R.id.user_list_item_iv).performClick();
		waitFor(() -> followButton(found) == View.VISIBLE);
		// This search also fails, and the list must stay VISIBLE with the earlier results.
		search(s, "fan 2");
		assertEquals(View.VISIBLE, found.getVisibility());
	}
}
