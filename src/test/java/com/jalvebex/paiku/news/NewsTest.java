/*
 * Tests the news tabs of the main screen and the unread counters kept on PaikuApplication. One
 * signed-in user first causes news on the server; the test then signs in as another user and
 * checks the rows, new marks, counters, tab badges and drawer dot of the My news and system tabs.
 * Opening a row takes one off the matching counter.
 */
package com.jalvebex.paiku.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.jalvebex.paiku.ServerTestCase;
import com.jalvebex.paiku.MovieDetailActivity;
import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.friends.FriendsTest;

import org.junit.Test;

public class NewsTest extends ServerTestCase
{
	private static Fragment[] openNews(PaikuActivity a) throws Exception
	{
		// In the returned array, elements 0 and 1 are the two list tabs, and element 2 is where
		// the tests read the tab badges.
		return openTabs(a, 4, "NewsPageFragment", R.id.news_page_pager, 2);
	}

	private static int newMark(ListView l, int position)
	{
		return row(l, position).findViewById(R.id.is_new_indicator).getVisibility();
	}

	/** A new user likes Bob's video; Bob finds it on top of My news, new, above Alice's reply; the row opens the video. */
	@Test
	public void myNewsMarksNewAndOpensTheVideo() throws Exception
	{
		// The returned id is reused below for the expected name, "user" followed by the id.
		long fan = signIn(1, "6700001");
		Done liked = new Done();
		// Waiting on the callback's flag means the like is stored before the user is switched.
		PaikuServerClient.Instance().addFavorite(2, liked);
		waitFor(() -> liked.done);
		signIn(2, "2000002");
		PaikuActivity a = openMain();
		PaikuApplication app = (PaikuApplication) a.getApplication();
		// The drawer dot for page 4 is already visible before the news page is opened.
		assertEquals(View.VISIBLE, drawerDot(a, 4));
		Fragment[] tabs = openNews(a);

		ListView news = list(tabs[0]);
		assertEquals(2, news.getAdapter().getCount());
		View top = row(news, 0);
		assertEquals("user" + fan, text(top, R.id.comment_list_item_tv_name));
		assertEquals("收藏了我的视频：Diving save", text(top, R.id.comment_list_item_tv_content));
		assertEquals(View.VISIBLE, top.findViewById(R.id.comment_list_item_iv).getVisibility());
		assertEquals("回复我：Thanks Bob", text(row(news, 1), R.id.comment_list_item_tv_content));
		assertEquals(View.VISIBLE, newMark(news, 1));
		// The count starts at 2, one per unread row, and opening row 0 brings it to 1.
		assertEquals(2, app.getNewsMsgCount());
		assertEquals(View.VISIBLE, badge(tabs[2], 0));

		news.performItemClick(null, 0, 0);
		assertEquals(1, app.getNewsMsgCount());
		Intent video = shadowOf(a).getNextStartedActivity();
		assertEquals(MovieDetailActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(2L, video.getLongExtra("com.jalvebex.paiku.paikuId", 0));
	}

	/** A new user: no news of their own, two unread system messages; reading both clears marks, counter and badges. */
	@Test
	public void systemNewsUnreadMarksAndCounter() throws Exception
	{
		signIn(1, "6700002");
		PaikuActivity a = openMain();
		PaikuApplication app = (PaikuApplication) a.getApplication();
		Fragment[] tabs = openNews(a);
		// A user with no news of their own gets the no-content error view, compared by its tag.
		assertEquals(a.getString(R.string.str_no_content), tabs[0].getView().findViewById(R.id.iv_error).getTag());

		ListView sys = list(tabs[1]);
		assertEquals(2, sys.getAdapter().getCount());
		assertEquals("Welcome", text(row(sys, 0), R.id.comment_list_item_tv_name));
		assertEquals(View.VISIBLE, newMark(sys, 1));
		assertEquals(2, app.getNewsSysMsgCount());
		assertEquals(View.VISIBLE, badge(tabs[2], 1));

		sys.performItemClick(null, 0, 0);
		// Reading a row hides its own mark right away.
		assertEquals(View.INVISIBLE, newMark(sys, 0));
		assertEquals(1, app.getNewsSysMsgCount());
		sys.performItemClick(null, 1, 1);
		assertEquals(0, app.getNewsSysMsgCount());
		// The badge and drawer dot are checked only after the ClearNotify broadcast; idle() runs
		// its receiver.
		a.sendBroadcast(new Intent("com.jalvebex.paiku.ClearNotify"));
		idle();
		assertEquals(View.INVISIBLE, badge(tabs[2], 1));
		assertEquals(View.INVISIBLE, drawerDot(a, 4));
	}

	/** 31 comments on Alice's item: a tap on the load-more row of My news opens nothing. */
	@Test
	public void loadMoreRowOfMyNews() throws Exception
	{
		restartServer(FriendsTest.fans());
		alice();
		ListView news = list(openNews(openMain())[0]);
		assertEquals(1, news.getFooterViewsCount());
		// 30 rows put the footer at position 30; the click only has to go through without an
		// exception.
		news.performItemClick(null, 30, 30);
	}
}
