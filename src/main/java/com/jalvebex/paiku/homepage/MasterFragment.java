/*
 * Shows a paged list of users from the server, three per row, with pull-to-refresh and automatic
 * loading of further pages. onCreateView builds the views and starts a first refresh;
 * refreshMaster and getMaster send page requests, and mHttpHandler parses each reply into
 * mMasterList. The fields mRequestIdMaster, currentPageIndex and isRefreshing, shared by these
 * methods, decide whether a reply is accepted and whether it replaces or extends the list. The
 * waiting, list and error views are switched so that one of them is visible at a time.
 */
package com.jalvebex.paiku.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.UserDetailActivity;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.HttpThumbnailView;
import com.jalvebex.paiku.content.UserInfoNode;
import com.jalvebex.paiku.usermanger.LoginActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Fragment of Master
 */
public class MasterFragment extends Fragment
{
	/**
	 * True from refreshMaster until its reply or error is handled; it makes the handler replace
	 * the list instead of appending to it.
	 */
	private boolean isRefreshing = false;
	private LayoutInflater mInflater = null;
	private ListView mListView = null;
	private View mFooterView = null;// bottom "load more items"
	private View mWaitingView = null;// top"waiting" view
	private View mErrorView = null;// top"error" view
	private ImageView mIvError = null;
	private ArrayList<UserInfoNode> mMasterList = null;
	/**
	 * Id of the request in flight, or -1 when none is pending; replies whose id differs are
	 * ignored, and the scroll listener only loads more while this is -1.
	 */
	private int mRequestIdMaster = -1;
	/**
	 * Number of the next page to request; getMaster post-increments it, so after a refresh it
	 * holds 2.
	 */
	private int currentPageIndex = 0;
	private MasterAdapter mAdapter = null;
	private DisplayMetrics mDisplay;
	/**
	 * Scratch holder reused by getView to set the height of each cell in turn.
	 */
	private LayoutParams mLayPara;
	private boolean mbListViewScrolling = false;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	/**
	 * 监听list的滑动状态
	 */
	private OnScrollListener mOnScrollList = new OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// Loads the next page once the last visible row reaches the end, the "load more"
			// footer is attached and no request is pending. For example first 2, visible 4, total
			// 6 gives 6 >= 6, so a request is sent.
			if ((firstVisibleItem + visibleItemCount) >= totalItemCount
					&& (mListView.getFooterViewsCount() > 0)
					&& mRequestIdMaster == -1)
			{
				// getMaster replaces mRequestIdMaster, so further scroll events stop triggering
				// until the reply resets it to -1.
				getMaster();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mDisplay = getResources().getDisplayMetrics();
		mInflater = inflater;
		mMasterList = new ArrayList<UserInfoNode>();
		View rootView = inflater.inflate(R.layout.fragment_home_page_timeline, container, false);
		initView(rootView);
		// The waiting view stays up until the first reply calls displayList or displayError.
		displayWaiting();
		refreshMaster();
		return rootView;

	}

