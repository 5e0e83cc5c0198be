/*
 * Shows a paged list of songs for one music type and hands the chosen song back to the caller as a
 * local file. onCreate reads the type id and title from the intent and builds the views, then
 * reload requests the first page. loadNextPage stores the request id in pendingRequest, and
 * requestCallback parses the XML reply into SongInfo objects. The loading flag marks a first-page
 * request, whose results replace the list; later pages are appended and are triggered by the
 * scroll listener while the load-more footer is attached. Tapping a song returns a file already in
 * the music directory or downloads it first, setting RESULT_OK with the file URI and the song id
 * before finishing.
 */
package com.jalvebex.paiku.camera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.BaseActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.common.ContentType;
import com.jalvebex.paiku.model.SongInfo;
import com.jalvebex.paiku.usermanger.LoginActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParserException;

public class MusicSongListActivity extends BaseActivity
{
	/**
	 * Read from the "key_music_type_id" extra, 0 when absent, and sent with every page request.
	 */
	private long musicTypeId;
	private View loadMoreView = null;
	private View progressView = null;
	private View errorView = null;
	ImageView errorImage = null;
	ListView songListView = null;
	SongListAdapter adapter = null;

	/**
	 * Raw list of SongInfo backing the adapter; item click positions index straight into it.
	 */
	ArrayList songs = new ArrayList();
	/**
	 * True only between reload and the handling of its reply, so that reply replaces the list and
	 * picks the list or error view instead of being appended.
	 */
	boolean loading = false;
	/**
	 * Id of the outstanding request, or -1 when none; it gates new page loads and filters replies.
	 */
	int pendingRequest = -1;
	/**
	 * Next page number to request; reload resets it to 1 and each loadNextPage sends the current
	 * value and then increments it.
	 */
	private int page = 0;
	private OnScrollListener scrollListener = new OnScrollListener()
	{
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
			// 判断滚动到底部
			if (firstVisibleItem + visibleItemCount >= totalItemCount)
			{
				// Reaching the bottom, e.g. first item 25 with 5 visible out of 30, loads more
				// only while the footer is attached and no request is pending, so repeated scroll
				// events send one request at a time.
				if (songListView.getFooterViewsCount() > 0)
				{
					if (pendingRequest == -1)
					{
						loadNextPage();
					}
				}
			}
		}
	};

	private HttpHandler requestCallback = new HttpHandler()
	{
		public void onSuccess(HttpResponse reply) {
			// Only the reply whose requestId matches pendingRequest is handled, so a reply to an older
			// or replaced request never touches the list.
			if (reply.requestId == pendingRequest) {
				HashMap response = null;
				ArrayList songInfos = new ArrayList();
				int code = -1;
				try {
					response = XMLReader.parseToHashMap(reply.getResponseString());
					code = PaikuServerApi.getResponseCode(response);
					if (code == 0) {
						HashMap body = (HashMap)response.get("response");
						Object songList = body.get("SongList");
						if ((songList instanceof HashMap)) {
							// SongInfo can arrive as a list of maps or as a single map; both are
							// accepted, and any other shape yields an empty page.
							Object songInfo = ((HashMap)songList).get("SongInfo");
							if ((songInfo instanceof ArrayList)) {
								Iterator it = ((ArrayList)songInfo).iterator();
								while (it.hasNext()) {
									Object item = it.next();
									if ((item instanceof HashMap)) {
										songInfos.add(new SongInfo((HashMap)item));
									}
								}
							} else if ((songInfo instanceof HashMap)) {
								songInfos.add(new SongInfo((HashMap)songInfo));
							}
						}
					}
				} catch (XmlPullParserException e) {
					
				} catch (IOException e) {
					
				}
				// Any non-zero code is an error, including the -1 left by a parse failure.
				if (code != 0) {
					onError(reply);
				} else {
					// A page with fewer than 30 songs is taken as the last one, so the footer goes
					// and scrolling stops loading; a full page keeps or re-adds it.
					if (songInfos.size() < 30) {
						removeLoadMoreFooter();
					} else {
						addLoadMoreFooter();
					}
					// The songs replace the list only when some came back; an empty first page
					// keeps any earlier songs and shows the no-content error only if none remain.
					if (loading) {
						if (songInfos.size() > 0) {
							songs.clear();
							songs.addAll(songInfos);
						}
						if (songs.size() > 0) {
							showList();
						} else {
							showError(getResources().getString(
									R.string.str_no_content));
						}
						loading = false;
					} else if (songInfos.size() > 0) {
						songs.addAll(songInfos);
					}
					adapter.notifyDataSetChanged();

					// Clearing the id lets the scroll listener request the next page.
					pendingRequest = -1;
				}
			}
		}

		public void onError(HttpResponse reply)
		{
			if (reply.requestId == pendingRequest)
			{
				//网络错误
				int code = -1;
				try
				{
					// The body is parsed only for the server code: 39 selects the not-logged-in
					// message, and anything else, including an unparsable body, counts as a
					// network error.
					HashMap response = XMLReader.parseToHashMap(reply.getResponseString());
					code = PaikuServerApi.getResponseCode(response);
				}
				catch (XmlPullParserException e)
				{	
				}
				catch (IOException e)
				{
				}
				if(loading)
				{
					// With nothing to show, the full error view replaces the list; otherwise the
					// existing songs stay and only a toast appears.
					if(songs == null || songs.size() <= 0)
					{
						//错误页面
						if(code == 39)
						{
							showError(getString(R.string.str_no_login));
						}
						else
						{
							showError(getString(R.string.str_no_network));
						}
					}
					else
					{
						if(code == 39)
						{
							PaikuUtils.Toast(MusicSongListActivity.this, R.string.str_no_login, Toast.LENGTH_SHORT);
						}
						else
						{
							PaikuUtils.Toast(MusicSongListActivity.this, R.string.toast_network_error, Toast.LENGTH_SHORT);	
						}
					}
					loading = false;
				}
				else
				{
					if(code == 39)
					{
						PaikuUtils.Toast(MusicSongListActivity.this, R.string.str_no_login, Toast.LENGTH_SHORT);
					}
					else
					{
						PaikuUtils.Toast(MusicSongListActivity.this, R.string.toast_network_error, Toast.LENGTH_SHORT);	
					}
					// A failed later page removes the footer, so scrolling stops retrying until a
					// successful reply adds it back.
					removeLoadMoreFooter();
				}
				adapter.notifyDataSetChanged();
				pendingRequest = -1;
			}			
		}

		@Override
		public void onCancel(HttpResponse reply)
		{
			// A cancelled request frees the slot without touching the list or views.
			pendingRequest = -1;		
		}

		@Override
		public void onStart(HttpResponse reply)
		{		
		}
		
		@Override
		public void onRetry(HttpResponse reply)
		{		
		}
	};
	/**
	 * Hides the list and spinner, then picks the error image by comparing the message with known
	 * string resources; the message is kept as the image's tag so a tap can tell a login error
	 * from the others.
	 */
	final void showError(String error)
	{
		if (songListView != null)
			songListView.setVisibility(View.INVISIBLE);
		if (progressView != null)
			progressView.setVisibility(View.INVISIBLE);

		if (errorView != null && errorImage != null)
		{
			errorView.setVisibility(View.VISIBLE);
			if (error.equals(getResources().getString(R.string.str_no_network)))
				errorImage.setImageResource(R.drawable.ic_no_network);
			else if (error.equals(getResources().getString(R.string.str_no_login)))
				errorImage.setImageResource(R.drawable.ic_no_login);
			else if (error.equals(getResources().getString(R.string.str_no_content)))
				errorImage.setImageResource(R.drawable.ic_no_content);
			else if (error.equals(getResources().getString(R.string.str_no_comment)))
				errorImage.setImageResource(R.drawable.ic_no_comment);

			errorImage.setTag(error);
		}
	}
	private void initViews() 
	{
		songListView = (ListView)findViewById(R.id.song_listview);
		this.loadMoreView = getLayoutInflater().inflate(
				R.layout.timeline_load_more, songListView, false);

		progressView = findViewById(R.id.view_progressbar_waiting);
		errorView = findViewById(R.id.view_error);
		errorImage = (ImageView) findViewById(R.id.iv_error);
		errorImage.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A login error opens LoginActivity and leaves the list as it is; any other error
				// retries from the first page.
				if (errorImage.getTag().equals(getString(R.string.str_no_login)))
				{
					//跳转到登录页面
					Intent	intent = new Intent(MusicSongListActivity.this, LoginActivity.class);
		        	startActivity(intent);
		        	
				}
				else
				{
					showLoading();
					reload();
				}
			}
		});

		//再来一组
		addLoadMoreFooter();

		// The footer was added before setAdapter so the ListView wraps the adapter with footer
		// support, letting the footer be added and removed later; it is then removed until a full
		// page arrives.
		adapter = new SongListAdapter(this);
		songListView.setAdapter(adapter);
		removeLoadMoreFooter();
		songListView.setOnScrollListener(this.scrollListener);
		songListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// the load-more footer sits below the last song
				if (position >= songs.size())
				{
					return;
				}
				SongInfo song = (SongInfo)songs.get(position);	
				{
					{
						// A file matches when its name up to the last dot equals the song id, e.g.
						// 1234.mp3 for id 1234, and the first match is returned without
						// downloading.
						File path = new File(PaikuGlobalDef.PAIKU_MUSIC_PATH);
						if (path.listFiles() != null) {
							for(File f:path.listFiles())
							{
								//相同音乐存在  返回路径
						        String strSongName = f.getName();
						        //获取.前的数字
						        String songId = strSongName.substring(0, strSongName.lastIndexOf("."));
						        if(songId.equals(Long.toString(song.id)))
						        {
						        	Intent data = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
						        	data.putExtra("paiku_record_key_music_id", song.id);
						        	setResult(RESULT_OK, data);
						        	MusicSongListActivity.this.finish();
						        	return;
						        }
							}
						}
					}
					//相同音乐不存在
					//下载音乐
					MusicDownloadProgressDlg musicProgressDlg = new MusicDownloadProgressDlg(MusicSongListActivity.this, song.id, ContentType.Song);
					musicProgressDlg.setCallback(new DownloadCallback()
					{
						@Override
						public void onDownloaded(File downloadedFile, long musicId) {
        					Intent data = new Intent(Intent.ACTION_VIEW, Uri.fromFile(downloadedFile));
    			        	data.putExtra("paiku_record_key_music_id", musicId);
    			        	setResult(RESULT_OK, data);
    			        	MusicSongListActivity.this.finish();
						}
					});
					musicProgressDlg.show();
				}				
			}
		});
		
	}
	
	final void showLoading()
	{
		if (songListView != null)
			songListView.setVisibility(View.INVISIBLE);
		if (errorView != null)
			errorView.setVisibility(View.INVISIBLE);
		if (progressView != null)
			progressView.setVisibility(View.VISIBLE);
	}
	
	final void showList()
	{
		if (songListView != null)
			songListView.setVisibility(View.VISIBLE);
		if (errorView != null)
			errorView.setVisibility(View.INVISIBLE);
		if (progressView != null)
			progressView.setVisibility(View.INVISIBLE);
	}

	final void loadNextPage() 
	{
		// The returned id becomes pendingRequest, so requestCallback ignores replies to any
		// earlier request.
		pendingRequest = PaikuServerClient.Instance().requestSongList(musicTypeId, page++, PaikuServerClient.DEFAULT_PAGE_COUNT, requestCallback);		
	}

	final void reload() {
		// Page numbering starts at 1: this request sends 1 and leaves page at 2.
		page = 1;
		loading = true;
		loadNextPage();
	}
	
	final void removeLoadMoreFooter() {
		if (songListView.getFooterViewsCount() != 0) {
			songListView.removeFooterView(this.loadMoreView);
		}
	}

	final void addLoadMoreFooter() {
		// Removing first keeps at most one footer, since loadMoreView is the only footer ever
		// added.
		removeLoadMoreFooter();
		songListView.addFooterView(this.loadMoreView);
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_music_song_list);
		String title = getIntent().getStringExtra("key_music_type_title");
		if (title == null) {
			title = getResources().getString(R.string.title_activity_music_song_list);
		}
		
		musicTypeId = getIntent().getLongExtra("key_music_type_id", 0);

		CameraTopBar topBar = (CameraTopBar) findViewById(R.id.camera_top_bar);
		topBar.setTitle(title);
		
		Button backBtn = new Button(this);
		backBtn.setBackgroundResource(R.color.clearColor);
		backBtn.setText(R.string.back);
		backBtn.setOnClickListener(new SongListBackClickListener(this));
		topBar.setLeftBarButton(backBtn);
		
		initViews();
		// The spinner stays up until the first-page reply calls showList or showError.
		showLoading();
		reload();
	}

}
