/*
 * Tests the Profile page of the home screen: the header taken from the signed-in user's info, the
 * counts and grid built from the local database, the links the header starts, and changing the
 * background picture. Rows go into PaikuDBManager before the page opens, and a later insert shows
 * up only after switching to another page and back. The background test walks the chain of dialog,
 * gallery, crop, upload and user-info refresh by handing each started activity its result.
 */
package com.jalvebex.paiku.mypaiku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.ListView;

import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.MovieDetailActivity;
import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.UserListActivity;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.db.PaikuDBManager;
import com.jalvebex.paiku.usermanger.UserEditActivity;
import com.jalvebex.paiku.usermanger.UserInfoActivity;
import com.jalvebex.paiku.usermanger.UserManager;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MyPaikuFragmentTest extends ServerTestCase
{
	/** Alice opens Profile from the drawer. */
	private static PaikuActivity openProfile()
	{
		PaikuActivity a = home();
		openPage(a, 2);
		return a;
	}

	/** A row of the local database: a recording of this phone, or a video liked on it. */
	private PaikuNode node(long id, long takenBy)
	{
		// Only the id, the taker and the thumbnail URL are set; the URL points at the test server
		// so the grid can fetch it.
		PaikuNode n = new PaikuNode();
		n.paikuId = id;
		n.paikuTakenUserId = takenBy;
		// Each id gets its own file, so id 3 gives /files/thumb_3.png.
		n.paikuServerThumbUrl = "http://" + server.host() + "/files/thumb_" + id + ".png";
		return n;
	}

	@Test
	public void headerGridAndLinks() throws Exception
	{
		signIn(1, "1000001");
		// One recording and one favourite, so both counters below read 1.
		PaikuDBManager.getInstance().insertPaikuNode(node(1, 1));
		PaikuDBManager.getInstance().insertFavPaikuNode(node(3, 3));
		PaikuActivity a = openProfile();
		assertEquals("Alice", text(a, R.id.my_paiku_tv_nickname));
		assertEquals("Street football every weekend", text(a, R.id.my_paiku_tv_signatue));
		// These counts do not come from the rows inserted above.
		assertEquals("1 following", text(a, R.id.my_paiku_tv_following_cnt));
		assertEquals("2 followers", text(a, R.id.my_paiku_tv_follower_cnt));
		assertEquals("1", text(a, R.id.my_paiku_tv_my_movie));
		assertEquals("1", text(a, R.id.my_paiku_tv_my_favorite));

		// a recording saved meanwhile shows when Profile is opened again (updateList)
		PaikuDBManager.getInstance().insertPaikuNode(node(4, 1));
		// Leaving Profile and opening it again makes it read the table again, which now holds two
		// recordings.
		openPage(a, 1);
		openPage(a, 2);
		assertEquals("2", text(a, R.id.my_paiku_tv_my_movie));

		ListView grid = (ListView) a.findViewById(R.id.mypaiku_listView);
		a.findViewById(R.id.my_paiku_tv_my_favorite).performClick();
		// the liked video's tile shows the server's thumbnail
		waitFor(() -> ((ImageView) row(grid, 1).findViewById(R.id.list_item_iv_thumb_left)).getDrawable() instanceof BitmapDrawable);
		// The tile is clicked only once its image has loaded as a BitmapDrawable, and it opens the
		// liked video's detail screen.
		row(grid, 1).findViewById(R.id.list_item_iv_thumb_left).performClick();
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(MovieDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(3L, detail.getLongExtra("com.jalvebex.paiku.paikuId", 0));

		a.findViewById(R.id.my_paiku_tv_follower_cnt).performClick();
		Intent list = shadowOf(a).getNextStartedActivity();
		assertEquals(UserListActivity.class.getName(), list.getComponent().getClassName());
		assertEquals(2, list.getIntExtra("com.jalvebex.paiku.usertype", 0));
		a.findViewById(R.id.my_paiku_iv_headicon).performClick();
		assertEquals(UserInfoActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.my_paiku_iv_edit).performClick();
		assertEquals(UserEditActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** Background: dialog, gallery, crop, auth.uploadbackground, then the header from auth.getuserinfo. */
	@Test
	public void changeBackgroundThroughGalleryAndCrop() throws Exception
	{
		signIn(1, "1000001");
		PaikuActivity a = openProfile();
		// The background image opens a context-menu dialog; item 1 is the choice that starts the
		// GET_CONTENT intent checked below.
		a.findViewById(R.id.my_paiku_iv_thumb).performClick();
		ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_context_menu);
		// The adapter's own id for position 1 is passed, so the listener gets the id a real tap
		// would give.
		items.performItemClick(null, 1, items.getAdapter().getItemId(1));

		Intent gallery = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// Returning a picked image URI makes the activity start the crop intent next.
		shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// No crop app runs, so the test itself writes an 8 by 8 PNG to the output file the crop
		// intent names.
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (FileOutputStream o = new FileOutputStream(out.getPath())) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		// The crop result carries no data; the image is the file written above.
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);

		// The wait ends when the refreshed user info holds a background URL, after the upload.
		waitFor(() -> UserManager.Instance().getMyInfo().userBackgroundUrl != null);
		assertTrue(UserManager.Instance().getMyInfo().userBackgroundUrl.contains("/files/background_1_"));
	}
}
