/*
 * Lists the MVs of one activity id page by page from the server and, on a tap, opens the camera
 * screen with that MV's file, downloading it first if no local copy exists. refresh() and
 * requestMvList() send a page request whose id goes in pendingRequestId, and apiCallback accepts
 * only the reply carrying that id. Replies either replace the list (while refreshing) or append to
 * it. The load-more footer doubles as the "more pages exist" flag: it stays only after a full page
 * arrives, and the scroll listener requests the next page only while it is attached and no request
 * is pending. The list, the progress view and the error view are swapped so that just one is
 * visible at a time.
 */
package com.jalvebex.paiku.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AbsListView;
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
import com.jalvebex.paiku.model.MvInfo;
import com.jalvebex.paiku.usermanger.LoginActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParserException;

public class MVListActivity extends BaseActivity
{
	private View loadMoreView = null;
	private View progressView = null;
	private View errorView = null;
	ImageView errorImage = null;
	ListView listView = null;
	MvListAdapter adapter = null;
	/**
	 * Backing list shared with MvListAdapter: it is filled here and followed by
	 * notifyDataSetChanged(), so position N in the ListView is mvList.get(N).
	 */
	ArrayList mvList = new ArrayList();
	
	/**
	 * True from refresh() until its reply is handled, so that reply replaces mvList instead of
	 * appending to it.
	 */
	boolean refreshing = false;
	/**
	 * Id of the one request in flight, or -1; it guards against stale replies and against
	 * duplicate page requests from onScroll.
	 */
	int pendingRequestId = -1;
	private int pageIndex = 0;
	
