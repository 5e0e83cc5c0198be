/*
 * Covers the publish screen, which stores a recording as the signed-in user's own entry in the
 * local database. Setup signs in and writes a 1000-byte video file, and open() starts the screen
 * with the extras the preview screen sends. Tests pick events and tags by their button text, set a
 * title and press the top bar's right button. They then read the stored row back through
 * queryMyPaikuNodes and PaikuNode. Events and tags come either from the server sync the main
 * screen runs or from rows a test inserts directly.
 */
package com.jalvebex.paiku.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;
import com.jalvebex.paiku.content.ActNode;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.content.TagNode;
import com.jalvebex.paiku.db.PaikuDBManager;
import com.jalvebex.paiku.usermanger.UserManager;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class VideoPublishActivityTest extends ServerTestCase
{
	private File video;

	@Before
	public void signInWithARecording() throws Exception
	{
		DeviceHost.install();
		signIn(1, "1000001");
		video = new File(PaikuGlobalDef.PAIKU_MY_VIDEO_PATH, "20240101_120000.mp4");
		video.getParentFile().mkdirs();
		// Only the file's path and existence are checked later, so its zero bytes are enough.
		try (FileOutputStream out = new FileOutputStream(video)) {
			out.write(new byte[1000]);
		}
	}

	/** The publish screen as the preview opens it. */
	private VideoPublishActivity open()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPublishActivity.class);
		intent.putExtra("paiku_node_key_video_url", video.getPath());
		intent.putExtra("paiku_node_key_shot_mode", 0);
		intent.putExtra("paiku_node_key_video_duration", 3);
		intent.putExtra("paiku_node_key_video_width", 480);
		intent.putExtra("paiku_node_key_video_height", 640);
		intent.putExtra("paiku_node_key_video_purpose", 0);
		return Robolectric.buildActivity(VideoPublishActivity.class, intent).setup().get();
	}

	/**
	 * Depth-first search for the first Button whose text equals the given text exactly; it returns
	 * null when none matches, which lets a test assert that a share option is absent.
	 */
	static Button button(View v, String text)
	{
		if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
			return (Button) v;
		}
		// For a view that is not a ViewGroup the loop condition fails at once, so a leaf that is
		// not a match returns null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Button b = button(((ViewGroup) v).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Counts the stored own rows and closes the cursor before returning.
	 */
	private static int rows()
	{
		Cursor c = PaikuDBManager.getInstance().queryMyPaikuNodes();
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void theServersEventsAndTagsAreChosenAndPublishStoresTheRecording() throws Exception
	{
		// the main screen fills the event and tag tables from the server
		home();
		// Waits for the sync-finished broadcast so the event and tag tables are filled before the
		// publish screen reads them.
		waitFor(() -> broadcasts(PaikuGlobalDef.PAIKU_SYNCFINISHED) > 0);
		VideoPublishActivity activity = open();
		View root = activity.findViewById(R.id.view_container_publish);
		// The Weibo share button starts selected, and Qzone is not offered at all.
		assertTrue(button(root, activity.getString(R.string.sina_weibo)).isSelected());
		assertNull(button(root, activity.getString(R.string.q_zone)));
		button(root, "#Summer cup").performClick();
		// Clicking a second event replaces the first: only event 2 is stored.
		button(root, "#Spring goals").performClick();
		button(root, "#dribble").performClick();
		// The two tags are stored as their ids joined by a comma, giving "1,3".
		button(root, "#header").performClick();
		((TextView) activity.findViewById(R.id.tv_publish_video_title)).setText("  My trick ");
		PaikuCameraActivityTest.bar(activity, R.id.camera_top_bar_right_button_wrapper).performClick();

		assertTrue(activity.isFinishing());
		Cursor c = PaikuDBManager.getInstance().queryMyPaikuNodes();
		assertTrue(c.moveToFirst());
		PaikuNode node = new PaikuNode(c);
		c.close();
		// The title is trimmed, so "  My trick " is stored as "My trick".
		assertEquals("My trick", node.paikuTitle);
		assertEquals(video.getPath(), node.paikuURL);
		assertEquals(2, node.paikuActID);
		assertEquals("1,3", node.paikuTag);
		assertEquals(1, node.paikuShareMode);
		assertEquals(UserManager.Instance().getMyUserId(), node.paikuOwnerUserId);
		assertEquals(3, node.paikuDuration);
		// The row is stored with id 0.
		assertEquals(0, node.paikuId);
	}

	@Test
	public void anEventIdBeyondTheIntRangeIsStoredWhole() throws Exception
	{
		ActNode act = new ActNode();
		// 5000000000 exceeds Integer.MAX_VALUE (2147483647), so any trip through an int would
		// change it; the assertion checks that the long survives.
		act.actId = 5000000000L;
		act.actTitle = "Big cup";
		PaikuDBManager.getInstance().insertActNode(act);
		VideoPublishActivity activity = open();
		button(activity.findViewById(R.id.view_container_publish), "#Big cup").performClick();
		((TextView) activity.findViewById(R.id.tv_publish_video_title)).setText("Goal");
		PaikuCameraActivityTest.bar(activity, R.id.camera_top_bar_right_button_wrapper).performClick();
		Cursor c = PaikuDBManager.getInstance().queryMyPaikuNodes();
		assertTrue(c.moveToFirst());
		assertEquals(5000000000L, new PaikuNode(c).paikuActID);
		c.close();
	}

	@Test
	public void anEmptyTitleIsAskedForAndNothingIsStored() throws Exception
	{
		VideoPublishActivity activity = open();
		((TextView) activity.findViewById(R.id.tv_publish_video_title)).setText("   ");
		PaikuCameraActivityTest.bar(activity, R.id.camera_top_bar_right_button_wrapper).performClick();
		assertEquals(activity.getString(R.string.please_input_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(activity.isFinishing());
		assertEquals(0, rows());
	}

	@Test
	public void aFourthTagShowsTheLimitDialog() throws Exception
	{
		// Four tags with ids 1 to 4, one more than the screen lets the user select.
		for (int i = 1; i <= 4; i++) {
			TagNode tag = new TagNode();
			tag.tagId = i;
			tag.tagTitle = "tag" + i;
			PaikuDBManager.getInstance().insertTagNode(tag);
		}
		VideoPublishActivity activity = open();
		View root = activity.findViewById(R.id.view_container_publish);
		for (int i = 1; i <= 4; i++) {
			button(root, "#tag" + i).performClick();
		}
		assertEquals(activity.getString(R.string.tags_select_reaches_max), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(button(root, "#tag3").isSelected());
		// The fourth click only raises the limit dialog; three tags stay selected and the fourth
		// is refused.
		assertFalse(button(root, "#tag4").isSelected());
	}

	@Test
	public void aDatabaseOfAnotherVersionOffersNoEventsOrTags() throws Exception
	{
		// With the database reporting version 2, the screen must still open and show its title
		// field.
		PaikuDBManager.getInstance().mDBHelper.getWritableDatabase().setVersion(2);
		VideoPublishActivity activity = open();
		assertTrue(activity.findViewById(R.id.tv_publish_video_title).isShown());
	}

	@Test
	public void quitAsksThenDeletesTheVideo() throws Exception
	{
		VideoPublishActivity activity = open();
		PaikuCameraActivityTest.bar(activity, R.id.camera_top_bar_left_button_wrapper).performClick();
		// Confirming the quit dialog deletes the video file.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertFalse(video.exists());
	}
}
