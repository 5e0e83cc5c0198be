/*
 * Shows a paged list of recommended users from the server, with pull-to-refresh, automatic loading
 * of further pages when scrolled to the bottom, a follow button per user and a marker on new
 * entries. onCreateView builds the views, shows the waiting view and asks for page 1. mHttpHandler
 * turns the XML reply into UserInfoNode objects and either replaces the list (refresh) or appends
 * to it (load more). isRefreshing, currentPageIndex and mRequestIdRecommand carry the state
 * between a request and its reply. A follow tap sets the follow bit at once, and mAddFriendHandler
 * clears it again if the request fails. A broadcast receiver reacts to new and cleared
 * notifications by refreshing and updating the parent fragment's tab marker.
 */
package com.jalvebex.paiku.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuLog;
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

/**
 * Must be hosted in a PaikuActivity and nested in a FriendPageFragment, because both are cast to
 * those types without checks.
 */
public class RecommandFragment  extends Fragment {

	private static final String TAG = RecommandFragment.class.getSimpleName();
	private PullToRefreshAttacher mPullToRefreshAttacher;
	/**
	 * True from refreshRecommand until its reply is handled. A reply that arrives while it is set
	 * replaces the list and ends the pull-to-refresh indicator; otherwise the reply is appended as
	 * a further page.
	 */
	private boolean isRefreshing = false;
	/**
	 * Number of the next page to request. refreshRecommand sets it to 1 and getRecommand
	 * post-increments it, so after a refresh the first load-more asks for page 2.
	 */
	private int currentPageIndex = 0;
	private LayoutInflater mInflater = null;
	private ListView mListView = null;
	/**
	 * Doubles as the load-more switch: onScroll only fetches another page while this footer is
	 * attached to the list.
	 */
	private View mFooterView = null;
	private View mWaitingView = null;
	private View mErrorView = null;
	private ImageView mIvError = null;
	private RecommandAdapter mAdapter = null;
	/**
	 * Request id of the list request in flight, or -1 when none is pending. Replies carrying any
	 * other id are ignored, and onScroll waits for -1 so it does not send duplicate requests.
	 */
	private int mRequestIdRecommand = -1;
	/**
	 * Backing data for mAdapter. It is created fresh in onCreateView and is only cleared by a
	 * refresh that returns at least one user.
	 */
	private ArrayList<UserInfoNode> mUserList = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		mUserList = new ArrayList<UserInfoNode>();
		View rootView = inflater.inflate(R.layout.fragment_home_page_timeline, container,false);

		initView(rootView);
		displayWaiting();
		refreshRecommand();
		registerNotifyReceiver();
		