	long mvActId;
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
	{	
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// True once the last row, which may be the footer, is on screen, e.g. first 20 +
			// visible 10 >= total 30.
			if (firstVisibleItem + visibleItemCount >= totalItemCount)
			{
				if (listView.getFooterViewsCount() > 0 && pendingRequestId == -1)
				{
					requestMvList();
				}
			}
		}
	};
	
	private HttpHandler apiCallback = new HttpHandler()
	{
		@Override
		public void onRetry(HttpResponse reply) {}
		
		@Override
		public void onStart(HttpResponse reply) {}
		
		@Override
		public void onCancel(HttpResponse reply)
		{
			pendingRequestId = -1;
		}
		
		@Override
		public void onError(HttpResponse reply)
		{
			// Ignore replies to requests that have been superseded or are no longer tracked.
			if (reply.requestId != pendingRequestId) return;
			
			// If the body cannot be parsed the code stays -1 and is treated as a network failure
			// below.
			int code = -1;
			try
			{
				HashMap responseMap = XMLReader.parseToHashMap(reply.getResponseString());
				code = PaikuServerApi.getResponseCode(responseMap);
			}
			catch (XmlPullParserException e) {}
			catch (IOException e) {}
			
			// code 39 means the user is not logged in
			if (refreshing)
			{
				// A failed refresh with nothing to show fills the screen with the error view,
				// whose image can be tapped to log in or retry; if items are already shown, only a
				// toast appears.
				if (mvList == null || mvList.size() <= 0)
				{
					if (code == 39)
					{
						showEmptyState(getString(R.string.str_no_login));
					}
					else
					{
						showEmptyState(getString(R.string.str_no_network));
					}
				}
				else
				{
					if (code == 39)
					{
						PaikuUtils.Toast(MVListActivity.this, R.string.str_no_login, Toast.LENGTH_SHORT);
					}
					else
					{
						PaikuUtils.Toast(MVListActivity.this, R.string.toast_network_error, Toast.LENGTH_SHORT);
					}
				}
				refreshing = false;
			}
			else
			{
				if (code == 39)
				{
					PaikuUtils.Toast(MVListActivity.this, R.string.str_no_login, Toast.LENGTH_SHORT);
				}
				else
				{
					PaikuUtils.Toast(MVListActivity.this, R.string.toast_network_error, Toast.LENGTH_SHORT);
				}
				// Dropping the footer after a failed load-more stops onScroll from retrying on
				// every scroll event.
				removeLoadMore();
			}

			adapter.notifyDataSetChanged();
			pendingRequestId = -1;
		}
		
		@Override
		public void onSuccess(HttpResponse reply)
		{
			// onError is reached from here with the same reply while pendingRequestId still
			// matches, so its own id check passes.
			if (reply.requestId != pendingRequestId) return;
			
			MvInfo mv = null;
			int code = -1;
			ArrayList mvInfos = new ArrayList();
			try
			{
				HashMap responseMap = XMLReader.parseToHashMap(reply.getResponseString());
				code = PaikuServerApi.getResponseCode(responseMap);
				if (code != 0)
				{
					onError(reply);
					return;
				}
				
				Object response = responseMap.get("response");
				Object mvList = ((HashMap)response).get("MvList");
				// MvInfo may come back as a list of maps or as a single map, so both shapes are
				// accepted; anything else yields an empty page.
				if (mvList instanceof HashMap)
				{
					Object object = ((HashMap)mvList).get("MvInfo");
					if (object instanceof ArrayList)
					{
						Iterator mvIterator = ((ArrayList)object).iterator();
						while (mvIterator.hasNext())
						{
							Object item = mvIterator.next();
							if (item instanceof HashMap)
							{
								mvInfos.add(new MvInfo((HashMap)item));
							}
						}
					}
					else if (object instanceof HashMap)
					{
						mv = new MvInfo((HashMap)object);
						mvInfos.add(mv);
					}
				}
			}
			catch (XmlPullParserException e) {}
			catch (IOException e) {}
			
			// Catches a body that failed to parse, where code is still -1.
			if (code != 0)
			{
				onError(reply);
				return;
			}
			
			// a page holds 30 items; a shorter page is the last one
			if (mvInfos.size() < 30)
			{
				removeLoadMore();
			}
			else
			{
				addLoadMore();
			}
			
			if (refreshing)
			{
				// An empty refresh page keeps the old items; only if there are none does the empty
				// state appear.
				if (mvInfos.size() > 0)
				{	
					mvList.clear();
					mvList.addAll(mvInfos);
				}
				if (mvList.size() > 0)
				{
					showList();
				}
				else
				{
					showEmptyState(getResources().getString(R.string.str_no_content));
				}
				refreshing = false;
			}
			else
			{
				if (mvInfos.size() > 0)
				{
					mvList.addAll(mvInfos);
				}
			}
			
			adapter.notifyDataSetChanged();
			pendingRequestId = -1;
		}
	};
	
	/**
	 * Hides the list and progress views and shows the error view with an image picked by matching
	 * the message against known strings. A message that matches none of them leaves the previous
	 * image in place.
	 */
	final void showEmptyState(String message)
	{
		if(listView != null)
		{
			listView.setVisibility(View.INVISIBLE);
		}
		if (progressView != null)
		{
			progressView.setVisibility(View.INVISIBLE);
		}
		if (errorView != null && errorImage != null)
		{
			errorView.setVisibility(View.VISIBLE);
			if (message.equals(getResources().getString(R.string.str_no_network)))
			{
				errorImage.setImageResource(R.drawable.ic_no_network);
			}
			else if (message.equals(getResources().getString(R.string.str_no_login)))
			{
				errorImage.setImageResource(R.drawable.ic_no_login);
			}
			else if (message.equals(getResources().getString(R.string.str_no_content)))
			{
				errorImage.setImageResource(R.drawable.ic_no_content);
			}
			else if (message.equals(getResources().getString(R.string.str_no_comment)))
			{
				errorImage.setImageResource(R.drawable.ic_no_comment);
			}
			// The click handler on errorImage reads this tag to choose between opening
			// LoginActivity and retrying.
			errorImage.setTag(message);
		}
	}
	
	private void initViews()
	{
		listView = (ListView)findViewById(R.id.song_listview);
		loadMoreView = getLayoutInflater().inflate(R.layout.timeline_load_more, listView, false);
		
		progressView = findViewById(R.id.view_progressbar_waiting);
		errorView = findViewById(R.id.view_error);
		
		errorImage = (ImageView)findViewById(R.id.iv_error);
		errorImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (errorImage.getTag().equals(getString(R.string.str_no_login)))
				{
					Intent intent = new Intent(MVListActivity.this, LoginActivity.class);
					MVListActivity.this.startActivity(intent);
				}
				else
				{
					showProgress();
					refresh();
				}
			}
		});
		
		// On older Android versions a footer can be added later only if one was present when
		// setAdapter ran, so one is added first and then removed until a full page arrives.
		addLoadMore();
		adapter = new MvListAdapter(this);
		listView.setAdapter(adapter);
		removeLoadMore();
		listView.setOnScrollListener(scrollListener);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id)
			{
				// the load-more footer sits below the last MV
				if (position >= mvList.size())
				{
					return;
				}
				final MvInfo mvInfo = (MvInfo)mvList.get(position);
				// reuse an already downloaded MV file named after the MV id
				File path = new File(PaikuGlobalDef.PAIKU_MV_PATH);
				if (path.listFiles() != null)
				{
					for (File f : path.listFiles())
					{
						// The file name minus its extension is compared with the id, e.g.
						// "12345.mp4" matches MV 12345.
						if (f.getName().substring(0, f.getName().lastIndexOf(".")).equals(Long.toString(mvInfo.id)))
						{
							Intent intent = new Intent(MVListActivity.this, PaikuCameraActivity.class);
							intent.putExtra("paiku_record_key_camera_category", 17);	
							intent.putExtra("paiku_record_key_mv_id", mvInfo.id);
							intent.putExtra("paiku_record_key_mv_path", f.getAbsolutePath());
							intent.putExtra("paiku_record_key_mv_orientation", mvInfo.orientation);
							intent.putExtra("paiku_record_key_pre_select_event_id", mvActId);
							MVListActivity.this.startActivity(intent);
							// The list closes so that leaving the camera screen does not return to
							// it.
							finish();
							return;
						}
					}
				}
				
				// With no local copy, the dialog fetches the MV and then calls onDownloaded with
				// the saved file.
				MusicDownloadProgressDlg dlg = new MusicDownloadProgressDlg(MVListActivity.this, mvInfo.id, ContentType.Mv);
				dlg.setCallback(new DownloadCallback()
				{	
					@Override
					public void onDownloaded(File mediaFile, long mvId)
					{
						Intent intent = new Intent(MVListActivity.this, PaikuCameraActivity.class);
						intent.putExtra("paiku_record_key_camera_category", 17);	
						intent.putExtra("paiku_record_key_mv_id", mvId);
						intent.putExtra("paiku_record_key_mv_path", mediaFile.getAbsolutePath());
						intent.putExtra("paiku_record_key_mv_orientation", mvInfo.orientation);
						intent.putExtra("paiku_record_key_pre_select_event_id", mvActId);
						MVListActivity.this.startActivity(intent);
						finish();
					}
				});
				dlg.show();
			}
		});
	}
	
	final void showProgress()
	{
		if(listView != null)
		{
			listView.setVisibility(View.INVISIBLE);
		}
		if (errorView != null)
		{
			errorView.setVisibility(View.INVISIBLE);
		}
		if (progressView != null)
		{
			progressView.setVisibility(View.VISIBLE);
		}
	}
	
	final void showList()
	{
		if(listView != null)
		{
			listView.setVisibility(View.VISIBLE);
		}
		if (errorView != null)
		{
			errorView.setVisibility(View.INVISIBLE);
		}
		if (progressView != null)
		{
			progressView.setVisibility(View.INVISIBLE);
		}
	}
	
	final void requestMvList()
	{
		// Post-increment: the current page is sent and pageIndex moves on to the next one.
		pendingRequestId = PaikuServerClient.Instance().getMvList(mvActId, pageIndex++, PaikuServerClient.DEFAULT_PAGE_COUNT, apiCallback);
	}
	
	final void refresh()
	{
		// The list restarts from page 1, so the following load-more asks for page 2.
		pageIndex = 1;
		refreshing = true;
		requestMvList();
	}
	
	final void removeLoadMore()
	{
		if (listView.getFooterViewsCount() != 0)
		{
			listView.removeFooterView(loadMoreView);
		}
	}
	
	/**
	 * Removing first keeps at most one copy of the footer attached.
	 */
	final void addLoadMore()
	{
		removeLoadMore();
		listView.addFooterView(loadMoreView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mv_list);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Without the extra the id is 0.
		mvActId = getIntent().getLongExtra("com.jalvebex.paiku.mvActId", 0);
		
		initViews();
		// The progress view covers the screen until the first reply swaps in the list or the error
		// view.
		showProgress();
		refresh();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
    }
}
