/*
 * Shows a paged, pull-to-refresh list of categories fetched from the server, each row with a
 * title, a "more" link and up to six video thumbnails. onCreateView shows a spinner and calls
 * refreshDiscovery, which resets the page to 1 and calls getDiscovery; mHttpHandler parses the XML
 * reply into CategoryNode objects and either replaces mDiscoveryList (refresh) or appends to it
 * (load more). A footer view marks that more pages may exist, and onScroll requests the next page
 * when the list end is reached. mRequestIdDiscovery (-1 when idle) filters out stale replies and
 * keeps loads one at a time, and isRefreshing decides between replacing and appending. Waiting,
 * list and error views are shown one at a time, and tapping the error image either opens login or
 * retries.
 */
package com.jalvebex.paiku.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.VideoListActivity;
import com.jalvebex.paiku.Views.HttpThumbnailView;
import com.jalvebex.paiku.content.CategoryNode;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.usermanger.LoginActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * 
 * @ClassName: DiscoveryFragment
 * @Description: 发现页面
 */
public class DiscoveryFragment extends Fragment {
	private static final String TAG = DiscoveryFragment.class.getSimpleName();
	/**
	 * Set by refreshDiscovery and cleared once its reply or error is handled; while true, results
	 * replace the list instead of being appended.
	 */
	private boolean isRefreshing = false;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	private DisplayMetrics mDisplay;
	private ViewGroup.LayoutParams mLayPara;
	/**
	 * Next page number to request; getDiscovery post-increments it, so it always points one past
	 * the page just asked for.
	 */
	int currentPageIndex = 0;
	
	private LayoutInflater mInflater = null;

	private ListView mListView = null;
	private View mFooterView = null;
	private View mWaitingView = null;
	private View mErrorView = null;
	private ImageView mIvError = null;

	private DiscoveryAdapter mAdapter = null;
	/**
	 * Id of the request in flight, or -1 when none; both handler callbacks ignore replies with any
	 * other id, and onScroll only loads more while this is -1.
	 */
	private int mRequestIdDiscovery = -1;
	private ArrayList<CategoryNode> mDiscoveryList = null;
	
	private boolean mbListViewScrolling = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mDisplay = getResources().getDisplayMetrics();
		mInflater = inflater;
		mDiscoveryList = new ArrayList<CategoryNode>();

		View rootView = inflater.inflate(R.layout.fragment_home_page_timeline,
				container, false);
		initView(rootView);

