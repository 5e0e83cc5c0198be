/*
 * Shows one action's header and a paged list of its items, fetched through PaikuServerClient and
 * appended as the user scrolls. onCreate reads the action id, name and finish state from the
 * intent, builds the list with its header and load-more footer, then calls refresh, which resets
 * paging so that loadNextPage asks for the action info first. listCallback parses each XML reply
 * into the header's ActNode and a batch of PaikuNode items. pendingRequest and page are shared by
 * the scroll listener and both callback paths; together they keep one list request in flight and
 * track the next page. A connectivity receiver and the adapter's pause, resume and release calls
 * follow the activity lifecycle.
 */
package com.jalvebex.paiku.action;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.BaseActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.HttpThumbnailView;
import com.jalvebex.paiku.adapter.ItemListAdapter;
import com.jalvebex.paiku.common.FragmentType;
import com.jalvebex.paiku.camera.MVListActivity;
import com.jalvebex.paiku.camera.PaikuCameraActivity;
import com.jalvebex.paiku.content.ActNode;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.share.ShareActivity;
import com.jalvebex.paiku.usermanger.LoginActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class ActionDetailActivity extends BaseActivity
{
	private static final String TAG = "ActionDetailActivity";

	ListView listView = null;
	private View loadMoreView = null;
	private View headerView = null;
	private View progressView = null;
	private View errorView = null;
	ImageView errorImage = null;
	ItemListAdapter adapter = null;
	/**
	 * Backing list handed to the adapter in initList; refresh clears it in place rather than
	 * replacing it, and listCallback appends each page to it.
	 */
	ArrayList items = null;
	/**
	 * -1 means no list request is in flight. Otherwise it holds the id returned by PaikuServerClient.
	 */
	int pendingRequest = -1;
	/**
	 * Next page to request. It stays 0 until refresh sets it to 1, and loadNextPage advances it
	 * after each request.
	 */
	private int page = 0;
	private long actionId = 0;
	private String actionName = null;
	/**
	 * Read from the intent extras; 2 picks the finished adapter variant in initList.
	 */
	private int finishState = 0;
	/**
	 * Filled from the ActInfo entry of a list reply; stays null until one arrives, so share, the
	 * rule click handler and updateHeader all check it first.
	 */
	ActNode actionInfo = null;
	private HttpThumbnailView thumbView = null;
	private ImageView flagView = null;
	private RelativeLayout ruleRewardLayout = null;
	private RelativeLayout playButtonLayout = null;
	private DisplayMetrics displayMetrics = null;
	boolean wifiAvailable = false;
	/**
	 * Starts true so auto-play is not blocked before the receiver reports the first connectivity
	 * change.
	 */
	boolean networkAvailable = true;

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Auto-play runs only when PaikuUtils reports Wi-Fi and the receiver last saw an
			// available network, and only once scrolling stops, over the rows then on screen.
			if (ActionDetailActivity.this.isAutoPlayEnabled() && networkAvailable)
			{
				if (scrollState == SCROLL_STATE_IDLE)
				{
					int visibleRangeStart = view.getFirstVisiblePosition();
					int visibleRangeEnd = view.getLastVisiblePosition();
					if (adapter != null)
						adapter.autoPlay(visibleRangeStart, visibleRangeEnd);
				}
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			if (adapter != null)
				adapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			// Fetches the next page once the last row is visible, but only while the footer is
			// attached (it is dropped once a short page shows the list is complete) and no list
			// request is pending.
			if (firstVisibleItem + visibleItemCount >= totalItemCount && listView.getFooterViewsCount() > 0 && pendingRequest == -1)
			{
				// end
				loadNextPage();
			}
		}
	};

	private HttpHandler listCallback = new HttpHandler() {

		@Override
		public void onSuccess(HttpResponse response)
		{
			// Replies whose id differs from pendingRequest are stale, for example from a list
			// cleared by refresh, so they are ignored.
			if (response.requestId == pendingRequest)
			{
				HashMap mapResponse = null;
				int rc = -1;
				ArrayList arrayList = new ArrayList();
				try
				{
					// A parse failure leaves rc at -1, so a malformed reply takes the same path as
					// a server error below.
					mapResponse = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(mapResponse);
					if (rc == 0)
					{
						HashMap responseValueMap = (HashMap) mapResponse.get("response");
						// ActInfo
						Object objAction = responseValueMap.get("ActInfo");
						if (objAction instanceof HashMap)
							actionInfo = new ActNode((HashMap) objAction);
						// ItemList
						Object itemList = responseValueMap.get("ItemList");
						if (itemList instanceof HashMap)
						{
							// ItemInfo arrives as an ArrayList when there are several items and as
							// a single HashMap when there is one, so both shapes are handled.
							Object objVideos = ((HashMap) itemList).get("ItemInfo");
							if (objVideos instanceof ArrayList)
							{
								for (Object videoInfo : (ArrayList) objVideos)
								{
									if (videoInfo instanceof HashMap)
									{
										PaikuNode info = new PaikuNode((HashMap) videoInfo);
										arrayList.add(info);
									}
								}
							}
							else if (objVideos instanceof HashMap)
							{
								PaikuNode item = new PaikuNode((HashMap) objVideos);
								arrayList.add(item);
							}
						}
					}
				}
				catch (XmlPullParserException e)
				{
				}
				catch (IOException e)
				{
				}

				if (rc != 0)
				{
					// A failed reply goes through onError, which still sees a matching requestId
					// and so shows the error and rolls page back.
					onError(response);
				}
				else
				{
					updateHeader();
					// A page of fewer than 30 items is taken as the last one: without the footer
					// the scroll listener stops asking for more. A full page of 30 keeps the
					// footer so the next scroll to the end loads another page.
					if (arrayList.size() < 30)
						removeFooter();
					else
						addFooter();
					if (arrayList.size() > 0)
					{
						items.addAll(arrayList);
					}
					showContent();
					PaikuLog.d(TAG, "LIST:" + items.size());
					adapter.notifyDataSetChanged();
					// Clearing the pending id only after the list is updated keeps the scroll
					// listener from starting another load while this page is being applied.
					pendingRequest = -1;
				}
			}
		}

		@Override
		public void onError(HttpResponse response)
		{
			if (response.requestId == pendingRequest)
			{
				// With items already shown, a short toast keeps them visible; with an empty list
				// the full error view appears instead, and tapping its image retries through
				// refresh.
				if (items != null && items.size() > 0)
				{
					PaikuUtils.Toast(ActionDetailActivity.this, R.string.toast_network_error, Toast.LENGTH_SHORT);
					adapter.notifyDataSetChanged();
				}
				else
				{
					showError(getString(R.string.str_no_network));
				}
				adapter.notifyDataSetChanged();
				// loadNextPage has already moved past the failed page; stepping back asks for it
				// again on the next scroll to the end.
				page--;
				// Clears the pending id so the scroll listener may request again.
				pendingRequest = -1;
			}
		}

		@Override
		public void onCancel(HttpResponse response)
		{
		}

		@Override
		public void onStart(HttpResponse response)
		{
		}

		@Override
		public void onRetry(HttpResponse response)
		{
		}
	};

	private HttpHandler shareCallback = new HttpHandler() {
		@Override
		public void onSuccess(HttpResponse response)
		{
			PaikuLog.i(TAG, "share onSuccess after upload");
			try
			{
				HashMap mapResponse = XMLReader.parseToHashMap(response.getResponseString());
				int nResultCode = PaikuServerApi.getResponseCode(mapResponse);
				// Result 0 shows a success toast. Any of the five listed codes sets the
				// login-required preference and offers a dialog whose positive button opens
				// LoginActivity; other codes show nothing.
				if (nResultCode == 0)
				{
					PaikuUtils.Toast(ActionDetailActivity.this, R.string.str_share_success, Toast.LENGTH_SHORT);
				}
				else if (nResultCode == 6101 || nResultCode == 6106 || nResultCode == 6124 || nResultCode == 6127
						|| nResultCode == 6129)
				{
					PaikuPreference.writeLoginRequired(true);
					PaikuLog.w(TAG, "share paiku RC: " + nResultCode);
					AlertDialog.Builder builder = new AlertDialog.Builder(ActionDetailActivity.this);
					builder.setTitle(getString(R.string.str_share_failed));
					builder.setMessage(getString(R.string.str_sns_auth_expired));
					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// to login page
							Intent authIntent = new Intent(ActionDetailActivity.this, LoginActivity.class);
							startActivity(authIntent);
						}
					});
					builder.setNegativeButton(R.string.cancel, null);
					builder.show();
				}
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
				// Parse failures fall back to the same failure toast as a network error.
				onError(response);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				onError(response);
			}
		}

		@Override
		public void onError(HttpResponse response)
		{
			PaikuUtils.Toast(ActionDetailActivity.this,
					getString(R.string.str_share_failed) + "\n" + getString(R.string.toast_network_error), Toast.LENGTH_SHORT);
		}

		@Override
		public void onCancel(HttpResponse response)
		{
		}

		@Override
		public void onStart(HttpResponse response)
		{
		}

		@Override
		public void onRetry(HttpResponse response)
		{
		}
	};

	final void showError(String error)
	{
		if (listView != null)
		{
			listView.setVisibility(View.INVISIBLE);
		}
		if (progressView != null)
		{
			progressView.setVisibility(View.INVISIBLE);
		}

		if (errorView != null)
		{
			errorView.setVisibility(View.VISIBLE);
			// The message is matched against four resource strings to choose the icon; any other
			// text leaves the previous icon in place.
			if (error.equals(getResources().getString(R.string.str_no_network)))
			{
				errorImage.setImageResource(R.drawable.ic_no_network);
			}
			else if (error.equals(getResources().getString(R.string.str_no_login)))
			{
				errorImage.setImageResource(R.drawable.ic_no_login);
			}
			else if (error.equals(getResources().getString(R.string.str_no_content)))
			{
				errorImage.setImageResource(R.drawable.ic_no_content);
			}
			else if (error.equals(getResources().getString(R.string.str_no_comment)))
			{
				errorImage.setImageResource(R.drawable.ic_no_comment);
			}
			// The tag holds the message so the error image's click handler can tell a login prompt
			// from a retry.
			errorImage.setTag(error);
		}
	}

	final void refresh()
	{
		if (items != null)
			items.clear();
		else
			items = new ArrayList();
		// Page 1 makes loadNextPage send the action-info request, whose reply carries the header
		// data as well as the first items.
		page = 1;
		loadNextPage();
	}

	private void initList()
	{
		listView = (ListView) findViewById(R.id.list_video);
		listView.setBackgroundColor(getResources().getColor(R.color.color_kas_background));
		progressView = findViewById(R.id.view_progressbar_waiting);
		errorView = findViewById(R.id.view_error);
		errorImage = (ImageView) findViewById(R.id.iv_error);
		errorImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (errorImage.getTag().equals(ActionDetailActivity.this.getString(R.string.str_no_login)))
				{
					Intent intent = new Intent(ActionDetailActivity.this, LoginActivity.class);
					startActivity(intent);
				}
				else
				{
					showLoading();
					refresh();
				}
			}
		});
		// Inflated with the list as parent but not attached, so the footer gets list layout params
		// while addFooter and removeFooter decide when it is shown.
		loadMoreView = LayoutInflater.from(this).inflate(R.layout.timeline_load_more, listView, false);
		// header
		headerView = LayoutInflater.from(this).inflate(R.layout.action_header, listView, false);
		View rtPreview = headerView.findViewById(R.id.detail_rl_preview);
		ViewGroup.LayoutParams lp = rtPreview.getLayoutParams();
		// preview spans the screen width minus 10dp on each side, at a 320:125 ratio
		float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
		lp.width = (int) (displayMetrics.widthPixels - padding * 2);
		// Example: a 1080 px wide screen at density 3 gives 30 px padding, so width 1020 and
		// height 1020 / 320 * 125 = 398.4, truncated to 398.
		lp.height = (int) ((float) lp.width / 320 * 125);
		rtPreview.setLayoutParams(lp);
		initHeader();
		// The header and footer are added before setAdapter because on older Android versions
		// views added after it are not shown. The footer is removed again right after, and
		// listCallback adds it back only when a full page arrives.
		addFooter();
		// A finishState of 2 selects the finished variant. updateHeader treats actionInfo.actFinish 2
		// the same way when it picks the finished flag.
		if (2 == finishState)
		{
			adapter = new ItemListAdapter(this, listView, items, FragmentType.ActionDetailFinishFragment);
			listView.setAdapter(adapter);
		}
		else
		{
			adapter = new ItemListAdapter(this, listView, items, FragmentType.ActionDetailUnFinishFragment);
			listView.setAdapter(adapter);
		}
		removeFooter();
		listView.setOnScrollListener(scrollListener);
	}

	private void share()
	{
		if (actionInfo != null)
		{
			Intent intent = new Intent(this, ShareActivity.class);
			intent.putExtra("com.jalvebex.paiku.paikuId", actionInfo.actId);
			intent.putExtra("com.jalvebex.paiku.paikuTitle", actionInfo.actTitle);
			// The item type 1 travels with the action's id, title and optional thumbnail URL to
			// ShareActivity.
			intent.putExtra("com.jalvebex.paiku.paikuitemtype", 1);
			if (actionInfo.actThumbURL != null)
				intent.putExtra("com.jalvebex.paiku.paikuArt", actionInfo.actThumbURL);
			startActivity(intent);
		}
	}

	final void loadNextPage()
	{
		// Resetting first means that if a client call throws, no stale id keeps the scroll
		// listener blocked.
		pendingRequest = -1;
		if (page == 1)
		{
			pendingRequest = PaikuServerClient.Instance().getActInfo(actionId, PaikuServerClient.DEFAULT_PAGE_COUNT, listCallback);
			page++;
		}
		else
		{
			// Post-increment sends the current page and then advances it: after refresh, page 1
			// sends getActInfo and leaves 2, the next call asks for page 2 and leaves 3. A failed
			// reply steps back to 2.
			pendingRequest = PaikuServerClient.Instance().getActItemList(actionId, page++, PaikuServerClient.DEFAULT_PAGE_COUNT, listCallback);
		}
	}

	private void initHeader()
	{
		listView.addHeaderView(headerView);
		thumbView = (HttpThumbnailView) headerView.findViewById(R.id.detail_iv_thumb);
		flagView = (ImageView) headerView.findViewById(R.id.detail_rl_flag);
		ruleRewardLayout = (RelativeLayout) headerView.findViewById(R.id.detail_rl_rule_reward);
		ruleRewardLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (actionInfo != null)
				{
					if (actionInfo.actRuleUri != null)
					{
						// The rule page opens through an intent action with the rule URI as its
						// data.
						Intent intent = new Intent("com.jalvebex.paiku.PaikuWebView", actionInfo.actRuleUri);
						startActivity(intent);
					}
				}
			}
		});
		playButtonLayout = (RelativeLayout) headerView.findViewById(R.id.detail_rl_play_button);
		playButtonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (PaikuUtils.checkLogin(ActionDetailActivity.this))
				{
					Intent intent = null;
					// An actMvType of 0 opens the camera with a preset category and the action
					// preselected; any other type opens the MV list for this action.
					if (actionInfo.actMvType == 0)
					{
						// start CamerActivity
						intent = new Intent(ActionDetailActivity.this, PaikuCameraActivity.class);
						intent.putExtra("paiku_record_key_camera_category", 16);
						intent.putExtra("paiku_record_key_pre_select_event_id", actionInfo.actId);
					}
					else
					{
						// list
						intent = new Intent(ActionDetailActivity.this, MVListActivity.class);
						intent.putExtra("com.jalvebex.paiku.mvActId", actionInfo.actId);
					}
					startActivity(intent);
				}
			}
		});
	}

	final void removeFooter()
	{
		// loadMoreView is the only footer ever added, so a nonzero count means it is attached.
		if (listView.getFooterViewsCount() != 0)
			listView.removeFooterView(loadMoreView);
	}

	final void addFooter()
	{
		// Removing first keeps the footer from being attached twice when consecutive pages are
		// full.
		removeFooter();
		listView.addFooterView(loadMoreView);
	}

	final void showLoading()
	{
		if (listView != null)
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

	final void showContent()
	{
		if (listView != null)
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

	final void updateHeader()
	{
		if (actionInfo != null)
		{
			if (actionInfo.actThumbURL != null)
			{
				PaikuUtils.setThumbnail(thumbView, actionInfo.actThumbURL, true);
			}

			// Any actFinish other than 2 shows the in-progress flag.
			if (2 == actionInfo.actFinish)
			{
				flagView.setImageResource(R.drawable.iv_flag_event_finished);
			}
			else
			{
				flagView.setImageResource(R.drawable.iv_flag_event_inprogress);
			}

			if (actionInfo.actRuleUri == null)
			{
				ruleRewardLayout.setEnabled(false);
				ruleRewardLayout.setVisibility(View.GONE);
			}
			else
			{
				ruleRewardLayout.setEnabled(true);
				ruleRewardLayout.setVisibility(View.VISIBLE);
			}

			// The play button shows only when both actFinish and actType are 1; every other
			// combination hides it.
			if (1 == actionInfo.actFinish && 1L == actionInfo.actType)
			{
				playButtonLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				playButtonLayout.setVisibility(View.GONE);
			}
		}
	}

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
			{
				ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo info = connectivityManager.getActiveNetworkInfo();
				PaikuLog.d(TAG, "NetworkInfo=" + info);
				// Wi-Fi counts as available only if the active network is available and of Wi-Fi
				// type. No active network clears both flags.
				if (info != null && info.isAvailable() && info.getType() == ConnectivityManager.TYPE_WIFI)
				{
					wifiAvailable = true;
				}
				else
				{
					wifiAvailable = false;
				}

				// networkAvailable is the flag the scroll listener checks before auto-playing.
				if (info != null && info.isAvailable())
				{
					networkAvailable = true;
				}
				else
				{
					networkAvailable = false;
				}
			}
		}
	};

	private void registerNetworkReceiver()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Wi-Fi state changes also reach onReceive, but only connectivity changes update the
		// flags.
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		registerReceiver(networkReceiver, filter);
	}

	private void unregisterNetworkReceiver()
	{
		unregisterReceiver(networkReceiver);
	}

	final boolean isAutoPlayEnabled()
	{
		boolean isAutoPlayEnabled = false;
		// The decision comes from PaikuUtils rather than the wifiAvailable field set by the
		// receiver.
		if (PaikuUtils.isWifiAvailable())
		{
			isAutoPlayEnabled = true;
		}
		PaikuLog.d(TAG, "isAutomaticPlayVideo=" + isAutoPlayEnabled);
		return isAutoPlayEnabled;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_action);
		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
		displayMetrics = this.getResources().getDisplayMetrics();

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// Missing extras leave actionId 0, actionName null and finishState 0, which picks the
			// unfinished adapter variant.
			this.actionId = extras.getLong("com.jalvebex.paiku.actionId");
			this.actionName = extras.getString("com.jalvebex.paiku.actionName");
			this.finishState = extras.getInt("com.jalvebex.paiku.actionFinish");
		}
		PaikuLog.d(TAG, this.actionName + this.actionId);
		if (this.actionName != null)
			setTitle(actionName);
		// The list must exist before initList, since the adapter is built over it there.
		items = new ArrayList();
		initList();
		showLoading();
		// initList must run before refresh because the list callbacks update the list view, the
		// footer and the adapter.
		refresh();

		// Paired with the unregister call in onDestroy.
		registerNetworkReceiver();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.movie_detail, menu);
		MenuItem report = menu.findItem(R.id.action_report);
		MenuItem delete = menu.findItem(R.id.action_delete);
		// The shared menu resource also has report and delete entries, which are hidden for this
		// screen.
		if (report != null)
			report.setVisible(false);
		if (delete != null)
			delete.setVisible(false);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the adapter's resources before the receiver registered in onCreate is removed.
		if (adapter != null)
			adapter.release();
		unregisterNetworkReceiver();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean isSuccess = true;
		int id = item.getItemId();
		switch (id)
		{
		case R.id.action_share:
			// Sharing opens only when PaikuUtils.checkLogin passes for this activity.
			if (PaikuUtils.checkLogin(this))
				share();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			isSuccess = super.onOptionsItemSelected(item);
		}
		return (isSuccess);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (this.adapter != null)
			this.adapter.pause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (this.adapter != null)
			this.adapter.resume();
	}
}