		return rootView;
	}
	
	
	@Override
	public void onDestroyView() {
		// Pairs with registerNotifyReceiver in onCreateView, so each view lifetime registers the
		// receiver once.
		unregisterNotifyReceiver();
		super.onDestroyView();
	}


	public void updateView() {
		
	}
	
	private void initView(View rootView){
		mFooterView = mInflater.inflate(R.layout.timeline_load_more, null);
		
		mListView = (ListView) rootView.findViewById(R.id.timeline_listView);
		mWaitingView = rootView.findViewById(R.id.view_progressbar_waiting);
		mErrorView = rootView.findViewById(R.id.view_error);
		mIvError = (ImageView) rootView.findViewById(R.id.iv_error);
		mIvError.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// displayError stores its message as the image tag. The no-login message opens the
				// login screen; any other error retries the first page.
				if(mIvError.getTag().equals(getString(R.string.str_no_login))) {
					startActivity(new Intent(RecommandFragment.this.getActivity(), LoginActivity.class));
				} else {
					displayWaiting();
					refreshRecommand();
				}
			}
		});
		
		// The footer is added before setAdapter so the ListView can take footers later, then
		// removed at once so it only appears when a full page has arrived.
		addFooterView();
		mListView.setAdapter(mAdapter = new RecommandAdapter());
		removeFooterView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(mUserList != null && mUserList.size() > 0) {
					// One is subtracted whenever any header exists. With one header, a click at
					// position 3 maps to mUserList index 2.
					if(mListView.getHeaderViewsCount() != 0) 
						position = position -1;
					
					// the footer view is not a user item
					if(position < 0 || position >= mUserList.size()) {
						return;
					}
					
					UserInfoNode node = mUserList.get(position);
					// Opening a new entry clears its marker and lowers the app-wide
					// new-recommendation count by one. The redraw is posted 200 ms later rather
					// than done inside the click callback.
					if(node.isNew > 0) {
						node.isNew = 0;
						PaikuApplication app = (PaikuApplication) getActivity().getApplication();
						app.setNewsRecommendCount(app.getNewsRecommendCount()-1);		
						mListView.postDelayed(new Runnable() {
							@Override
							public void run() {
								mAdapter.notifyDataSetChanged();
							}
						}, 200);
					}
					PaikuUtils.startUserDetailActivity(node, getActivity());
				}
			}
		});
		mListView.setOnScrollListener(mOnScrollList);
		
		// The attacher is shared with the host activity; each pull-down restarts from page 1.
		mPullToRefreshAttacher = ((PaikuActivity) getActivity()).getPullToRefreshAttacher();
        PullToRefreshLayout ptrLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        ptrLayout.setPullToRefreshAttacher(mPullToRefreshAttacher, new PullToRefreshAttacher.OnRefreshListener() {
			@Override
			public void onRefreshStarted(View view) {
				refreshRecommand();
			}
		});
	}
	
	private void displayWaiting(){
		if(mListView != null) {
			mListView.setVisibility(View.INVISIBLE);
		}
		if(mErrorView != null) {
			mErrorView.setVisibility(View.INVISIBLE);
		}
		if(mWaitingView != null) {
			mWaitingView.setVisibility(View.VISIBLE);
		}
	}
	
	private void displayList(){
		if(mListView != null) {
			mListView.setVisibility(View.VISIBLE);
		}
		if(mErrorView != null) {
			mErrorView.setVisibility(View.INVISIBLE);
		}
		if(mWaitingView != null) {
			mWaitingView.setVisibility(View.INVISIBLE);
		}
	}
	
	private void displayError(String msg) {
		if(mListView != null) {
			mListView.setVisibility(View.INVISIBLE);
		}
		if(mWaitingView != null) {
			mWaitingView.setVisibility(View.INVISIBLE);
		}
		if(mErrorView != null && mIvError != null) {
			mErrorView.setVisibility(View.VISIBLE);
			// Picks an image by comparing the message with known strings. An unknown message keeps
			// whatever image was shown before but still updates the tag.
			if(msg.equals(getResources().getString(R.string.str_no_network))) {
				mIvError.setImageResource(R.drawable.ic_no_network);
			} else if(msg.equals(getResources().getString(R.string.str_no_login))) {
				mIvError.setImageResource(R.drawable.ic_no_login);
			} else if(msg.equals(getResources().getString(R.string.str_no_content))) {
				mIvError.setImageResource(R.drawable.ic_no_content);
			} else if(msg.equals(getResources().getString(R.string.str_no_comment))) {
				mIvError.setImageResource(R.drawable.ic_no_comment);
			}
			mIvError.setTag(msg);
		}
	}
	
	private void refreshRecommand(){
		// Resets to page 1 and marks the request as a refresh, so its reply replaces the list
		// rather than appending to it.
		currentPageIndex = 1;
		isRefreshing = true;
		getRecommand();
	}
	
	private void getRecommand(){
		mRequestIdRecommand = -1;
		// Sends the current page number, then advances it, and remembers the request id so the
		// reply can be matched.
		mRequestIdRecommand = PaikuServerClient.Instance().getAuthRecommand(currentPageIndex++,PaikuServerClient.DEFAULT_PAGE_COUNT, mHttpHandler);
	}
	
	// 移除footer
	private void removeFooterView() {
		// Removal is guarded by the footer count because this list only ever holds the one footer.
		if(mListView.getFooterViewsCount() != 0) {
			mListView.removeFooterView(mFooterView);
		}
	}

	// footer放在header和content后面
	private void addFooterView() {
		// Removes first so the footer is never attached twice.
		removeFooterView();
		mListView.addFooterView(mFooterView);
	}
	
	private class RecommandAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Zero rows when the list is empty; the footer is counted separately by the ListView.
			int ret = 0;
			if(mUserList != null && mUserList.size() > 0){
				ret = mUserList.size();
			}
			return ret;
		}
		@Override
		public Object getItem(int position) {
			// Returns the position, not the user; rows read mUserList directly.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.user_list_recommend_item, null);
				holder = new ViewHolder();
				
				holder.tvName = (TextView) convertView.findViewById(R.id.user_list_item_tv_name);
				holder.ivHead = (UserHeadIcon) convertView.findViewById(R.id.user_list_item_iv_headicon);
				holder.ivFollowBtn = (ImageView)convertView.findViewById(R.id.user_list_item_iv);
				
				holder.ivNewIndicator = (ImageView) convertView.findViewById(R.id.is_new_indicator);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if(mUserList != null && mUserList.size() > 0) {
				UserInfoNode ctNode = mUserList.get(position);
				holder.tvName.setText(ctNode.userNickName);
				
				// The user id, turned into a string, is passed with the URL and the default small
				// head image.
				PaikuUtils.setHeadIcon(holder.ivHead, R.drawable.ic_default_head_small,	ctNode.userHeadIconUrl, ""+ ctNode.userId);
				
				// Bit 0x01 of relationShip marks a followed user, whose follow button is hidden;
				// other bits are ignored here.
				if((ctNode.relationShip & 0x01) > 0) {
					holder.ivFollowBtn.setVisibility(View.INVISIBLE);
				} else {
					holder.ivFollowBtn.setVisibility(View.VISIBLE);
				}
				// The position is stored on the button because rows are recycled; the listener
				// reads the tag when clicked, not the position at the time the row was bound.
				holder.ivFollowBtn.setTag(Integer.toString(position));
				holder.ivFollowBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(v.getTag().toString()); 
						UserInfoNode ctNode = mUserList.get(position);
						// The follow bit is set and the button hidden before the server answers.
						// The add-friend handler clears the bit again if the follow fails.
						mAddFriendNodes.put(PaikuServerClient.Instance().addFriend(ctNode.userId,mAddFriendHandler), ctNode);
						ctNode.relationShip = ctNode.relationShip | 0x01;
						v.setVisibility(View.INVISIBLE);
					}
				});
				
				// The marker is hidden for isNew of 0 or less.
				if(ctNode.isNew > 0) {
					holder.ivNewIndicator.setVisibility(View.VISIBLE);
				} else {
					holder.ivNewIndicator.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
		
		class ViewHolder {
			TextView tvName;
			UserHeadIcon ivHead;
			ImageView ivFollowBtn;
			ImageView ivNewIndicator;
		}
	}
	
	private AbsListView.OnScrollListener mOnScrollList = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
		@Override
		public void onScroll(AbsListView v, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// 判断是否滚动到底部
			if (firstVisibleItem + visibleItemCount >= totalItemCount && mListView.getFooterViewsCount() > 0
					&& mRequestIdRecommand == -1) {
				// Fires when the last visible row reaches the end of the list (footer included),
				// the footer is attached and no list request is pending.
				getRecommand();
			}
		}
	};
	
	private HttpHandler mHttpHandler = new HttpHandler() {
		@Override
		public void onSuccess(HttpResponse response) {
			// Stale replies and replies arriving after the fragment is detached are dropped.
			if(response.requestId == mRequestIdRecommand && isAdded()) {
				int rc = -1;
				ArrayList<UserInfoNode> tempArray = new ArrayList<UserInfoNode>();
				try {
					HashMap<String, Object> hash = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(hash);
					// The UserInfo element may parse as a list of maps for several users or as a
					// single map for one user; both shapes are handled. A parse failure leaves rc
					// at -1, which is then treated as an error.
					if(rc == 0) {
						HashMap<String, Object> responseHash = (HashMap<String, Object>) hash.get("response");
						Object value = responseHash.get("UserList");
						if(value instanceof HashMap<?, ?>){
							value = ((HashMap<String, Object>) value).get("UserInfo");
							if (value instanceof ArrayList<?>) {
								Iterator<?> i = ((ArrayList<?>) value).iterator();
								while (i.hasNext()) {
									Object item = i.next();
									if (item instanceof HashMap<?, ?>) {
										tempArray.add(new UserInfoNode((HashMap<String, Object>) item));
									}
								}
							}else if(value instanceof HashMap<?, ?>){
								tempArray.add(new UserInfoNode((HashMap<String, Object>) value));
							}
						}
					}
				} catch (XmlPullParserException e) {
				} catch (IOException e) {
				}
				
				// Any nonzero code goes to onError, which also resets mRequestIdRecommand.
				if(rc != 0) {
					onError(response);
				} else {
					// A reply of 30 or more users keeps the footer so scrolling can fetch another
					// page; fewer means no further pages.
					if(tempArray.size() < 30) {
						removeFooterView();
					} else {
						addFooterView();
					}
					if(isRefreshing){
						mPullToRefreshAttacher.setRefreshComplete();
							
						// An empty refresh keeps the old list, and the marker and count are not
						// updated.
						if(tempArray.size() > 0) {
							mUserList.clear();
							
							int newCount = 0;
							// Counts only the leading run of new entries. Flags [1,1,0,1] give
							// newCount 2, and the fourth entry is not counted.
							for(UserInfoNode aNode : tempArray) {
								if(aNode.isNew > 0) {
									newCount++;
								} else {
									break;
								}
							}
							if(newCount > 0) {
								mAlreadyHasNews = true;
								((FriendPageFragment)getParentFragment()).setTabWithNotify(true, 2);
							} else {
								mAlreadyHasNews = false;
								((FriendPageFragment)getParentFragment()).setTabWithNotify(false, 2);
							}
							PaikuApplication app = (PaikuApplication) getActivity().getApplication();
							app.setNewsRecommendCount(newCount);
							
							mUserList.addAll(tempArray);
						}
						
						if(mUserList.size() > 0) {
							displayList();
						} else {
							displayError(getResources().getString(R.string.str_no_content));
						}
						
						isRefreshing = false;
					} else {
						if(tempArray.size() > 0) {
							mUserList.addAll(tempArray);
						}
					}	
					// Clearing the request id last lets onScroll send the next page request.
					mAdapter.notifyDataSetChanged();
					mRequestIdRecommand = -1;
				}
			}
		}
		@Override
		public void onStart(HttpResponse response) {
		}
		@Override
		public void onCancel(HttpResponse response) {
		}
		@Override
		public void onRetry(HttpResponse response) {
		}
		@Override
		public void onError(HttpResponse response) {
			// Reached from the network layer or from onSuccess with a nonzero code. Only the
			// pending list request is handled.
			if(response.requestId == mRequestIdRecommand && isAdded()) {			
				int rc = -1;
				try {
					HashMap<String, Object> hash = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(hash);
				} catch (XmlPullParserException e1) {	
				} catch (IOException e1) {
				}
				if(isRefreshing){
					mPullToRefreshAttacher.setRefreshComplete();
					if(mUserList != null && mUserList.size() > 0) {
						// Response code 39 leads to the no-login message. With users already
						// shown, a toast is used so the list stays visible; with an empty list,
						// the full error view is shown instead.
						if(rc == 39) {
							PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
						} else {
							PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
						}
					} else {
						if(rc == 39) {
							displayError(getString(R.string.str_no_login));
						} else {
							displayError(getString(R.string.str_no_network));
						}
					}
					isRefreshing = false;
				} else {//loadmore
					// A failed load-more shows a toast and drops the footer, so scrolling does not
					// keep retrying the same page.
					if(rc == 39) {
						PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
					} else {
						PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
					}
					removeFooterView();
				}
				mAdapter.notifyDataSetChanged();
				mRequestIdRecommand = -1;
			}
		}
	}; 
	
	
	/** The user of each add-friend request in flight, by request id. */
	private HashMap<Integer, UserInfoNode> mAddFriendNodes = new HashMap<Integer, UserInfoNode>();
	
	private HttpHandler mAddFriendHandler = new HttpHandler() {
		@Override
		public void onSuccess(HttpResponse response) {
			// Response code 7021 also counts as success; either way, the user's entry is dropped
			// from mAddFriendNodes.
			int rc = -1;
			try {
				HashMap<String, Object> hash = XMLReader.parseToHashMap(response.getResponseString());
				rc = PaikuServerApi.getResponseCode(hash);
				PaikuLog.i(TAG, "add friend rc: " + rc);
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			}
			// 7021: already followed
			if(rc != 0 && rc != 7021) {
				// Any other code, including -1 from a parse failure, undoes the follow through
				// onError.
				onError(response);
			} else {
				mAddFriendNodes.remove(response.requestId);
			}
		}
		@Override
		public void onStart(HttpResponse response) {
		}
		@Override
		public void onCancel(HttpResponse response) {
		}
		@Override
		public void onRetry(HttpResponse response) {
		}
		@Override
		public void onError(HttpResponse response) {
			PaikuLog.e(TAG, "ADD FRIEND ERROR: " + response.getResponseString());
			// The entry is removed whether or not it is found. The follow bit is cleared and the
			// list redrawn, which shows the follow button again.
			UserInfoNode ctNode = mAddFriendNodes.remove(response.requestId);
			if(ctNode != null) {
				ctNode.relationShip = ctNode.relationShip & ~0x01;
				mAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Set by a refresh whose first entry is new and cleared when the count reaches zero; it stops
	 * further new-notify broadcasts from restarting the list.
	 */
	private boolean mAlreadyHasNews = false;
	
	private BroadcastReceiver mNotifyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both actions read the app-wide new-recommendation count kept by PaikuApplication.
			String action = intent.getAction();
			if(action != null) {
				PaikuApplication app = (PaikuApplication) getActivity().getApplication();
				if(action.equals("com.jalvebex.paiku.NewNotify")) {
					if(app.getNewsRecommendCount() > 0) {
						// The list is reloaded from the top only when no new entries are already
						// shown and this page is off screen, so a user who is looking at the list
						// is not interrupted.
						boolean visible = getParentFragment().isVisible() && getUserVisibleHint();
						if(!mAlreadyHasNews && !visible) {
							mListView.setSelection(0);
							displayWaiting();
							refreshRecommand();
						}
						((FriendPageFragment)getParentFragment()).setTabWithNotify(true, 2);
					}
				} else if(action.equals("com.jalvebex.paiku.ClearNotify")) {
					if(app.getNewsRecommendCount() <= 0) {
						mAlreadyHasNews = false;
						((FriendPageFragment)getParentFragment()).setTabWithNotify(false, 2);
					}
				}
			}
		}
	};
	
	/**
	 * Both notify actions are handled by the same receiver.
	 */
	private void registerNotifyReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvebex.paiku.NewNotify");
		intentFilter.addAction("com.jalvebex.paiku.ClearNotify");
		getActivity().registerReceiver(mNotifyReceiver, intentFilter);
	}
	
	private void unregisterNotifyReceiver() {
		getActivity().unregisterReceiver(mNotifyReceiver);
	}
}
