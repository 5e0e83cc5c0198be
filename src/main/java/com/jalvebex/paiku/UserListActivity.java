/*
 * Shows a paged list of users fetched from the Paiku server. The request used depends on the user
 * type passed in the intent. onCreate reads the intent extras, builds the views, shows the waiting
 * view and calls refreshInfo, which starts page 1 through getUsers. getUsers stores the request id
 * in mRequestIdUsers. mHttpHandler only handles the response whose id matches it. It parses the
 * XML into UserInfoNode items, appends them to mUserList, shows or hides the load-more footer, and
 * switches between the list, waiting and error views. The scroll listener asks for the next page
 * once the end is visible, the footer is present and no request is pending.
 */
package com.jalvebex.paiku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

/**
 * 显示用户列表
 */
public class UserListActivity extends Activity
{
	private ListView mListView = null;
	private View mFooterView = null;//列表末尾的loadmore
	
	private View mWaitingView = null;//等待网络时显示的view
	private View mErrorView = null;//网络不通、无内容、无登录时显示的view
	private ImageView mIvError = null;
	private UserListAdapter mAdapter = null;

	private ArrayList<UserInfoNode> mUserList = null;
	/**
	 * -1 means no request is pending. This gates scroll loading, and any other value filters
	 * handler callbacks to the current request.
	 */
	private int mRequestIdUsers = -1;//请求列表的requestid
	/**
	 * Page number of the next request. refreshInfo sets it to 1, getUsers post-increments it, and
	 * onError steps it back.
	 */
	private int pageIdx = 0;
	//进入此页面的userid
	private long mUserId = 0;
	private int mUserType = 0;//列表类型：0=推荐用户，3=关注的帐号，其他为关系列表
	private String mUserTitle = null;
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_videolist);
        //显示左上角图标
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // Without extras the defaults stay: user id 0, type 0 (recommended users) and a null
        // title.
        Bundle extras = getIntent().getExtras(); 
        if(extras != null)
        {
        	mUserId = extras.getLong("com.jalvebex.paiku.userid");
        	mUserTitle = extras.getString("com.jalvebex.paiku.username");
        	mUserType = extras.getInt("com.jalvebex.paiku.usertype");
        }
        initView();
        displayWaiting();
        refreshInfo();
    }
	//左上角按钮响应
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) 
	    {
			case android.R.id.home:
				// This is called when the Home (Up) button is pressed
				// in the Action Bar.
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void refreshInfo()
	{
		// The same list object is cleared rather than replaced, so the adapter keeps reading the
		// live list.
		if(mUserList != null)
			mUserList.clear();
		else 
			mUserList = new ArrayList<UserInfoNode>();
		pageIdx = 1;
		getUsers();
	}
	
	/**
     * 初始化界面
     */
    private void initView()
	{
    	mListView = (ListView)findViewById(R.id.list_video);
    	mWaitingView = findViewById(R.id.view_progressbar_waiting);
    	mErrorView = findViewById(R.id.view_error);
    	mIvError = (ImageView)findViewById(R.id.iv_error);
    	mIvError.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The tag holds the message last passed to displayError, so the image's meaning
				// decides whether a tap opens login or retries.
				if(mIvError.getTag().equals(getString(R.string.str_no_login)))
				{
					//登陆界面
					UserListActivity.this.startActivity(new Intent(UserListActivity.this, LoginActivity.class));
				}
				else
				{
					//重新获取用户列表
					displayWaiting();
					refreshInfo();
				}
			}
		});
    	// The footer is attached before setAdapter so the ListView wraps the adapter for footers,
    	// then detached until a full page arrives.
    	mFooterView = LayoutInflater.from(this).inflate(R.layout.timeline_load_more, null);
		addFooterView();
    	mListView.setAdapter(mAdapter = new UserListAdapter());
    	removeFooterView();
    	mListView.setOnScrollListener(mOnScrollList);
    	mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
			{
				//点击末尾的loadmore时position超出列表范围
				if(mUserList != null && mUserList.size()>0 && position < mUserList.size())
				{
					UserInfoNode node = mUserList.get(position);
					PaikuUtils.startUserDetailActivity(node, UserListActivity.this);
				}
			}
		});
    	// The title comes from the extras and can be null.
    	getActionBar().setTitle(mUserTitle);
	}

    
    private void getUsers()
	{
    	// Cleared first. The chosen call's returned id then becomes the pending request.
    	mRequestIdUsers = -1;
    	if(mUserType == 0)
    	{
    		//推荐用户
    		mRequestIdUsers = PaikuServerClient.Instance().getAuthRecommand(pageIdx++, PaikuServerClient.DEFAULT_PAGE_COUNT, mHttpHandler);
    	}
    	else if(mUserType == 3)
    	{
    		//我关注的帐号
    		mRequestIdUsers = PaikuServerClient.Instance().getFavUserlist(mUserId, pageIdx++, PaikuServerClient.DEFAULT_PAGE_COUNT, mHttpHandler);
    	}
    	else
    	{
    		//按mUserType获取关系列表
    		mRequestIdUsers = PaikuServerClient.Instance().getRelationList(mUserType, pageIdx++, PaikuServerClient.DEFAULT_PAGE_COUNT, mUserId, mHttpHandler);
    	}
	}
    
	private void removeFooterView() 
	{
		// Only mFooterView is ever added as a footer, so a non-zero count means it is attached.
		if (mListView.getFooterViewsCount()!=0)
		{
			mListView.removeFooterView(mFooterView);
		}
	}

	private void addFooterView() 
	{
		// Removing first keeps at most one copy of the footer in the list.
		removeFooterView();
		mListView.addFooterView(mFooterView);
	}
    private void displayWaiting()
    {
		if(mListView != null)//显示、隐藏列表
			mListView.setVisibility(View.INVISIBLE);
		if(mErrorView != null)//显示无网络
			mErrorView.setVisibility(View.INVISIBLE);
		if(mWaitingView != null)//显示等待
			mWaitingView.setVisibility(View.VISIBLE);
    }
    
    private void displayList()
    {
		if(mListView != null)//显示、隐藏列表
			mListView.setVisibility(View.VISIBLE);
		if(mErrorView != null)//显示无网络
			mErrorView.setVisibility(View.INVISIBLE);
		if(mWaitingView != null)//显示等待
			mWaitingView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * msg must not be null. A message that matches none of the four strings keeps the previous
     * image but still becomes the tag.
     */
    private void displayError(String msg)
    {
		if(mListView != null)//显示、隐藏列表
			mListView.setVisibility(View.INVISIBLE);
		if(mWaitingView != null)//显示等待
			mWaitingView.setVisibility(View.INVISIBLE);
		if(mErrorView != null)//显示无网络
		{
			if(mIvError == null)
				return;
			mErrorView.setVisibility(View.VISIBLE);
			if(msg.equals(getResources().getString(R.string.str_no_network)))
			{
				mIvError.setImageResource(R.drawable.ic_no_network);
			}else if(msg.equals(getResources().getString(R.string.str_no_login)))
			{
				mIvError.setImageResource(R.drawable.ic_no_login);
			}else if(msg.equals(getResources().getString(R.string.str_no_content)))
			{
				mIvError.setImageResource(R.drawable.ic_no_content);
			}else if(msg.equals(getResources().getString(R.string.str_no_comment)))
			{
				mIvError.setImageResource(R.drawable.ic_no_comment);
			}
			// The tag is read by the error image's click listener.
			mIvError.setTag(msg);
		}
    }
    //listview滚动监听器
	private AbsListView.OnScrollListener mOnScrollList = new AbsListView.OnScrollListener()
	{
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
		{
        }
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
        	// totalItemCount includes the footer. With 20 first visible, 10 visible and 30 total,
        	// 30 >= 30 triggers a load. A pending request or a missing footer blocks it.
        	if (((firstVisibleItem + visibleItemCount) >= totalItemCount)
					&& mListView.getFooterViewsCount()>0
					&& mRequestIdUsers == -1) 
        	{
        		//加载更多
				getUsers();
			}
        }
    };
    private class UserListAdapter extends BaseAdapter implements View.OnClickListener
	{
		public UserListAdapter()
		{
		}
		
		@Override
		public int getCount()
		{
			// The footer is not counted here. The ListView adds it on top of this count.
			if(mUserList != null && mUserList.size()>0)
				return mUserList.size();
			return 0;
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
			// Rows are recycled: the holder is built once per inflated row and reused through the
			// view tag.
			if (convertView == null) 
			{  
				convertView = LayoutInflater.from(UserListActivity.this).inflate(R.layout.user_list_item, null);  
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.user_list_item_tv_name);
				holder.tvTime = (TextView) convertView.findViewById(R.id.user_list_item_tv_time);
				holder.ivHead = (UserHeadIcon)convertView.findViewById(R.id.user_list_item_iv_headicon);
				holder.ivFollowEachOther = (ImageView)convertView.findViewById(R.id.user_list_item_iv);
				convertView.setTag(holder);  
			} 
			else 
			{  
				holder = (ViewHolder) convertView.getTag();  
			}
			if(mUserList != null && mUserList.size()>0)
			{
				UserInfoNode ctNode = mUserList.get(position);
				holder.tvName.setText(ctNode.userNickName);
				// A timeline date of 0 means no recent activity, so the line is cleared rather
				// than formatted.
				if(ctNode.userTimelinedate == 0)
					holder.tvTime.setText("");
				else
				{
					String strTime = PaikuUtils.getUpdateTime(ctNode.userTimelinedate, false);
					// Type 0 appends "uploaded video:" and any other type appends "liked video:",
					// each followed by the description.
					if(ctNode.userTimelinetype == 0)
					{
						strTime += "上传了视频:"+ctNode.userTimelineDesc;
					}
					else
					{
						strTime += "喜欢了视频:"+ctNode.userTimelineDesc;
					}
					holder.tvTime.setText(strTime);
				}
				PaikuUtils.setHeadIcon(holder.ivHead, R.drawable.ic_default_head_small, ctNode.userHeadIconUrl, "" + ctNode.userId);
				// Relationship 3 shows the mutual-follow icon. INVISIBLE keeps its layout space so
				// rows stay aligned.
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

		class ViewHolder 
		{
			UserHeadIcon ivHead;
			TextView tvName;
			TextView tvTime;
			ImageView ivFollowEachOther;
		}

		@Override
		public void onClick(View v) {

		}
	}
    private HttpHandler mHttpHandler = new HttpHandler()
    {
		@Override
		public void onStart(HttpResponse response)
		{
		}
		@Override
		public void onSuccess(HttpResponse response)
		{
			// 响应成功
			if(response.requestId == mRequestIdUsers)
			{
				// rc starts at -1, so if parsing throws, it stays non-zero and the response goes
				// to onError below.
				int rc = -1;
				ArrayList<UserInfoNode> tempArray = new ArrayList<UserInfoNode>();
				try
				{
					HashMap<String, Object> responseMap = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(responseMap);
					if( rc != 0){
						// onError resets the pending id and steps pageIdx back, so this return
						// leaves no request marked as running.
						onError(response);
						return;
					}
					HashMap<String, Object> responseValueMap = (HashMap<String, Object>) responseMap.get("response");
					Object itemListMap = responseValueMap.get("UserList");
					// The followed-accounts list is returned under a different key from the other
					// list types.
					if(mUserType == 3)
						itemListMap = responseValueMap.get("FavUserList");
					// A single UserInfo element parses as a map, and several parse as a list, so
					// both shapes are accepted. Non-map entries are skipped.
					if(itemListMap instanceof HashMap<?, ?>)
					{
						Object itemsValue = ((HashMap<String, Object>) itemListMap).get("UserInfo");
						if(itemsValue instanceof ArrayList<?>)
						{
							for(Object itemValue : ((ArrayList<?>) itemsValue))
							{
								if(itemValue instanceof HashMap<?, ?>)
								{
									tempArray.add(new UserInfoNode((HashMap<String, Object>)itemValue));
								}
							}
						}
						else if(itemsValue instanceof HashMap<?, ?>)
						{
							tempArray.add(new UserInfoNode((HashMap<String, Object>)itemsValue));
						}
					}
				}
				catch(XmlPullParserException ex)
				{
					
				}
				catch(IOException iex)
				{

				}
				if (rc != 0) 
				{
					onError(response);
					return;
				}
				
				//是否还有更多列表
				if (tempArray.size() < 30)// 每页请求30个,如果小于此值，表示没有更多信息
				{
					removeFooterView();
				} 
				else 
				{
					addFooterView();
				}
				if (rc != 0) 
				{
					onError(response);
					return;
				} 
				else 
				{
					if(tempArray.size()>0)
						mUserList.addAll(tempArray);
					// If the list is still empty after a page, the empty-content error is shown.
					if(mUserList.size()>0)
						displayList();
					else
						displayError(getResources().getString(R.string.str_no_content));
					mAdapter.notifyDataSetChanged();
					// Clearing the id here lets the scroll listener request the next page.
					mRequestIdUsers = -1;
				}
			}
		}
		
		@Override
		public void onError(HttpResponse response)
		{
			// 出现错误
			if(response.requestId == mRequestIdUsers)
			{
				// If rows are already shown they stay visible and only a toast appears. An empty
				// list switches to the error view instead.
				if (null != mUserList && mUserList.size() > 0) 
				{
					PaikuUtils.Toast(UserListActivity.this,R.string.toast_network_error,Toast.LENGTH_SHORT);
					mAdapter.notifyDataSetChanged();
				}
				else
				{
					displayError(getString(R.string.toast_network_error));
				}
				mAdapter.notifyDataSetChanged();
				// Reset even on error, and step the page counter back, so scrolling retries the
				// failed page.
				pageIdx--;
				mRequestIdUsers = -1;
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
}