	/**
	 * 初始化view
	 */
	private void initView(View rootView)
	{
		mFooterView = mInflater.inflate(R.layout.timeline_load_more, null);
		mListView = (ListView) rootView.findViewById(R.id.timeline_listView);
		mWaitingView = rootView.findViewById(R.id.view_progressbar_waiting);
		mErrorView = rootView.findViewById(R.id.view_error);
		mIvError = (ImageView) rootView.findViewById(R.id.iv_error);
		mIvError.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The tag holds the message set by displayError: the not-logged-in state opens the
				// login screen, any other state retries the refresh.
				if (mIvError.getTag().equals(getString(R.string.str_no_login)))
				{
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
				else
				{
					displayWaiting();
					refreshMaster();
				}
			}
		});
		/*
		 * init listview
		 */
		addFooterView();
		mListView.setAdapter(mAdapter = new MasterAdapter());
		removeFooterView();

		mListView.setOnScrollListener(mOnScrollList);
		// The attacher comes from the host activity, so this fragment must be hosted by
		// PaikuActivity or the cast fails.
		mPullToRefreshAttacher = (((PaikuActivity) getActivity())).getPullToRefreshAttacher();
		PullToRefreshLayout ptrLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		ptrLayout.setPullToRefreshAttacher(mPullToRefreshAttacher, new PullToRefreshAttacher.OnRefreshListener()
		{
			@Override
			public void onRefreshStarted(View view)
			{
				refreshMaster();
			}
		});
	}

	/**
	 * 刷新master列表
	 */
	private void refreshMaster()
	{
		/* reset to top */
		currentPageIndex = 1;
		// Page 1 is requested next, and the reply will replace the list rather than append to it.
		isRefreshing = true;
		getMaster();
	}

	/**
	 * 获取master列表
	 */
	private void getMaster()
	{
		mRequestIdMaster = -1;
		// Sends the current page and then advances the counter; the returned id is kept so only
		// the reply to this request is handled.
		mRequestIdMaster = PaikuServerClient.Instance().getMasterList(currentPageIndex++, PaikuServerClient.DEFAULT_PAGE_COUNT, mHttpHandler);
	}

	/**
	 * 第一次打开等待
	 */
	private void displayWaiting()
	{
		if (mListView != null)
		{
			mListView.setVisibility(View.INVISIBLE);
		}
		if (mErrorView != null)
		{
			mErrorView.setVisibility(View.INVISIBLE);
		}
		if (mWaitingView != null)
		{
			mWaitingView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 显示列表
	 */
	private void displayList()
	{
		if (mListView != null)
		{
			mListView.setVisibility(View.VISIBLE);
		}
		if (mErrorView != null)
		{
			mErrorView.setVisibility(View.INVISIBLE);
		}
		if (mWaitingView != null)
		{
			mWaitingView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 显示错误页面
	 */
	@SuppressWarnings("deprecation")
	private void displayError(String msg)
	{
		if (mListView != null)
		{
			mListView.setVisibility(View.INVISIBLE);
		}
		if (mWaitingView != null)
		{
			mWaitingView.setVisibility(View.INVISIBLE);
		}
		if (mErrorView != null && mIvError != null)
		{
			mErrorView.setVisibility(View.VISIBLE);
			// The icon is chosen by comparing msg with known strings; a message matching none
			// leaves the previous icon but still becomes the tag.
			if (msg.equals(getResources().getString(R.string.str_no_network)))
			{
				mIvError.setImageResource(R.drawable.ic_no_network);
			}
			else if (msg.equals(getResources().getString(R.string.str_no_login)))
			{
				mIvError.setImageResource(R.drawable.ic_no_login);
			}
			else if (msg.equals(getResources().getString(R.string.str_no_content)))
			{
				mIvError.setImageResource(R.drawable.ic_no_content);
			}
			else if (msg.equals(getResources().getString(R.string.str_no_comment)))
			{
				mIvError.setImageResource(R.drawable.ic_no_comment);
			}
			// The click listener on this icon reads this tag to choose between login and retry.
			mIvError.setTag(msg);
		}
	}

	private void removeFooterView()
	{
		// Removes the footer only when one is attached, so calling it twice is harmless.
		if (mListView.getFooterViewsCount() != 0)
		{
			mListView.removeFooterView(mFooterView);
		}
	}

	private void addFooterView()
	{
		// Removing first keeps the footer from being attached twice.
		removeFooterView();
		mListView.addFooterView(mFooterView);
	}

	/**
	 * 网络请求的监听器
	 */
	private HttpHandler mHttpHandler = new HttpHandler()
	{
		@Override
		public void onStart(HttpResponse response)
		{
		}

		@Override
		public void onSuccess(HttpResponse response)
		{
			// request response
			if (response.requestId == mRequestIdMaster)
			{
				int rc = -1;
				ArrayList<UserInfoNode> tempArray = new ArrayList<UserInfoNode>();
				try
				{
					HashMap<String, Object> result = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(result);
					if (rc != 0)
					{
						// A non-zero server code is handed to onError, which still matches the id
						// because it has not been reset yet.
						onError(response);
						return;
					}
					@SuppressWarnings("unchecked")
					HashMap<String, Object> responseValueMap = (HashMap<String, Object>) result.get("response");
					Object childNode = responseValueMap.get("UserList");
					// A single user may arrive as one map instead of a list, so both shapes are
					// handled below; any other shape yields an empty page.
					if (childNode instanceof HashMap<?, ?>)
					{
						@SuppressWarnings("unchecked")
						HashMap<String, Object> UserInfoList = (HashMap<String, Object>) childNode;
						Object items = UserInfoList.get("UserInfo");
						if (items instanceof ArrayList)
						{
							ArrayList<?> itemList = (ArrayList<?>) items;
							for (Object itemValue : itemList)
							{
								if (itemValue instanceof HashMap)
								{
									@SuppressWarnings("unchecked")
									UserInfoNode userInfoNode = new UserInfoNode((HashMap<String, Object>) itemValue);
									tempArray.add(userInfoNode);
								}
							}
						}
						else if (items instanceof HashMap)
						{
							@SuppressWarnings("unchecked")
							UserInfoNode userInfoNode = new UserInfoNode((HashMap<String, Object>) items);
							tempArray.add(userInfoNode);
						}
					}
				}
				catch (XmlPullParserException e)
				{
				}
				catch (IOException e)
				{
				}
				// If parsing threw, rc is still -1, so a reply that cannot be parsed is treated as
				// an error.
				if (rc != 0)
				{
					onError(response);
				}
				else
				{
					// update size
					if (tempArray.size() < 30)
					{
						removeFooterView();
					}
					else
					{
						addFooterView();
					}
					// notifyDataSetChanged
					if (isRefreshing)
					{
						mPullToRefreshAttacher.setRefreshComplete();
						// An empty refresh leaves the old list in place; only when it is also
						// empty does the no-content error show.
						if (tempArray.size() > 0)
						{
							mMasterList.clear();
							mMasterList.addAll(tempArray);
						}
						if (mMasterList.size() > 0)
						{
							displayList();
						}
						else
						{
							displayError(getResources().getString(R.string.str_no_content));
						}
						isRefreshing = false;
					}
					else
					{
						if (tempArray.size() > 0)
						{
							mMasterList.addAll(tempArray);
						}
					}
					// Reset after the adapter update so the scroll listener may request the next
					// page again.
					mAdapter.notifyDataSetChanged();
					// reset request id
					mRequestIdMaster = -1;
				}
			}
		}

		@Override
		public void onError(HttpResponse response)
		{
			// request response
			if (response.requestId == mRequestIdMaster)
			{
				int rc = -1;
				try
				{
					// The body is parsed again here only to read the server code; if parsing fails
					// rc stays -1 and the network-error path is taken.
					HashMap<String, Object> result = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(result);
				}
				catch (XmlPullParserException e)
				{
				}
				catch (IOException e)
				{
				}
				if (isRefreshing)
				{
					mPullToRefreshAttacher.setRefreshComplete();
					// refresh,have list
					if (mMasterList != null && mMasterList.size() > 0)
					{
						// Code 39 is handled as not logged in. With users already listed, only a
						// toast is shown, so existing content stays visible.
						if (rc == 39)
						{
							// not login
							PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
						}
						else
						{
							PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
						}
					}
					else
					{
						if (rc == 39)
						{
							// not login
							displayError(getString(R.string.str_no_login));
						}
						else
						{
							displayError(getString(R.string.str_no_network));
						}

					}
					isRefreshing = false;
				}
				else
				{
					// A failed load-more shows a toast and drops the footer, which stops further
					// automatic loading until the next refresh re-adds it.
					if (rc == 39)
					{
						// not login
						PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
					}
					else
					{
						PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
					}
					// remove footer view
					removeFooterView();
				}
				mAdapter.notifyDataSetChanged();
				// reset request id,so can be request again
				mRequestIdMaster = -1;
			}

		}

		@Override
		public void onCancel(HttpResponse response)
		{
		}

		@Override
		public void onRetry(HttpResponse response)
		{
		}
	};

	/**
	 * 显示主播Adapter
	 */
	private class MasterAdapter extends BaseAdapter implements OnClickListener
	{
		public MasterAdapter()
		{
		}

		@Override
		public void onClick(View v)
		{
			// The tag is the user id string set in getView; views without one do nothing.
			String userId = (String) v.getTag();
			if (userId != null)
			{
				Intent intent = new Intent();
				intent.setClass(getActivity(), UserDetailActivity.class);
				intent.putExtra("com.jalvebex.paiku.userid", userId);
				startActivity(intent);
			}
		}

		@Override
		public int getCount()
		{
			// Each row holds three users, so the count rounds up: 7 users give (7 + 2) / 3 = 3
			// rows, 6 users give 2.
			return mMasterList == null || mMasterList.size() <= 0 ? 0 : (mMasterList.size() + 2) / 3;
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * viewholder of master ListView, three users per row.
		 */
		class ViewHolder
		{
			RelativeLayout vLeft;
			RelativeLayout vMid;
			RelativeLayout vRight;
			HttpThumbnailView ivLeft;
			HttpThumbnailView ivMid;
			HttpThumbnailView ivRight;
			TextView tvNameLeft;
			TextView tvNameMid;
			TextView tvNameRight;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.master_list_item, null);
				holder = new ViewHolder();
				holder.vLeft = (RelativeLayout) convertView.findViewById(R.id.list_item_rl_left);
				holder.vMid = (RelativeLayout) convertView.findViewById(R.id.list_item_rl_mid);
				holder.vRight = (RelativeLayout) convertView.findViewById(R.id.list_item_rl_right);
				holder.ivLeft = (HttpThumbnailView) convertView.findViewById(R.id.list_item_iv_thumb_left);
				holder.ivMid = (HttpThumbnailView) convertView.findViewById(R.id.list_item_iv_thumb_mid);
				holder.ivRight = (HttpThumbnailView) convertView.findViewById(R.id.list_item_iv_thumb_right);
				holder.ivLeft.setOnClickListener(this);
				holder.ivMid.setOnClickListener(this);
				holder.ivRight.setOnClickListener(this);
				holder.tvNameLeft = (TextView) convertView.findViewById(R.id.list_item_tv_name_left);
				holder.tvNameMid = (TextView) convertView.findViewById(R.id.list_item_tv_name_mid);
				holder.tvNameRight = (TextView) convertView.findViewById(R.id.list_item_tv_name_right);
				holder.tvNameLeft.setVisibility(View.VISIBLE);
				holder.tvNameMid.setVisibility(View.VISIBLE);
				holder.tvNameRight.setVisibility(View.VISIBLE);
				mLayPara = holder.vLeft.getLayoutParams();
				// Each cell's height is set to a third of the screen width; this is done only when
				// a row is first inflated, since recycled rows keep it.
				mLayPara.height = mDisplay.widthPixels / 3;
				holder.vLeft.setLayoutParams(mLayPara);
				mLayPara = holder.vMid.getLayoutParams();
				mLayPara.height = mDisplay.widthPixels / 3;
				holder.vMid.setLayoutParams(mLayPara);
				mLayPara = holder.vRight.getLayoutParams();
				mLayPara.height = mDisplay.widthPixels / 3;
				holder.vRight.setLayoutParams(mLayPara);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			UserInfoNode userInfoNode = null;
			if (mMasterList != null && mMasterList.size() > 0)
			{
				if (mMasterList == null || mMasterList.size() <= 0)
				{
					return convertView;
				}
				// Row position p shows users 3p, 3p+1 and 3p+2. The left one always exists because
				// getCount rounds up, while middle and right are hidden past the end; with 7
				// users, row 2 shows user 6 labelled "7." and two hidden cells.
				int index = position * 3;
				userInfoNode = mMasterList.get(index);
				PaikuUtils.setThumbnail(holder.ivLeft, userInfoNode.userHeadIconUrl, false);
				// The user id is stored as a string on the thumbnail so onClick can open that
				// user's details.
				holder.ivLeft.setTag(userInfoNode.userId + "");
				holder.tvNameLeft.setText(index + 1 + "." + userInfoNode.userNickName);
				index = position * 3 + 1;
				if (index < mMasterList.size())
				{
					// Visibility is set back explicitly because a recycled row may have hidden
					// this cell for a shorter last row.
					holder.vMid.setVisibility(View.VISIBLE);
					userInfoNode = mMasterList.get(index);
					PaikuUtils.setThumbnail(holder.ivMid, userInfoNode.userHeadIconUrl, false);
					holder.ivMid.setTag(userInfoNode.userId + "");
					holder.tvNameMid.setText(index + 1 + "." + userInfoNode.userNickName);
				}
				else
				{
					holder.vMid.setVisibility(View.INVISIBLE);
				}
				index = position * 3 + 2;
				if (index < mMasterList.size())
				{
					holder.vRight.setVisibility(View.VISIBLE);
					userInfoNode = mMasterList.get(index);
					PaikuUtils.setThumbnail(holder.ivRight, userInfoNode.userHeadIconUrl, false);
					holder.ivRight.setTag(userInfoNode.userId + "");
					holder.tvNameRight.setText(index + 1 + "." + userInfoNode.userNickName);
				}
				else
				{
					holder.vRight.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
	}

	/**
	 * 刷新该fragment
	 */
	public void updateView()
	{
		// Unlike the first load, this refresh does not show the waiting view, so the current list
		// stays on screen until the reply arrives.
		refreshMaster();
	}
}
