/*
 * Follows a timeline row's thumbnail and head icon from the URL the row sets, through the
 * download, to the files kept under the art folder. It then checks that a second view gets the
 * thumbnail at once and that tapping the head opens that user's page. Loading completes
 * asynchronously, so the test polls until both drawables hold bitmaps.
 */
package com.jalvebex.paiku.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.UserDetailActivity;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;
import com.jalvebex.paiku.Utils.PaikuUtils;

import java.io.File;

import org.junit.Test;

public class HttpThumbnailViewTest extends ServerTestCase
{
	@Test
	public void thumbnailsAndHeadsComeFromTheServerAndAreKeptInTheImageFolder() throws Exception
	{
		alice();
		PaikuActivity home = home();
		View row = scrollTo(shown(tab(home, 0).getView(), R.id.timeline_listView), 0);
		HttpThumbnailView thumb = (HttpThumbnailView) row.findViewById(R.id.timeline_list_item_iv_thumb);
		UserHeadIcon head = (UserHeadIcon) row.findViewById(R.id.timeline_list_item_iv_headicon);
		String host = "http://" + server.host() + "/files/";
		assertEquals(host + "thumb_6.png", thumb.getThumbnailUriPath());
		// the default head is a 64 px picture, the server's heads are 48 px
		waitFor(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth() == 48);
		// The no-resize path and the circle path name where each kind of image is kept. The
		// thumbnail must be a non-empty file under PAIKU_ART_PATH, and the head's circle file must
		// exist.
		File thumbFile = new File(PaikuUtils.getPaikuArtPathNoResize(host + "thumb_6.png"));
		File headFile = new File(PaikuUtils.getPaikuArtPathCircle(host + "head_2.png"));
		assertTrue(thumbFile.getPath().startsWith(PaikuGlobalDef.PAIKU_ART_PATH) && thumbFile.length() > 0);
		assertTrue(headFile.exists());
		assertEquals(64, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

		// kept: another view shows it at once, from the cache and not the network
		HttpThumbnailView again = new HttpThumbnailView(home);
		PaikuUtils.setThumbnail(again, host + "thumb_6.png", true);
		assertTrue(again.getDrawable() instanceof BitmapDrawable);

		tap(head);
		Intent user = shadowOf(home).getNextStartedActivity();
		assertEquals(UserDetailActivity.class.getName(), user.getComponent().getClassName());
		// The user id travels as a String extra, unlike the long ids the other screens receive.
		assertEquals("2", user.getStringExtra("com.jalvebex.paiku.userid"));
	}
}
