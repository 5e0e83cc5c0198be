/*
 * Shows the signed-in user's followers as a paged list, fetched from the server by getRelationList
 * with relation type 2. A refresh (first load, pull-to-refresh, error-icon tap or broadcast)
 * resets to page 1 and replaces the list; scrolling to the load-more footer appends the next page.
 * Responses arrive in mHttpHandler, which ignores any request id other than mRequestIdFollowers
 * and switches the screen between the waiting, list and error views. It also counts new followers
 * for the parent tab badge and the application-wide counter, which broadcasts received while the
 * view exists can update.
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

import org.xmlpull.v1.XmlPullParserException;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class FollowersFragment extends Fragment {
	private static final String TAG=FollowersFragment.class.getSimpleName();
	
	/**
	 * Shared by the hosting PaikuActivity; its refresh indicator is only stopped in the response
	 * handlers via setRefreshComplete.
	 */
	private PullToRefreshAttacher mPullToRefreshAttacher;
	
	/**
	 * True while a page-1 reload is pending, so the handlers replace rather than append and stop
	 * the pull indicator; cleared when that response is handled.
	 */
	private boolean isRefreshing = false;
	/**
	 * The page the next getFollowers call will request; it is read and then incremented there.
	 */
	private int currentPageIndex = 0;
	
	private LayoutInflater mInflater=null;
	
	private ListView mListView=null;
	private View mFooterView = null;
	private View mWaitingView=null;
	private View mErrorView=null;
	private ImageView mIvError=null;
	
	private FollowersAdapter mAdapter=null;
	
	/**
	 * Id of the request in flight, or -1 when none, which is the only state in which scrolling may
	 * start another page load.
	 */
	private int mRequestIdFollowers=-1;
	/**
	 * Backing data for FollowersAdapter; created fresh in each onCreateView, so returning to this
	 * fragment starts from an empty list.
	 */
	private ArrayList<UserInfoNode> mUserList=null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater=inflater;
		mUserList = new ArrayList<UserInfoNode>();
		final View rootView = inflater.inflate(R.layout.fragment_home_page_timeline, container, false);
		initView(rootView);
		
		displayWaiting();
		refreshFans();

		registerNotifyReceiver();
		
		return rootView;
	}

    @Override
    public void onDestroyView() {
    	unregisterNotifyReceiver();
        super.onDestroyView();
    }
    
    public void updateView(){
    	//这里不需要刷新
    }
    
	private void initView(final View rootView){
		mFooterView=mInflater.inflate(R.layout.timeline_load_more, null);
		mListView = (ListView) rootView.findViewById(R.id.timeline_listView);
		mWaitingView = rootView.findViewById(R.id.view_progressbar_waiting);
		mErrorView = rootView.findViewById(R.id.view_error);
		mIvError =(ImageView)rootView.findViewById(R.id.iv_error);
		mIvError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The tag is the message string set in displayError, so the error image works as a
            	// login link after a not-logged-in error and as a retry button otherwise.
            	if (mIvError.getTag().equals(getString(R.string.str_no_login))){
            		startActivity(new Intent(getActivity(), LoginActivity.class));
            	}else{
            		displayWaiting();
                	refreshFans();
            	}
            }
        });

		// ListView on older platform versions only accepts footers added before setAdapter, so the
		// footer is attached once here and removed again; later addFooterView calls then work.
		addFooterView();
		mListView.setAdapter(mAdapter=new FollowersAdapter());
		removeFooterView();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if ((mUserList!=null)&&(mUserList.size()>0)){
					// List positions count header views, so the position is shifted by one to
					// index into mUserList when a header exists.
					if (mListView.getHeaderViewsCount()!=0){
						position--;
					}
					// the load-more footer sits past the last user
					if (position>=mUserList.size()){
						return;
					}
					UserInfoNode node=mUserList.get(position);
					// Opening a new follower clears its flag and lowers the application's new-fan
					// count by one; the adapter refresh that hides the indicator is posted 200 ms
					// later instead of running at once.
					if (node.isNew>0){
						node.isNew=0;
						PaikuApplication app=(PaikuApplication)getActivity().getApplication();
						app.setNewsFanCount(app.getNewsFanCount()-1);
						mListView.postDelayed(new Runnable() {
		            		public void run() {
		            			mAdapter.notifyDataSetChanged();
		            		}
		            	},200);
					}
					PaikuUtils.startUserDetailActivity(node,getActivity());
				}
			}
		});
		// Must be set after mAdapter exists, since the listener can call getFollowers and the
		// handlers refresh the adapter.
		mListView.setOnScrollListener(mOnScrollList);

		//PullToRefresh
		mPullToRefreshAttacher=((PaikuActivity)getActivity()).getPullToRefreshAttacher();
		final PullToRefreshLayout ptrLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        ptrLayout.setPullToRefreshAttacher(mPullToRefreshAttacher, new PullToRefreshAttacher.OnRefreshListener() {
            @Override
            public void onRefreshStarted(View view) {
            	refreshFans();
            }
        });
	}
	
	/**
	 * displayWaiting, displayList and displayError each make exactly one of the three views
	 * visible; null checks let them run before initView has found the views.
	 */
	private void displayWaiting(){
    	if (mListView!=null){
    		mListView.setVisibility(View.INVISIBLE);
    	}
    	if (mErrorView!=null){
    		mErrorView.setVisibility(View.INVISIBLE);
    	}
    	if (mWaitingView!=null){
    		mWaitingView.setVisibility(View.VISIBLE);
    	}
    }
    
    private void displayList(){
    	if (mListView!=null){
    		mListView.setVisibility(View.VISIBLE);
    	}
    	if (mErrorView!=null){
    		mErrorView.setVisibility(View.INVISIBLE);
    	}
    	if (mWaitingView!=null){
    		mWaitingView.setVisibility(View.INVISIBLE);
    	}
    }
    
    private void displayError(String msg){
    	if (mListView!=null){
    		mListView.setVisibility(View.INVISIBLE);
    	}
    	if (mWaitingView!=null){
    		mWaitingView.setVisibility(View.INVISIBLE);
    	}
    	// Only the four known messages change the icon; any other text keeps the previous image
    	// but still becomes the tag read by the click handler.
    	if ((mErrorView!=null)&&(mIvError!=null)){
    		mErrorView.setVisibility(View.VISIBLE);
    		if (msg.equals(getResources().getString(R.string.str_no_network))){
    			mIvError.setImageResource(R.drawable.ic_no_network);
    		}else if (msg.equals(getResources().getString(R.string.str_no_login))) {
				mIvError.setImageResource(R.drawable.ic_no_login);
			}else if (msg.equals(getResources().getString(R.string.str_no_content))){
    			mIvError.setImageResource(R.drawable.ic_no_content);
    		}else if (msg.equals(getResources().getString(R.string.str_no_comment))){
    			mIvError.setImageResource(R.drawable.ic_no_comment);
    		}
    		mIvError.setTag(msg);
    	}
    }
    
    /**
     * A refresh always restarts at page 1, whatever pages were loaded before.
     */
    private void refreshFans(){
    	currentPageIndex = 1;
    	isRefreshing = true;
    	getFollowers();
    }
    
    private void getFollowers(){
    	// Requests page currentPageIndex then increments it: after refreshFans the request asks
    	// for page 1 and the index becomes 2, so the next scroll load asks for page 2.
    	mRequestIdFollowers = -1;
    	mRequestIdFollowers = PaikuServerClient.Instance().getRelationList(2,currentPageIndex++,PaikuServerClient.DEFAULT_PAGE_COUNT,0L,mHttpHandler);
    }
    
    private void removeFooterView() {
		// Guards against removing when no footer is attached; the footer is the only footer this
		// list gets.
		if (mListView.getFooterViewsCount() != 0) {
			mListView.removeFooterView(mFooterView);
		}
	}

	private void addFooterView() {
		removeFooterView();// 防止二次添加
		mListView.addFooterView(mFooterView);
	}
    
    private AbsListView.OnScrollListener mOnScrollList = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        	// totalItemCount includes the footer, so with 30 users and the footer (31 items) a
        	// load starts once firstVisibleItem + visibleItemCount reaches 31; the -1 check stops
        	// repeated scroll events from firing duplicate requests.
        	if (firstVisibleItem + visibleItemCount >= totalItemCount 
					&& mListView.getFooterViewsCount() > 0 && mRequestIdFollowers == -1) {
				getFollowers();
			}
        }
    };
    
    private HttpHandler mHttpHandler = new HttpHandler() {

        @Override
        public void onCancel(HttpResponse rsp) {
        }

        @Override
        public void onError(HttpResponse rsp) {
        	// Stays -1 when the body cannot be parsed, which is then reported as a network error.
        	int code=-1;
            if (rsp.requestId == mRequestIdFollowers && isAdded()) {
            	try {
					HashMap<String, Object> hash = XMLReader.parseToHashMap(rsp.getResponseString());
					code=PaikuServerApi.getResponseCode(hash);
				} catch (XmlPullParserException e) {
				} catch (IOException e) {
				}
				// A failed refresh with nothing on screen shows the full error view; with data
				// already shown it only toasts so the list stays visible. Code 39 is treated as
				// not logged in in every branch.
				if (isRefreshing){
					mPullToRefreshAttacher.setRefreshComplete();
					if ((mUserList==null)||(mUserList.size()<=0)){
						if (code==39){
							displayError(getString(R.string.str_no_login));
						}else{
							displayError(getString(R.string.str_no_network));
						}
					}else{
						if (code==39){
							PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
						}else{
							PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
						}
					}
					isRefreshing=false;
				}else{
					if (code==39){
						PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
					}else{
						PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
					}
					// A failed page load drops the footer, so further scrolling no longer retries
					// automatically.
					removeFooterView();
				}
				
				mAdapter.notifyDataSetChanged();
				// Freeing the slot lets the next scroll or refresh issue a new request.
				mRequestIdFollowers = -1;
            }
        }

        @SuppressWarnings("unchecked")
		@Override
        public void onSuccess(HttpResponse rsp) {
            if (rsp.requestId == mRequestIdFollowers && isAdded()) {
            	int code=-1;
				ArrayList<UserInfoNode> tempArray = new ArrayList<UserInfoNode>();
				try {
					HashMap<String, Object> hash = XMLReader.parseToHashMap(rsp.getResponseString());
					code=PaikuServerApi.getResponseCode(hash);
					// A non-zero server code is handled by onError, which also resets
					// mRequestIdFollowers, so this method returns at once.
					if (code!=0){
						onError(rsp);
						return;
					}
					hash = (HashMap<String, Object>)hash.get("response");
					Object o=hash.get("UserList");
					if (o instanceof HashMap){
						o=((HashMap<String,Object>)o).get("UserInfo");
						// UserInfo may hold a list of entries or a single map when the response
						// has one user, so both shapes are accepted; elements of other types are
						// skipped.
						if (o instanceof ArrayList){
							for (Object item : (ArrayList<Object>)o){
								if (item instanceof HashMap){
									tempArray.add(new UserInfoNode((HashMap<String,Object>)item));
								}
							}
						}else if (o instanceof HashMap){
							tempArray.add(new UserInfoNode((HashMap<String,Object>)o));
						}
					}
				} catch (XmlPullParserException e) {
				} catch (IOException e) {
				}
				// Reached with a non-zero code only when parsing threw before the code was read,
				// leaving it -1.
				if (code!=0){
					onError(rsp);
				}else{
					// A page of fewer than 30 entries is taken as the last one, so the footer and
					// thus further scroll loading are switched off.
					if (tempArray.size() < 30) {
						//不足30条则没有更多
						removeFooterView();
					} else {
						addFooterView();
					}
					if (isRefreshing){
						mPullToRefreshAttacher.setRefreshComplete();
						// An empty refresh result leaves the current list in place rather than
						// clearing it.
						if (tempArray.size()>0){
							mUserList.clear();
							
							//刷新新粉丝个数
							int newCount=0;
							// Counts only the leading run of new entries and stops at the first
							// old one: flags 1, 1, 0, 1 give newCount 2.
							for (UserInfoNode aNode : tempArray) {
								if (aNode.isNew>0){
									newCount++;
								}else{
									break;
								}
							}
							if (newCount>0){
								mAlreadyHasNews=true;
								//通知tab能更新ui显示有消息
								((FriendPageFragment)getParentFragment()).setTabWithNotify(true,1);
							}else{
								mAlreadyHasNews=false;
								//通知tab能更新ui显示没有消息
								((FriendPageFragment)getParentFragment()).setTabWithNotify(false,1);
							}
							PaikuApplication app=(PaikuApplication)getActivity().getApplication();
							app.setNewsFanCount(newCount);

							mUserList.addAll(tempArray);
						}

						// The error view with the no-content message appears only when both the
						// reply and the existing list are empty.
						if (mUserList.size() > 0) {
							displayList();
						} else {
							displayError(getResources().getString(R.string.str_no_content));
						}
						isRefreshing=false;
					}else{
						if (tempArray.size()>0){
							mUserList.addAll(tempArray);
						}
					}
					mAdapter.notifyDataSetChanged();
					mRequestIdFollowers = -1;
				}
            }
        }

        @Override
        public void onRetry(HttpResponse rsp) {
        }

        @Override
        public void onStart(HttpResponse rsp) {
        }
    };
    
    /**
     * Set when the last refresh found new followers, so a NewNotify broadcast does not reload the
     * list again while that state holds.
     */
    private boolean mAlreadyHasNews=false;
    private void registerNotifyReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvebex.paiku.NewNotify");
		intentFilter.addAction("com.jalvebex.paiku.ClearNotify");
		// Registered against the activity in onCreateView and unregistered in onDestroyView, so
		// the receiver is active only while the fragment's view exists.
		getActivity().registerReceiver(mNotifyReceiver, intentFilter);
	}

	private void unregisterNotifyReceiver() {
		getActivity().unregisterReceiver(mNotifyReceiver);
	}
	
	private BroadcastReceiver mNotifyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			PaikuApplication app=(PaikuApplication)getActivity().getApplication();
			if (action.equals("com.jalvebex.paiku.NewNotify")) {
				// A NewNotify with pending new fans always marks the tab; the list reloads only
				// when no new entries are already shown and the fragment is not on screen, both
				// its parent being visible and its own user-visible hint being needed to count as
				// on screen.
				if (app.getNewsFanCount()>0){
					boolean isVisible=getParentFragment().isVisible();
					if (isVisible&&getUserVisibleHint()){
						isVisible=true;
					}else{
						isVisible=false;
					}
					if ((!mAlreadyHasNews)&&(!isVisible)){
						// Scrolls back to the top before reloading, since a refresh replaces the
						// list from page 1.
						mListView.setSelection(0);
						displayWaiting();
						refreshFans();
					}
					//通知tab能更新ui显示有消息
					((FriendPageFragment)getParentFragment()).setTabWithNotify(true,1);
				}
			}else if (action.equals("com.jalvebex.paiku.ClearNotify")) {
				// ClearNotify only removes the tab mark once the application's new-fan count has
				// dropped to zero or below.
				if (app.getNewsFanCount()<=0){
					mAlreadyHasNews=false;
					//通知tab能更新ui显示没有消息
					((FriendPageFragment)getParentFragment()).setTabWithNotify(false,1);
				}
			}
		}
	};
    
    private class FollowersAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return ((mUserList==null)||(mUserList.size()<=0))?0:mUserList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the user node; the click handler reads
			// mUserList directly instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled through the ViewHolder stored in the row's tag, so every field
			// below must be set on each bind to overwrite values from the row's previous user.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.user_list_item, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.user_list_item_tv_name);
				holder.tvTime = (TextView) convertView.findViewById(R.id.user_list_item_tv_time);
				holder.ivHead = (UserHeadIcon) convertView.findViewById(R.id.user_list_item_iv_headicon);
				holder.ivFollowEachOther = (ImageView) convertView.findViewById(R.id.user_list_item_iv);
				holder.ivNewIndicator = (ImageView) convertView.findViewById(R.id.is_new_indicator);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			if ((mUserList!=null)&&(mUserList.size()>0)){
				UserInfoNode ctNode=mUserList.get(position);
				holder.tvName.setText(ctNode.userNickName);
				
				// A timeline date of 0 means no recent activity and blanks the line; otherwise the
				// time is followed by an uploaded-video text for type 0 and a liked-video text for
				// any other type.
				if (ctNode.userTimelinedate==0){
					holder.tvTime.setText("");
				}else{
					String strTime=PaikuUtils.getUpdateTime(ctNode.userTimelinedate, false);
					if (ctNode.userTimelinetype==0){
						strTime+="上传了视频:"+ctNode.userTimelineDesc;
					}else{
						strTime+="喜欢了视频:"+ctNode.userTimelineDesc;
					}
					holder.tvTime.setText(strTime);
				}
				
				
				//没有头像
            	//有头像，下载或加载本地缓存
				PaikuUtils.setHeadIcon(holder.ivHead, R.drawable.ic_default_head_small, ctNode.userHeadIconUrl,""+ctNode.userId);

				//关注关系
				if (ctNode.relationShip==3){
					holder.ivFollowEachOther.setVisibility(View.VISIBLE);
				}else{
					holder.ivFollowEachOther.setVisibility(View.INVISIBLE);
				}
				//是否是新的
				if (ctNode.isNew>0){
					holder.ivNewIndicator.setVisibility(View.VISIBLE);
				}else{
					holder.ivNewIndicator.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}

		class ViewHolder {
			TextView tvName;
			TextView tvTime;
			UserHeadIcon ivHead;
			ImageView ivFollowEachOther;
			ImageView ivNewIndicator;
		}
	}
}