		// The spinner stays until the first reply or error switches to the list or the error view.
		displayWaiting();
		refreshDiscovery();
		return rootView;
	}

	/**
	 * Reloads from page one without showing the spinner, so the current list stays visible until
	 * the reply arrives.
	 */
	public void updateView() {
		refreshDiscovery();
	}

	private void initView(View rootView) {
		mFooterView = mInflater.inflate(R.layout.timeline_load_more, null);

		mListView = (ListView) rootView.findViewById(R.id.timeline_listView);
		mWaitingView = rootView.findViewById(R.id.view_progressbar_waiting);
		mErrorView = rootView.findViewById(R.id.view_error);
		mIvError = (ImageView) rootView.findViewById(R.id.iv_error);

		mIvError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag is the message last passed to displayError; a not-logged-in message
				// opens login, anything else shows the spinner and reloads from page one.
				if(mIvError.getTag().equals(getString(R.string.str_no_login))){
					startActivity(new Intent(getActivity(), LoginActivity.class));
				} else {
					displayWaiting();
					refreshDiscovery();
				}

			}
		});

		// The footer is attached before setAdapter so the ListView accepts footers, then removed
		// at once; it comes back only after a page with at least three categories.
		addFooterView();
		mListView.setAdapter(mAdapter = new DiscoveryAdapter());
		removeFooterView();
		mListView.setOnScrollListener(mOnScrollList);

		// The cast requires the host activity to be a PaikuActivity, which owns the shared
		// pull-to-refresh attacher.
		mPullToRefreshAttacher = ((PaikuActivity) getActivity())
				.getPullToRefreshAttacher();
		PullToRefreshLayout ptrLayout = (PullToRefreshLayout) rootView
				.findViewById(R.id.ptr_layout);
		ptrLayout.setPullToRefreshAttacher(mPullToRefreshAttacher,
				new PullToRefreshAttacher.OnRefreshListener() {
					@Override
					public void onRefreshStarted(View view) {
						refreshDiscovery();
					}
				});
	}
	
	/**
	 * @Title: refreshDiscovery
	 * @Description: 刷新数据
	 */
	private void refreshDiscovery() {
		// After this the request asks for page 1 and leaves currentPageIndex at 2 for the next
		// load-more.
		currentPageIndex = 1;
		isRefreshing = true;
		getDiscovery();
	}

	private AbsListView.OnScrollListener mOnScrollList = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// totalItemCount includes the footer, so with first visible 5, 4 visible and total 9
			// the end is reached (9 >= 9); the footer check means more pages may exist, and the -1
			// check prevents a second load while one is pending.
			if (firstVisibleItem + visibleItemCount >= totalItemCount
					&& mListView.getFooterViewsCount() > 0
					&& mRequestIdDiscovery == -1) {
				getDiscovery();
			}
		}
	};

	private void getDiscovery() {
		// A new call replaces the stored id, so a refresh started during a pending load-more makes
		// that older reply be dropped.
		mRequestIdDiscovery = -1;
		int vCount = 6;
		mRequestIdDiscovery = PaikuServerClient.Instance().getDiscoveryItems(0,
				vCount, currentPageIndex++, PaikuServerClient.DEFAULT_PAGE_COUNT_DISCOVERY, mHttpHandler);
	}

	private HttpHandler mHttpHandler = new HttpHandler() {
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(HttpResponse response) {
			// Responses for any request other than the latest one, or after the fragment left its
			// activity, are dropped.
			if (response.requestId == mRequestIdDiscovery && isAdded()) {
				// rc starts at -1, so a parse exception that skips the assignment still fails the
				// check below and is reported through onError.
				int rc = -1 ;
				ArrayList<CategoryNode> tempArray = new ArrayList<CategoryNode>();
				try {
					HashMap<String, Object> responseMap = XMLReader
							.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(responseMap);
					if (rc != 0){
						onError(response);
						return;
					}
					responseMap = (HashMap<String, Object>) responseMap
							.get("response");
					Object itemListMap = responseMap.get("CategoryList");
					// The parsed XML gives CategoryInfo as a list when there are several
					// categories and as a single map when there is one; both shapes are handled,
					// and anything else yields no items.
					if (itemListMap instanceof HashMap) {
						Object itemsValue = ((HashMap<String, Object>) itemListMap)
								.get("CategoryInfo");
						if (itemsValue instanceof ArrayList) {
							for (Object itemValue : (ArrayList<Object>) itemsValue) {
								if (itemValue instanceof HashMap) {
									tempArray.add(new CategoryNode(
											(HashMap<String, Object>) itemValue));
								}
							}
						} else if (itemsValue instanceof HashMap) {
							tempArray
									.add(new CategoryNode(
											(HashMap<String, Object>) itemsValue));
						}
					}
				} catch (XmlPullParserException e) {
				} catch (IOException e) {
				}
				if (rc != 0){
					onError(response);
					return;
				}				
				
				// A page of fewer than three categories is treated as the last one: the footer
				// goes and onScroll stops loading; three or more re-add the footer.
				if (tempArray.size() < 3) {
					removeFooterView();
				} else {
					addFooterView();
				}

				if (isRefreshing) {
					mPullToRefreshAttacher.setRefreshComplete();

					// An empty refresh result keeps the old list instead of clearing it; the error
					// view appears only if the list is still empty.
					if (tempArray.size() > 0) {
						mDiscoveryList.clear();
						mDiscoveryList.addAll(tempArray);
					}

					if (mDiscoveryList.size() > 0) {
						displayList();
					} else {
						displayError(getResources().getString(
								R.string.str_no_content));
					}
					isRefreshing = false;
				} else {
					if (tempArray.size() > 0) {
						mDiscoveryList.addAll(tempArray);
					}
				}
				mAdapter.notifyDataSetChanged();
				// Marks the fragment idle so the next scroll to the end may load another page.
				mRequestIdDiscovery = -1;
			}
		}

		@Override
		public void onStart(HttpResponse response) {

		}

		@Override
		public void onError(HttpResponse response) {
			if (response.requestId == mRequestIdDiscovery && isAdded()) {
				int rc = -1 ;
				try {
					HashMap<String, Object> responseMap = XMLReader
							.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(responseMap);
				} catch (XmlPullParserException e) {
				} catch (IOException e) {
				}
				
				// rc 39: user is not logged in
				if (isRefreshing) {
					// The pull-to-refresh indicator is stopped on both success and failure of a
					// refresh.
					mPullToRefreshAttacher.setRefreshComplete();
					
					// With nothing to show, a full-screen error is used and its tag later drives
					// the tap action; with content already shown, only a toast appears.
					if (mDiscoveryList == null  || mDiscoveryList.size() <= 0) {
						if(rc == 39){
							displayError(getString(R.string.str_no_login));
						} else {
							displayError(getString(R.string.str_no_network));
						}
					} else {
						if(rc == 39){
							PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
						} else {
							PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
						}
					}
					isRefreshing = false;
				} else {
					if(rc == 39){
						PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
					} else {
						PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
					}
					// After a failed load-more the footer is removed, so scrolling stops retrying
					// until a later refresh returns three or more categories.
					removeFooterView();
				}
				mAdapter.notifyDataSetChanged();
				mRequestIdDiscovery = -1;
			}
		}

		@Override
		public void onRetry(HttpResponse response) {

		}

		@Override
		public void onCancel(HttpResponse response) {

		}
	};

	/**
	 * The three display methods each leave exactly one of list, waiting and error views visible;
	 * the null checks let them run before initView.
	 */
	private void displayWaiting() {
		if (mListView != null) {
			mListView.setVisibility(View.INVISIBLE);
		}
		if (mErrorView != null) {
			mErrorView.setVisibility(View.INVISIBLE);
		}
		if (mWaitingView != null) {
			mWaitingView.setVisibility(View.VISIBLE);
		}
	}

	private void displayList() {
		if (mListView != null) {
			mListView.setVisibility(View.VISIBLE);
		}
		if (mErrorView != null) {
			mErrorView.setVisibility(View.INVISIBLE);
		}
		if (mWaitingView != null) {
			mWaitingView.setVisibility(View.INVISIBLE);
		}
	}

	private void displayError(String msg) {
		if (mListView != null) {
			mListView.setVisibility(View.INVISIBLE);
		}
		if (mWaitingView != null) {
			mWaitingView.setVisibility(View.INVISIBLE);
		}
		if (mErrorView != null && mIvError != null) {
			mErrorView.setVisibility(View.VISIBLE);

			// The icon is chosen by comparing the message with string resources; an unmatched
			// message keeps the previous icon but still becomes the tag.
			if (msg.equals(getResources().getString(R.string.str_no_network))) {
				mIvError.setImageResource(R.drawable.ic_no_network);
			} else if (msg
					.equals(getResources().getString(R.string.str_no_login))) {
				mIvError.setImageResource(R.drawable.ic_no_login);
			} else if (msg
					.equals(getResources().getString(R.string.str_no_content))) {
				mIvError.setImageResource(R.drawable.ic_no_content);
			} else if (msg
					.equals(getResources().getString(R.string.str_no_comment))) {
				mIvError.setImageResource(R.drawable.ic_no_comment);
			}
			mIvError.setTag(msg);
		}
	}

	private void removeFooterView() {
		// mFooterView is the only footer ever added, so a non-zero count means it is attached.
		if (mListView.getFooterViewsCount() != 0) {
			mListView.removeFooterView(mFooterView);
		}
	}

	private void addFooterView() {
		// Removing first ensures repeated calls never attach the footer twice.
		removeFooterView();
		mListView.addFooterView(mFooterView);
	}
	
	private class DiscoveryAdapter extends BaseAdapter implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// tvMore carries the row's CategoryNode as its tag and each thumbnail carries its
			// PaikuNode, so the id alone decides which tag type to cast.
			if (v.getId() == R.id.discovery_list_item_tv_more) {
				CategoryNode ctNode = (CategoryNode) v.getTag();
				Intent intent = new Intent(getActivity(),
						VideoListActivity.class);
				intent.putExtra("com.jalvebex.paiku.categoryId", ctNode.ctId);
				intent.putExtra("com.jalvebex.paiku.categoryName",
						ctNode.ctTitle);
				startActivity(intent);
			} else {
				PaikuNode paikuNode = (PaikuNode) v.getTag();
				PaikuUtils.startMovieDetailActivity(paikuNode,
						getActivity());
			}
		}

		@Override
		public int getCount() {
			// Returns the number of categories; a null or empty list gives 0 rows.
			return (mDiscoveryList != null && mDiscoveryList.size() > 0) ? mDiscoveryList
					.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than a node; getView reads mDiscoveryList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder ;
			// Only a freshly inflated row looks up its children and sets listeners; recycled rows
			// reuse the ViewHolder from their tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.discovery_list_item,
						null);
				
				holder = new ViewHolder();
				holder.firLay = (LinearLayout) convertView
						.findViewById(R.id.discovery_list_item_fir_lay);
				holder.secLay = (LinearLayout) convertView
						.findViewById(R.id.discovery_list_item_sec_lay);
				holder.anchorView = convertView
						.findViewById(R.id.discovery_list_item_point);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.discovery_list_item_tv_title);
				holder.tvMore = (TextView) convertView
						.findViewById(R.id.discovery_list_item_tv_more);
				holder.iv_thumb_1 = (HttpThumbnailView) convertView
						.findViewById(R.id.discovery_list_item_iv_1);
				holder.iv_thumb_2 = (HttpThumbnailView) convertView
						.findViewById(R.id.discovery_list_item_iv_2);
				holder.iv_thumb_3 = (HttpThumbnailView) convertView
						.findViewById(R.id.discovery_list_item_iv_3);
				holder.iv_thumb_4 = (HttpThumbnailView) convertView
						.findViewById(R.id.discovery_list_item_iv_4);
				holder.iv_thumb_5 = (HttpThumbnailView) convertView
						.findViewById(R.id.discovery_list_item_iv_5);
				holder.iv_thumb_6 = (HttpThumbnailView) convertView
						.findViewById(R.id.discovery_list_item_iv_6);
				
				// The adapter is the single click listener for every row; onClick tells targets
				// apart by view id.
				holder.tvMore.setOnClickListener(this);
				holder.iv_thumb_1.setOnClickListener(this);
				holder.iv_thumb_2.setOnClickListener(this);
				holder.iv_thumb_3.setOnClickListener(this);
				holder.iv_thumb_4.setOnClickListener(this);
				holder.iv_thumb_5.setOnClickListener(this);
				holder.iv_thumb_6.setOnClickListener(this);

				mLayPara = holder.firLay
						.getLayoutParams();
				// Each of the two thumbnail rows is about a third of the screen width tall: a 1080
				// px wide screen gives (1080 - 20) / 3 = 353 px, using integer division.
				mLayPara.height = (mDisplay.widthPixels - 20) / 3;
				holder.firLay
						.setLayoutParams(mLayPara);

				mLayPara = holder.secLay
						.getLayoutParams();
				mLayPara.height = (mDisplay.widthPixels - 20) / 3;
				holder.secLay
						.setLayoutParams(mLayPara);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.anchorView.setBackgroundColor(getAnchorColorByIndex(position));
			// All six thumbnails are hidden first because a recycled row may still show the
			// previous category's videos.
			holder.iv_thumb_1.setVisibility(View.INVISIBLE);
			holder.iv_thumb_2.setVisibility(View.INVISIBLE);
			holder.iv_thumb_3.setVisibility(View.INVISIBLE);
			holder.iv_thumb_4.setVisibility(View.INVISIBLE);
			holder.iv_thumb_5.setVisibility(View.INVISIBLE);
			holder.iv_thumb_6.setVisibility(View.INVISIBLE);

			if (mDiscoveryList != null && mDiscoveryList.size() > 0) {
				CategoryNode ctNode = mDiscoveryList.get(position);
				holder.tvTitle.setText(ctNode.ctTitle);
				holder.tvMore.setTag(ctNode);
				ArrayList<PaikuNode> arrayList = ctNode.videoArray;
				if (arrayList != null && arrayList.size() > 0) {
					// Only the first six videos get a slot; from index 6 on ivThumb stays null and
					// the video is skipped.
					for (int i = 0; i < arrayList.size(); i++) {
						PaikuNode paikuNode = arrayList.get(i);
						HttpThumbnailView ivThumb = null ;
						if (i == 0) {
							ivThumb = holder.iv_thumb_1;
						} else if (i == 1) {
							ivThumb = holder.iv_thumb_2;
						} else if (i == 2) {
							ivThumb = holder.iv_thumb_3;
						} else if (i == 3) {
							ivThumb = holder.iv_thumb_4;
						} else if (i == 4) {
							ivThumb = holder.iv_thumb_5;
						} else if (i == 5) {
							ivThumb = holder.iv_thumb_6;
						}
						
						if (ivThumb != null) {
							ivThumb.setVisibility(View.VISIBLE);
							ivThumb.setTag(paikuNode);
							PaikuUtils.setThumbnail(ivThumb, paikuNode.paikuServerThumbUrl,false);
						}
						
					}
				}
			}
			return convertView;
		}
		
		/**
		* @Title: getAnchorColorByIndex
		* @Description: 根据index获得点颜色
		*/
		private int getAnchorColorByIndex(int index) {
			int r_Color = getResources().getColor(R.color.color_discovery_section_0);
			// The colour cycles through eight resources by position, e.g. position 10 gives 10 % 8
			// = 2; r_Color's initial value already covers case 0.
			switch (index % 8) {
			case 1:
				r_Color = getResources().getColor(R.color.color_discovery_section_1);
				break;
			case 2:
				r_Color = getResources().getColor(R.color.color_discovery_section_2);
				break;
			case 3:
				r_Color = getResources().getColor(R.color.color_discovery_section_3);
				break;
			case 4:
				r_Color = getResources().getColor(R.color.color_discovery_section_4);
				break;
			case 5:
				r_Color = getResources().getColor(R.color.color_discovery_section_5);
				break;
			case 6:
				r_Color = getResources().getColor(R.color.color_discovery_section_6);
				break;
			case 7:
				r_Color = getResources().getColor(R.color.color_discovery_section_7);
				break;
			case 0:
				r_Color = getResources().getColor(R.color.color_discovery_section_0);
				break;
			}
			return r_Color;
		}

		/**
		 * Caches the row's child views so recycled rows skip findViewById.
		 */
		class ViewHolder {
			LinearLayout firLay ;
			LinearLayout secLay;
			View anchorView;
			TextView tvTitle ;
			TextView tvMore;
			HttpThumbnailView iv_thumb_1;
			HttpThumbnailView iv_thumb_2;
			HttpThumbnailView iv_thumb_3;
			HttpThumbnailView iv_thumb_4;
			HttpThumbnailView iv_thumb_5;
			HttpThumbnailView iv_thumb_6;
		}
	}
}
