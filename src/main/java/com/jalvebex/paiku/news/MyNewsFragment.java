/*
 * Shows the user's incoming comment and activity entries from the server, page by page, in a
 * pull-to-refresh ListView. Exactly one of three states is visible: waiting, error or list.
 * refreshNews resets paging, and getMyNews sends a request for the next page. mHttpHandler parses
 * the XML reply into CommentNodes and either replaces the list (refresh) or appends to it (load
 * more). A load-more footer is kept only while full pages arrive, and the scroll listener asks for
 * another page when the end is reached. Unread counts are pushed to the application and to the
 * parent NewsPageFragment's tab, and a broadcast receiver reacts to new-notify and clear-notify
 * actions.
 */
package com.jalvebex.paiku.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.BaseActivity;
import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.HttpThumbnailView;
import com.jalvebex.paiku.Views.UserHeadIcon;
import com.jalvebex.paiku.content.CommentNode;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.usermanger.LoginActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParserException;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class MyNewsFragment extends Fragment
{
	private static final String TAG = MyNewsFragment.class.getSimpleName();
	/**
	 * True from refreshNews until its reply or error is handled. It decides whether results
	 * replace the list and whether the pull-to-refresh indicator is completed.
	 */
	private boolean isRefreshing = false;
	/**
	 * Page to request next. getMyNews post-increments it, so after refreshNews asks for page 1 it
	 * holds 2.
	 */
	int currentPageIndex = 0;
	private LayoutInflater mInflater = null;
	private ListView mListView = null;
	private View mFooterView = null;
	private View mWaitingView = null;
	private View mErrorView = null;
	private ImageView mIvError = null;
	private MyNewsAdapter mAdapter = null;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	/**
	 * Id of the outstanding request, or -1 when none is pending. Replies with any other id are
	 * dropped, and the scroll listener only starts a load while this is -1.
	 */
	private int mRequestIdNews = -1;
	private ArrayList<CommentNode> mCommentList = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// mInflater must be set before initView, which inflates the footer with it, and the list
		// must exist before the adapter first reads it.
		mInflater = inflater;
		mCommentList = new ArrayList<CommentNode>();
		View rootView = inflater.inflate(R.layout.fragment_home_page_timeline, container, false);
		initView(rootView);
		displayWaiting();
		refreshNews();
		// Paired with the unregister in onDestroyView, so each created view registers the receiver
		// exactly once.
		this.registerNotifyReceiver();
		return rootView;
	}
	@Override
    public void onDestroyView()
    {
    	this.unregisterNotifyReceiver();
    	super.onDestroyView();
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
		mIvError.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The tag holds the message last passed to displayError. A no-login error opens
				// the login screen, and any other error retries from page 1.
				if (mIvError.getTag().equals(getString(R.string.str_no_login)))
				{
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
				else
				{
					displayWaiting();
					refreshNews();
				}
			}
		});
		// The footer is added before setAdapter and then removed. On older Android versions
		// ListView only accepts footers later if one was present when the adapter was set.
		addFooterView();
		mAdapter = new MyNewsAdapter();
		mListView.setAdapter(mAdapter);
		this.removeFooterView();
		mListView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (mCommentList != null && mCommentList.size() > 0)
				{
					// With a header present, positions shift by one: position 1 maps to item 0.
					// The footer row yields an index past the end and is ignored.
					int index = mListView.getHeaderViewsCount() != 0 ? position - 1 : position;
					// the load-more footer sits past the last item
					CommentNode node = index < mCommentList.size() ? mCommentList.get(index) : null;
					if (node != null)
					{
						// Opening an unread entry marks it read locally and lowers the
						// application's unread count by one. The redraw that hides its indicator
						// is posted 200 ms later.
						if (node.isNew > 0)
						{
							node.isNew = 0;
							PaikuApplication application =							 
									(PaikuApplication) MyNewsFragment.this.getActivity().getApplication();
							application.setNewsMsgCount(application.getNewsMsgCount() - 1);
							mListView.postDelayed(new Runnable()
							{
								
								@Override
								public void run()
								{
									mAdapter.notifyDataSetChanged();
								}
							}, 200);
						}
						
						// Only the item id and thumbnail URL are carried into the detail screen.
						PaikuNode paikuNode = new PaikuNode();
						paikuNode.paikuId = node.itemId;
						paikuNode.paikuServerThumbUrl = node.itemThumb;
						PaikuUtils.startMovieDetailActivity(paikuNode, getActivity());
					}
				}
			}
		});

		mListView.setOnScrollListener(mOnScrollList);

		// The hosting activity must be a BaseActivity, or this cast throws.
		mPullToRefreshAttacher = ((BaseActivity) getActivity()).getPullToRefreshAttacher();
		// Get the PullToRefreshLayout from the fragment's layout and attach the refresh listener
		PullToRefreshLayout ptrLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		ptrLayout.setPullToRefreshAttacher(mPullToRefreshAttacher, new OnRefreshListener()
		{
			@Override
			public void onRefreshStarted(View view)
			{
				refreshNews();
			}
		});
	}

	/**
	 * displayWaiting, displayList and displayError each leave exactly one of the three views
	 * visible.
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
			// Picks the icon by matching msg against the string resources. An unmatched message
			// keeps the previous icon but still replaces the tag.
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
			mIvError.setTag(msg);
		}
	}
	
	private void refreshNews()
	{
		// Refresh always restarts at page 1, and the flag tells the handler to replace rather than
		// append.
		currentPageIndex = 1;
		isRefreshing = true;
		getMyNews();
	}

	private void getMyNews()
	{
		mRequestIdNews = -1;
		// The returned id marks this request as the one outstanding, which blocks further
		// scroll-triggered loads until a reply clears it.
		mRequestIdNews = PaikuServerClient.Instance().getCommentList(0, currentPageIndex++, PaikuServerClient.DEFAULT_PAGE_COUNT, mHttpHandler);
	}

	private HttpHandler mHttpHandler = new HttpHandler()
	{
		@Override
		public void onSuccess(HttpResponse response)
		{
			// Responses to any request other than the latest one, or after the fragment has left its
			// activity, are ignored.
			if (response.requestId == mRequestIdNews && isAdded())
			{
				int rc = -1;
				ArrayList<CommentNode> tempArray = new ArrayList<CommentNode>();
				try
				{
					// The expected shape is response → CommentList → CommentInfo. CommentInfo is a
					// list when there are several entries and a single map when there is one; any
					// other shape yields no entries.
					HashMap<String, Object> result = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(result);
					if (rc != 0)
					{
						// Calling onError here still passes its id check, because mRequestIdNews
						// has not been reset yet.
						onError(response);
						return;
					}
					Object value = ((HashMap) result.get("response")).get("CommentList");
					if (value instanceof HashMap)
					{
						value = ((HashMap) value).get("CommentInfo");
						if (value instanceof ArrayList)
						{
							Iterator<?> it = ((ArrayList<?>) value).iterator();
							while (it.hasNext())
							{
								Object data = it.next();
								if (data instanceof HashMap)
								{
									tempArray.add(new CommentNode((HashMap) data));
								}
							}
						}
						else if (value instanceof HashMap)
						{
							tempArray.add(new CommentNode((HashMap) value));
						}
					}
				}
				catch (XmlPullParserException e)
				{
				}
				catch (IOException e)
				{
				}
				// A parse exception leaves rc at -1, so that case is also routed to onError.
				if (rc != 0)
				{
					onError(response);
				}
				else
				{
					// A page with fewer than 30 entries is treated as the last one. For example,
					// 30 entries keep the footer and 12 remove it, which stops the scroll listener
					// from loading more.
					if (tempArray.size() < 30)
					{
						removeFooterView();
					}
					else
					{
						addFooterView();
					}
					if (isRefreshing)
					{
						mPullToRefreshAttacher.setRefreshComplete();
						// An empty refresh result leaves the old entries in place, and the
						// no-content error shows only if nothing was loaded before.
						if (tempArray.size() > 0) 
						{
							mCommentList.clear();
							// Counts only the unread entries at the top of the list, stopping at
							// the first read one. Flags 1,1,0,1 give a count of 2, which becomes
							// the application's unread count and sets the tab dot.
							int count = 0;
							Iterator<?> it = tempArray.iterator();
							while (it.hasNext()) 
							{
								CommentNode node = (CommentNode) it.next();
								if (node.isNew > 0) 
								{
									count++;
								}
								else 
								{
									break;
								}
							}
							if (count > 0) 
							{
								mAlreadyHasNews = true;
								((NewsPageFragment)getParentFragment()).setTabWithNotify(true, 0);
							}
							else 
							{
								mAlreadyHasNews = false;	
								((NewsPageFragment)getParentFragment()).setTabWithNotify(false, 0);
							}
							PaikuApplication application = 
									(PaikuApplication) MyNewsFragment.this.getActivity().getApplication();
							application.setNewsMsgCount(count);
							mCommentList.addAll(tempArray);
						}
						if (mCommentList.size() > 0)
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
						// Load more appends the page after the existing entries.
						if (tempArray.size() > 0)
						{
							mCommentList.addAll(tempArray);
						}
					}
					mAdapter.notifyDataSetChanged();
					// Clearing the id lets the scroll listener request the next page.
					mRequestIdNews = -1;
				}
			}
		}

		@Override
		public void onRetry(HttpResponse response)
		{
		}

		@Override
		public void onStart(HttpResponse response)
		{
		}

		@Override
		public void onError(HttpResponse response)
		{
			// Applies the same filter as onSuccess: only the latest request, and only while the
			// fragment is attached.
			if (response.requestId == mRequestIdNews && isAdded())
			{
				int rc = -1;
				try
				{
					HashMap<String, Object> result = XMLReader.parseToHashMap(response.getResponseString());
					// The code shows result code 39 as the no-login case; any other code, or a
					// reply that does not parse, is shown as a network error.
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
					// If entries are already shown, a failed refresh only shows a toast and keeps
					// the list visible. With nothing loaded, it switches to the full-screen error.
					if (mCommentList != null && mCommentList.size() > 0)
					{
						if (rc == 39) 
						{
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
					if (rc == 39) 
					{
						PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
					}
					else
					{
						PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
					}
					// A failed load-more drops the footer, so scrolling no longer retries on its
					// own; a pull to refresh restores it.
					removeFooterView();
				}
				mAdapter.notifyDataSetChanged();
				mRequestIdNews = -1;
			}
		}

		@Override
		public void onCancel(HttpResponse response)
		{
		}
	};

	private OnScrollListener mOnScrollList = new OnScrollListener()
	{
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// totalItemCount includes the footer, so this fires once the footer row is visible,
			// the footer exists and no request is pending.
			if ((firstVisibleItem + visibleItemCount >= totalItemCount) 
					&& mListView.getFooterViewsCount() > 0
					&& mRequestIdNews == -1)
			{
				getMyNews();
			}
		}
	};

	private void removeFooterView()
	{
		if (mListView.getFooterViewsCount() != 0)
		{
			mListView.removeFooterView(mFooterView);
		}
	}

	private void addFooterView()
	{
		// Removing first keeps at most one footer attached.
		removeFooterView();
		mListView.addFooterView(mFooterView);
	}

	private class MyNewsAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return (mCommentList != null && mCommentList.size() > 0) ? mCommentList.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			// getItem returns the position itself, not the CommentNode.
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

			// Row views are recycled, with their child views cached in a ViewHolder stored as the
			// row's tag.
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.mynews_list_item, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.comment_list_item_tv_name);
				holder.tvTime = (TextView) convertView.findViewById(R.id.comment_list_item_tv_time);
				holder.tvContent = (TextView) convertView.findViewById(R.id.comment_list_item_tv_content);
				holder.ivHead = (UserHeadIcon) convertView.findViewById(R.id.comment_list_item_iv_headicon);
				holder.ivPaiku = (HttpThumbnailView) convertView.findViewById(R.id.comment_list_item_iv);
				holder.ivPaiku.setVisibility(View.VISIBLE);
				holder.ivNewIndicator = (ImageView) convertView.findViewById(R.id.is_new_indicator);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			if (mCommentList != null && mCommentList.size() > 0)
			{
				CommentNode ctNode = mCommentList.get(position);
				holder.tvTitle.setText(ctNode.commenterName);
				holder.tvTime.setText(PaikuUtils.getUpdateTime(ctNode.commentCreated, false));
				String content = null;
				// Type 1 gets the reply label, 2 the favourited-my-video label, 3 the
				// shared-my-video label, and any other value the comment label.
				if (ctNode.commentType == 1) 
				{
					content = "回复我："+ctNode.comment;
				}
				else if (ctNode.commentType == 2)
				{
					content = "收藏了我的视频："+ctNode.comment;
				}
				else if (ctNode.commentType == 3)
				{
					content = "分享了我的视频："+ctNode.comment;
				}
				else
				{
					content = "评论我："+ctNode.comment;
				}
				holder.tvContent.setText(content);
				PaikuUtils.setHeadIcon(holder.ivHead, R.drawable.ic_default_head_small, ctNode.commenterHeadIcon,""+ctNode.commenterId);
				PaikuUtils.setThumbnail(holder.ivPaiku, ctNode.itemThumb, false);
				// The indicator is set in both branches because a recycled row may carry the
				// previous entry's state.
				if (ctNode.isNew > 0) 
				{
					holder.ivNewIndicator.setVisibility(View.VISIBLE);
				}
				else 
				{
					holder.ivNewIndicator.setVisibility(View.INVISIBLE);
				}
			}

			return convertView;
		}

		class ViewHolder
		{
			TextView tvTitle;
			TextView tvContent;
			TextView tvTime;
			UserHeadIcon ivHead;
			HttpThumbnailView ivPaiku;
			ImageView ivNewIndicator;
		}
	}
	
	//是否已有新消息
	private boolean mAlreadyHasNews = false;
	
	private void registerNotifyReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvebex.paiku.NewNotify");
		intentFilter.addAction("com.jalvebex.paiku.ClearNotify");
		// Registered on the activity, so getActivity must be non-null here and again when
		// unregistering.
		this.getActivity().registerReceiver(mNotifyReceiver, intentFilter);
	}
	
	private void unregisterNotifyReceiver()
	{
		this.getActivity().unregisterReceiver(mNotifyReceiver);
	}
	
	private BroadcastReceiver mNotifyReceiver = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	String strAction = intent.getAction();
        	if(strAction != null)
        	{
        		PaikuApplication application = 
        				(PaikuApplication) MyNewsFragment.this.getActivity().getApplication();
        		// When the application reports unread news, a full reload to the top happens only
        		// if none was already known and this tab is not both visible and selected by the
        		// user. The tab dot is set either way.
        		if (strAction.equals("com.jalvebex.paiku.NewNotify")) 
        		{
        			if (application.getNewsMsgCount() > 0) 
        			{
        				boolean isTabFocusedAndSwaped = MyNewsFragment.this.getParentFragment().isVisible()
								&& MyNewsFragment.this.getUserVisibleHint();
        				if (!mAlreadyHasNews && !isTabFocusedAndSwaped) 
        				{
        					mListView.setSelection(0);
							displayWaiting();
							refreshNews();
						}
        				((NewsPageFragment)getParentFragment()).setTabWithNotify(true, 0);
					}
				}
        		else if (strAction.equals("com.jalvebex.paiku.ClearNotify"))
        		{
        			// The flag and tab dot are cleared only once the application's unread count
        			// has reached zero or below.
        			if (application.getNewsMsgCount() <= 0) 
        			{
        				mAlreadyHasNews = false;
        				((NewsPageFragment)getParentFragment()).setTabWithNotify(false, 0);
					}
				}
        	}
        }
    };
}
