/*
 * Shows a paged list of users fetched through PaikuServerClient, with pull-to-refresh and
 * automatic loading of the next page when the list is scrolled to its end. onCreateView builds the
 * views and starts a refresh; refreshFollowing resets the page to 1 and getFollowing sends one
 * request whose id is kept in mRequestIdFollowing. The HttpHandler parses the XML reply into
 * UserInfoNode entries, replaces or extends mUserList, and switches between the waiting, list and
 * error views. Whether the footer view is attached signals that more pages may exist, and onScroll
 * checks it before asking for another page.
 */
package com.jalvebex.paiku.friends;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.BaseActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.UserHeadIcon;
import com.jalvebex.paiku.content.UserInfoNode;
import com.jalvebex.paiku.usermanger.LoginActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParserException;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class FollowingFragment extends Fragment
{
	private static final String TAG = FollowingFragment.class.getSimpleName();

	/**
	 * Taken from the host BaseActivity in initView; setRefreshComplete is called on it after each
	 * refresh reply, success or error, to end the pull indicator.
	 */
	private PullToRefreshAttacher mPullToRefreshAttacher;

	//刷新
	private boolean isRefreshing = false;
	/**
	 * Next page to request; getFollowing sends this value and then increments it, and
	 * refreshFollowing resets it to 1.
	 */
	private int currentPageIndex = 0;
	
	//View相关
	private LayoutInflater mInflater = null;
	private ListView mListView = null;
	/**
	 * Attached while the last reply held a full page and removed otherwise; onScroll loads more
	 * only while it is attached.
	 */
	private View mFooterView = null;
	private View mWaitingView = null;
	private View mErrorView = null;
	private ImageView mIvError = null;
	//关注列表
	private FollowingAdapter mAdapter = null;
	/**
	 * Id of the request in flight, or -1 when none is; replies with another id are ignored, and
	 * onScroll starts a load only while this is -1.
	 */
	private int mRequestIdFollowing = -1;
    /**
     * Backing data for the adapter, read by getView and the item click listener; created empty in
     * onCreateView, then replaced on refresh or appended on load more.
     */
    private ArrayList<UserInfoNode> mUserList = null;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
	{
		mInflater = inflater;
		mUserList = new ArrayList<UserInfoNode>();
		View rootView = inflater.inflate(R.layout.fragment_home_page_timeline, container, false);
		initView(rootView);
		// The waiting view stays up until the first reply switches to the list or the error view.
		displayWaiting();
		
		refreshFollowing();
		return rootView;
	}
	
	public void updateView()
	{
		
	}
	
	private void initView(View rootView)
	{
		mFooterView = mInflater.inflate(R.layout.timeline_load_more, null);
		mListView = (ListView) rootView.findViewById(R.id.timeline_listView);
		mWaitingView = rootView.findViewById(R.id.view_progressbar_waiting);
		mErrorView = rootView.findViewById(R.id.view_error);
		mIvError = (ImageView) rootView.findViewById(R.id.iv_error);
		mIvError.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The tag holds the message last given to displayError, so a no-login error
					// opens login while any other error retries from page 1.
					if(mIvError.getTag().equals(getString(R.string.str_no_login)))
					{
						startActivity(new Intent(getActivity(), LoginActivity.class));
					}
					else
					{
						displayWaiting();
						refreshFollowing();
					}
				}
			}
		);
		// Adding a footer before setAdapter makes the ListView wrap the adapter for footers, which
		// lets footers be added and removed later on older platform versions; it is removed at
		// once because no page has loaded yet.
		addFooterView();
		mListView.setAdapter(mAdapter = new FollowingAdapter());
		removeFooterView();

		mListView.setOnItemClickListener
		(
			new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					if(mUserList != null && mUserList.size()>0)
					{
						int index = position;
						// Only one header is allowed for; with a header present, position 1 maps
						// to the first user.
						if(mListView.getHeaderViewsCount() != 0)
						{
							index--;
						}
						// Clicks on the footer view fall outside the list
						if (index < 0 || index >= mUserList.size())
							return;
						UserInfoNode node = mUserList.get(index);
						PaikuUtils.startUserDetailActivity(node, getActivity());
					}
				}
			}
		);
		mListView.setOnScrollListener(mOnScrollList);

        // The host activity must be a BaseActivity that supplies the shared pull-to-refresh
        // attacher.
        mPullToRefreshAttacher = ((BaseActivity) getActivity()).getPullToRefreshAttacher();

        // Get the ViewGroup for setting an header view
        PullToRefreshLayout ptrLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		// set a OnRefreshListener to listen for when the user is wanting to refresh.
        ptrLayout.setPullToRefreshAttacher(mPullToRefreshAttacher, new PullToRefreshAttacher.OnRefreshListener()
        {
            @Override
            public void onRefreshStarted(View view)
            {
                // A pull restarts from page 1, and because isRefreshing is set the reply replaces
                // the list rather than extending it.
                refreshFollowing();
            }
        });
	}
	
	// Display waiting.
	private void displayWaiting()
	{
		if (mListView != null)
			mListView.setVisibility(View.INVISIBLE);
		if (mErrorView != null)
			mErrorView.setVisibility(View.INVISIBLE);
		if (mWaitingView != null)
			mWaitingView.setVisibility(View.VISIBLE);
	}

	// Display list.
	private void displayList()
	{
		if (mListView != null)
			mListView.setVisibility(View.VISIBLE);
		if (mErrorView != null)
			mErrorView.setVisibility(View.INVISIBLE);
		if (mWaitingView != null)
			mWaitingView.setVisibility(View.INVISIBLE);
	}

	// Display error.
	private void displayError(String msg)
	{
		if (mListView != null)
			mListView.setVisibility(View.INVISIBLE);
		if (mWaitingView != null)
			mWaitingView.setVisibility(View.INVISIBLE);
		if (mErrorView != null && mIvError != null)
		{
			mErrorView.setVisibility(View.VISIBLE);
			// A message outside these four keeps the previous image but still becomes the tag.
			if (msg.equals(getResources().getString(R.string.str_no_network)))
				mIvError.setImageResource(R.drawable.ic_no_network);
			else if (msg.equals(getResources().getString(R.string.str_no_login)))
				mIvError.setImageResource(R.drawable.ic_no_login);
			else if (msg.equals(getResources().getString(R.string.str_no_content)))
				mIvError.setImageResource(R.drawable.ic_no_content);
			else if (msg.equals(getResources().getString(R.string.str_no_comment)))
				mIvError.setImageResource(R.drawable.ic_no_comment);
			mIvError.setTag(msg);
		}
	}
	
	private void refreshFollowing()
	{
		// Setting isRefreshing makes the next reply replace the list instead of appending, and
		// clear the pull indicator.
		currentPageIndex = 1;
		isRefreshing = true;
		
		getFollowing();
	}
	
	private AbsListView.OnScrollListener mOnScrollList = new AbsListView.OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// 是否触底
			if ((firstVisibleItem + visibleItemCount) >= totalItemCount)
			{
				// 是否加入FooterView
				if (mListView.getFooterViewsCount() > 0)
				{
					// 判断是否正在请求接口
					if (mRequestIdFollowing == -1)
						getFollowing();
				}
			}
		}
	};
	
	private void getFollowing()
	{
		// Cleared before the call so the new request's id replaces any earlier one; an older reply
		// then no longer matches and is dropped.
		mRequestIdFollowing = -1;
		// Post-increment sends the current page and moves on to the next, so after a refresh this
		// asks for page 1 and leaves 2 for the next scroll load. The page size of 30 must stay
		// equal to the 30 tested in onSuccess. Without arguments (the Friends page) this is the
		// signed-in user's following list; follow.FollowActivity passes its extras: the user id
		// and the list type (1 following, 2 followers).
		Bundle args = getArguments();
		mRequestIdFollowing = PaikuServerClient.Instance().getRelationList(args != null ? args.getInt("com.jalvebex.paiku.usertype") : 1,
				currentPageIndex++, PaikuServerClient.DEFAULT_PAGE_COUNT, args != null ? args.getLong("com.jalvebex.paiku.userid") : 0L, mHttpHandler);
	}
    private HttpHandler mHttpHandler = new HttpHandler()
	{
		@Override
		public void onStart(HttpResponse hr)
		{

		}
		
		@Override
		@SuppressWarnings("unchecked")
		public void onSuccess(HttpResponse hr)
		{
			// Only the newest request is handled, and only while the fragment is attached. Its id
			// goes back to -1 when done, which lets onScroll start the next page.
			if (hr.requestId == mRequestIdFollowing && isAdded())
			{
				// rs stays -1 if parsing throws, so an unreadable reply ends in onError below.
				int rs = -1;
				ArrayList<UserInfoNode> tempArray = new ArrayList<UserInfoNode>();
				try
				{
					HashMap<String, Object> map = XMLReader.parseToHashMap(hr.getResponseString());
					rs = PaikuServerApi.getResponseCode(map);
					if(rs != 0)
					{
						onError(hr);
						return;
					}
					// UserInfo may be a list or a single map; list entries that are not maps are
					// skipped, and any other shape yields an empty page.
					Object userListObj = ((HashMap<String, Object>) map.get("response")).get("UserList");
					if(userListObj instanceof HashMap)
					{
						Object infoObj = ((HashMap<String, Object>)userListObj).get("UserInfo");
						if (infoObj instanceof ArrayList)
						{
							Iterator<Object> it = ((ArrayList<Object>)infoObj).iterator();
				            while(it.hasNext())
				            {
				            	Object tempObj = it.next();
				                if (tempObj instanceof HashMap<?,?>)
				                {
				                	tempArray.add(new UserInfoNode((HashMap<String, Object>)tempObj));
				                }
				            }
						} 
						else if (infoObj instanceof HashMap<?,?>)
						{
							tempArray.add(new UserInfoNode((HashMap<String, Object>)infoObj));
						}
					}
				}
				catch (XmlPullParserException e)
				{
				}
				catch (IOException e)
				{
				}
				// Past this check the reply parsed with code 0; a page of 30 users then keeps the
				// footer so the next scroll asks for more, while 12, say, removes it and ends
				// paging.
				if (rs != 0)
				{
					onError(hr);
					return;
				}
				//加载更多
				if (tempArray.size() < 30)
					removeFooterView();
				else
					addFooterView();

				//刷新成功
				if (isRefreshing)
				{
                    // An empty refresh keeps the old entries; the no-content error shows only if
                    // the list was already empty.
                    mPullToRefreshAttacher.setRefreshComplete();
					// need to clear data
					if (tempArray.size() > 0)
					{
						mUserList.clear();
						mUserList.addAll(tempArray);
					}
					// need to refresh data
					if (mUserList.size() > 0)
						displayList();
					else
						displayError(getResources().getString(R.string.str_no_content));
					isRefreshing = false;
				}
				//加载更多成功
				else if (tempArray.size() > 0)
				{
					// An empty load-more reply adds nothing; its footer was already removed above.
					mUserList.addAll(tempArray);
				}
				mAdapter.notifyDataSetChanged();
				mRequestIdFollowing = -1;
			}
		}
		
		@Override
		public void onError(HttpResponse hr)
		{
			if (hr.requestId == mRequestIdFollowing && isAdded())
			{
				int rs = -1;
				try
				{
					// The error body is parsed only for its response code; a failed parse leaves
					// rs at -1, which is handled like a network error.
					HashMap<String, Object> map = XMLReader.parseToHashMap(hr.getResponseString());
					rs = PaikuServerApi.getResponseCode(map);
				}
				catch (XmlPullParserException e)
				{

				}
				catch (IOException e)
				{

				}
				// need to refresh data
				if (isRefreshing)
				{
                    mPullToRefreshAttacher.setRefreshComplete();
					//显示下错误信息
					if (mUserList == null || mUserList.size() <= 0)
					{
						// With nothing to show, the error replaces the list; code 39 picks the
						// no-login message, whose tag later sends a tap on the image to
						// LoginActivity.
						if (rs == 39)
							displayError(getString(R.string.str_no_login));
						else
							displayError(getString(R.string.str_no_network));
					}
					else
					{
						// Entries already shown stay on screen and the error is only toasted.
						if (rs == 39)
							PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
						else
							PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
					}
					isRefreshing = false;
				}
				//加载更多失败
				else
				{
					if(rs == 39)
					{
						PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
					}
					else
					{
						PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
					}
					// Removing the footer stops onScroll from retrying; only a reply with a full
					// page adds it back.
					removeFooterView();
				}
				mAdapter.notifyDataSetChanged();
				mRequestIdFollowing = -1;
			}
		}
		
		@Override
		public void onRetry(HttpResponse hr)
		{
			
		}
		
		@Override
		public void onCancel(HttpResponse hr)
		{
			
		}
	};
	
	private void removeFooterView()
	{
		// Only mFooterView is ever added as a footer, so a non-zero count means it is attached.
		if (mListView.getFooterViewsCount() != 0)
			mListView.removeFooterView(mFooterView);
	}
	
	private void addFooterView()
	{
		// Removing first keeps the footer from being added twice after consecutive full pages.
		removeFooterView();
		mListView.addFooterView(mFooterView);
	}
	
	/**
	 * Draws one row per entry in mUserList; the footer row comes from the ListView, not from this
	 * adapter.
	 */
	private class FollowingAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			int iCount = 0;
			if (mUserList != null && mUserList.size() > 0)
				iCount = mUserList.size();
			return iCount;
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			// Rows are recycled: a new row stores its child views in a ViewHolder tag so later
			// reuse skips the lookups.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.user_list_item, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.user_list_item_tv_name);
				holder.tvTime = (TextView) convertView.findViewById(R.id.user_list_item_tv_time);
				holder.ivHead = (UserHeadIcon) convertView.findViewById(R.id.user_list_item_iv_headicon);
				holder.ivFollowEachOther = (ImageView) convertView.findViewById(R.id.user_list_item_iv);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			if (mUserList != null && mUserList.size() > 0)
			{
				UserInfoNode ctNode = mUserList.get(position);
				holder.tvName.setText(ctNode.userNickName);
				// A date of 0 leaves the second line blank; otherwise the relative time is
				// followed by one caption when the type is 0 and another for any other type.
				if(ctNode.userTimelinedate == 0)
				{
					holder.tvTime.setText("");
				}
				else
				{
					String strTime =  PaikuUtils.getUpdateTime(ctNode.userTimelinedate, false);
					if(ctNode.userTimelinetype == 0)
					{
						strTime += ("上传了视频:"+ctNode.userTimelineDesc);
					}
					else
					{
						strTime += ("喜欢了视频:"+ctNode.userTimelineDesc);
					}
					holder.tvTime.setText(strTime);
				}
				// The user id is passed as text along with the icon URL and the default head
				// image.
				PaikuUtils.setHeadIcon(holder.ivHead, R.drawable.ic_default_head_small, ctNode.userHeadIconUrl, ctNode.userId + "");
				//是否双向关注
				if(ctNode.relationShip == 3)
				{
					holder.ivFollowEachOther.setVisibility(View.VISIBLE);
				}
				else
				{
					holder.ivFollowEachOther.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

		/**
		 * Holds the views looked up once per inflated row.
		 */
		class ViewHolder
		{
			TextView tvName;
			TextView tvTime;
			//用户头像
			UserHeadIcon ivHead;
			//双向关注
			ImageView ivFollowEachOther;
		}
	}
}
