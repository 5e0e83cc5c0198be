/*
 * Lets the user search for other users by keyword and follow them from the results. The keyword is
 * typed into an EditText placed in the action bar. A search action calls refreshSearch, which
 * resets paging and asks the shared server client for a page of 30 users; later pages are
 * requested as the list scrolls down to its load-more footer. Replies reach mHttpHandler, which
 * acts only on the reply whose request id matches mRequestId, parses the XML into UserInfoNode
 * objects and switches between the waiting, list and error views. A follow is shown at once, and
 * mAddFriendHandler rolls it back if the server rejects it.
 */
package com.jalvebex.paiku.friends;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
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

/**添加好友 */
public class SearchPeopleActivity extends Activity
{
	private final static String TAG = SearchPeopleActivity.class.getSimpleName();
	/**
	 * Marks that no search request is awaiting a reply; the scroll listener asks for another page
	 * only while mRequestId holds this value.
	 */
	private static final int INVALID_REQUEST_ID = -1;
	/**
	 * Page size sent with every search request; a reply with fewer users than this is taken as the
	 * last page.
	 */
	private static final int HTTP_REQUEST_COUNT = 30;
	private EditText				mSearchEditText;
	/**
	 * True from the start of a new search until its reply is handled, so the handler replaces the
	 * results instead of appending them, and can show a full-screen error instead of a toast.
	 */
	private boolean					isRefreshing = false; 					//是否处于刷新状态
	/**
	 * Trimmed keyword of the last search; later pages reuse it even if the text in the box has
	 * changed since.
	 */
	private String					mQueryString;
	/**
	 * Next page to request; requestSearch sends the current value and then increments it.
	 */
	private int						currentPageIndex=0; 				//当前页数
    
    private ListView 				mListView = null;
    private View 					mFooterView = null;
    private View 					mWaitingView = null;
	private View 					mErrorView = null;
	private ImageView 				mIvError = null;
    
	/**
	 * Id returned by the server client for the latest search request; replies carrying any other
	 * id are ignored.
	 */
	private int 					mRequestId = INVALID_REQUEST_ID;
    
    private SearchAdapter 			mAdapter = null;
    
    /**
     * Users shown in the list, in the order the server returned them across pages.
     */
    private ArrayList<UserInfoNode> mUserList = null;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_people);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
        // Custom display must be on, or the search box set by initSearchEditText does not appear
        // in the action bar.
        getActionBar().setDisplayShowCustomEnabled(true);
        // Must exist before initViews attaches the adapter, because the adapter reads this list.
        mUserList = new ArrayList<UserInfoNode>();
        initSearchEditText();
        initViews();
    }
    
    private void initSearchEditText(){
    	mSearchEditText = new EditText(this);
		mSearchEditText.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);
		mSearchEditText.setHint(R.string.search_people);
		mSearchEditText.setHintTextColor(getResources().getColor(R.color.color_kas_foreground_translucent));
		mSearchEditText.setBackgroundResource(R.drawable.bg_search_edit_text);
		mSearchEditText.setTextColor(getResources().getColor(R.color.color_kas_foreground));
		mSearchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
		// Puts a search key on the soft keyboard; pressing it arrives as IME_ACTION_SEARCH in the
		// listener below.
		mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		mSearchEditText.setLines(1);
		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean res = false;
				switch (actionId)
				{
					case EditorInfo.IME_ACTION_SEARCH:
						res = refreshSearch();
						if(res)
						{
							// Hides the keyboard 200 ms after a search starts. This is skipped
							// when the keyword was empty and a dialog is shown instead.
							mSearchEditText.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									mSearchEditText.requestFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
								}	
							}, 200);
						}
						// The search action is reported as handled even for an empty keyword; any
						// other action returns false.
						res = true;
						break;
				}
				return res;
			}
		});
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.FILL_PARENT,
				ActionBar.LayoutParams.FILL_PARENT);
		getActionBar().setCustomView(mSearchEditText, params);
        
		//自动弹出键盘
		mSearchEditText.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				mSearchEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(mSearchEditText, InputMethodManager.SHOW_IMPLICIT);
			}	
		}, 200);
    }
    
    private void initViews(){
    	// Inflated once and reused; the same view is added to and removed from the list as the
    	// paging state changes.
    	mFooterView = this.getLayoutInflater().inflate(R.layout.timeline_load_more, null);
    	
        mListView = (ListView)findViewById(R.id.listView_search_result);
        mWaitingView = findViewById(R.id.view_progressbar_waiting);
        mErrorView = findViewById(R.id.view_error);
        mIvError = (ImageView)findViewById(R.id.iv_error);
        // The tag set by displayError tells the cases apart: a login error opens LoginActivity,
        // and any other error retries the last search.
        mIvError.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if(mIvError.getTag().equals(getString(R.string.str_no_login))){
					startActivity(new Intent(SearchPeopleActivity.this, LoginActivity.class));
				} else {
					displayWaiting();
					refreshSearch();
				}
			}
		});
        // Adding the footer before setAdapter makes the list wrap the adapter, so the footer can
        // be added and removed later; older platform releases reject addFooterView after
        // setAdapter. The footer is removed at once because there are no results yet.
        addFooterView();
        mListView.setAdapter(mAdapter = new SearchAdapter());
        removeFooterView();
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if(mUserList != null && mUserList.size() > 0)
				{
					int index;
					// A header row shifts positions by one, so with a header, position 1 maps to
					// user 0.
					int headerCount = mListView.getHeaderViewsCount();
					if(headerCount!=0){
						index = position - 1;
					} else {
						index = position;
					}
					// the load-more footer sits past the last user
					if(index >= mUserList.size())
					{
						return;
					}
					UserInfoNode node = mUserList.get(index);
					PaikuUtils.startUserDetailActivity(node, SearchPeopleActivity.this);
				}
			}
        });
        
        mListView.setOnScrollListener(mOnScrollList);
        // Nothing is shown until the first search starts.
        hideAll();
    }
    
    private void hideAll()
	{
		if(mListView!=null){     		
    		mListView.setVisibility(View.INVISIBLE);
    	}
		if(mErrorView!=null){
			mErrorView.setVisibility(View.INVISIBLE);
		}
		if(mWaitingView!=null){
			mWaitingView.setVisibility(View.INVISIBLE);
		}
	}
    
    /** 显示等待动画 */
	private void displayWaiting()
	{
		if(mListView!=null){
    		mListView.setVisibility(View.INVISIBLE);
    	}
		if(mErrorView!=null){
			mErrorView.setVisibility(View.INVISIBLE);
		}
		if(mWaitingView!=null){
			mWaitingView.setVisibility(View.VISIBLE);
		}	
	}
	
	/*** 显示搜索结果列表*/
	private void displayList()
	{
		if(mListView!=null)
		{    		
    		mListView.setVisibility(View.VISIBLE);
    	}
		
		if(mErrorView!=null)
		{
			mErrorView.setVisibility(View.INVISIBLE);
		}
		
		if(mWaitingView!=null)
		{
			mWaitingView.setVisibility(View.INVISIBLE);
		}		
	}
	
	/***显示错误信息
	 * @param msg 错误信息*/
	private void displayError(String msg)
	{
		if(mListView!=null){
    		mListView.setVisibility(View.INVISIBLE);
    	}
		
		if(mWaitingView!=null){
			mWaitingView.setVisibility(View.INVISIBLE);
		}
		
		if(mErrorView!=null && mIvError!=null){
			mErrorView.setVisibility(View.VISIBLE);
			
			// A message matching none of these keeps the image set before. The message is stored
			// as the tag for the click handler.
			if(msg.equals(getResources().getString(R.string.str_no_network))){
				mIvError.setImageResource(R.drawable.ic_no_network);
			} else if(msg.equals(getResources().getString(R.string.str_no_login))){
				mIvError.setImageResource(R.drawable.ic_no_login);
			} else if(msg.equals(getResources().getString(R.string.str_no_content))){
				mIvError.setImageResource(R.drawable.ic_no_content);
			} else if(msg.equals(getResources().getString(R.string.str_no_comment))){
				mIvError.setImageResource(R.drawable.ic_no_comment);
			}
			
			mIvError.setTag(msg);
		}	
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	boolean res = false;
    	switch(item.getItemId())
    	{
    		case android.R.id.home:
    			// The action bar's up arrow closes this screen.
    			finish();
    			res = true;
    			break;
    		
    		default:
    			res = super.onOptionsItemSelected(item);
    			break;
    	}
    	return res;
    }
    /** 查找（刷新重新查找）
	 * return true 已发起查找，false 关键字为空 */
	private boolean refreshSearch()
	{
		boolean res = true;
		String queryStr = mSearchEditText.getText().toString();
		if(queryStr!=null)
		{
			queryStr = queryStr.trim();
		}
		if(queryStr!=null && queryStr.length()!=0)
		{
			mQueryString = queryStr;
			// Scrolls the list back to the top for the new results, then returns focus to the
			// search box.
			mListView.requestFocusFromTouch();
			mListView.setSelection(0);
			mListView.requestFocus();
			mSearchEditText.requestFocus();
			// Paging restarts at the first page.
			currentPageIndex = 1;
			isRefreshing = true;
			displayWaiting();
			requestSearch();
		}
		else
		{
			// An empty or blank keyword sends no request and only shows a hint dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(SearchPeopleActivity.this);
			builder.setTitle(R.string.hint);
			builder.setMessage(R.string.please_input_search_keyword);
			builder.setPositiveButton(R.string.ok, null);
			builder.create().show();
			res = false;
		}
		
		return res;
	}
    
	/*发送http请求*/
	private void requestSearch(){
		mRequestId = INVALID_REQUEST_ID;
		// Post-increment: a new search sends page 1 and leaves currentPageIndex at 2, so each
		// later scroll-triggered call asks for the page after the last one.
		mRequestId = PaikuServerClient.Instance().searchUserList(mQueryString, currentPageIndex++, HTTP_REQUEST_COUNT, mHttpHandler);
	}
	
	private void removeFooterView()
	{
		// The list has no other footer, so a nonzero count means the load-more footer is attached.
		if(mListView.getFooterViewsCount()!=0)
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
    
	private AbsListView.OnScrollListener mOnScrollList = new AbsListView.OnScrollListener() 
    {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, 
									int visibleItemCount, int totalItemCount) 
		{
			// True once the last row is visible. Example: 30 users plus the footer give
			// totalItemCount 31, so this fires when firstVisibleItem 22 plus 9 visible rows
			// reaches 31.
			if (firstVisibleItem + visibleItemCount >= totalItemCount)
			{
				// The footer is attached only after a full page, and INVALID_REQUEST_ID means no
				// search is awaiting a reply, so only one page is requested at a time.
				if(mListView.getFooterViewsCount()>0)
				{
					if (mRequestId == INVALID_REQUEST_ID)
					{
						requestSearch();
					}
				}
			}		
		}
    };
    
    private HttpHandler mHttpHandler = new HttpHandler()
	{

		@Override
		public void onCancel(HttpResponse response)
		{
		}

		@Override
		public void onError(HttpResponse response)
		{
			PaikuLog.e(TAG, "search onError: "+response.getResponseString());
			// Replies to an earlier search, superseded by a newer request, are dropped.
			if(response.requestId == mRequestId)
			{
				// Stays -1 when the body cannot be parsed, which leads to the network-error
				// branch.
				int rc = -1;
				try
				{
					HashMap<String, Object> responseMap = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(responseMap);
					
				}
				catch (XmlPullParserException e)
				{
				}
				catch (IOException e)
				{
				}
				if(isRefreshing)
				{
					if(mUserList != null && mUserList.size()>0)
					{//列表已存在则只显示Toast提示
						// The earlier results replace the waiting view. Response code 39 is shown as
						// the login prompt; every other code is shown as a network error.
						displayList();
						if(rc==39)
						{
							PaikuUtils.Toast(SearchPeopleActivity.this, R.string.str_no_login, Toast.LENGTH_SHORT);
						}
						else
						{
							PaikuUtils.Toast(SearchPeopleActivity.this, R.string.toast_network_error, Toast.LENGTH_SHORT);
						}
					}
					else
					{//列表不存在，全屏显示错误提示
						// With no earlier results to show, the whole screen shows the error image,
						// which also serves as the login or retry button.
						if(rc==39)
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
				{//翻页 显示Toast提示
					// A failed page load keeps the users already loaded, shows a toast and drops
					// the footer, so scrolling does not request again.
					if(rc==39)
					{
						PaikuUtils.Toast(SearchPeopleActivity.this, R.string.str_no_login, Toast.LENGTH_SHORT);
					}
					else
					{
						PaikuUtils.Toast(SearchPeopleActivity.this, R.string.toast_network_error, Toast.LENGTH_SHORT);
					}
					removeFooterView();
				}
				mAdapter.notifyDataSetChanged();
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
		public void onSuccess(HttpResponse response)
		{
			PaikuLog.i(TAG, "search onSuccess");
			if(response.requestId == mRequestId)
			{
				ArrayList<UserInfoNode> tempArray = new ArrayList<UserInfoNode>();
				try
				{
					HashMap<String, Object> map = XMLReader.parseToHashMap(response.getResponseString());
					int rc = PaikuServerApi.getResponseCode(map);
					// Any nonzero code is handled as an error for the same response.
					if(rc != 0)
					{
						onError(response);
						return;
					}
					// The server sends one user as a single map and several users as a list, so
					// both shapes are handled; any other shape yields no users.
					Object itemListMap = ((HashMap<?, ?>)map.get("response")).get("UserList");
					if(itemListMap instanceof HashMap){
						Object itemsValue = ((HashMap<?, ?>)itemListMap).get("UserInfo");
						if(itemsValue instanceof ArrayList){
							Iterator<Object> itemsIt = ((ArrayList<Object>) itemsValue).iterator();
							Object itemValue;
							while(itemsIt.hasNext())
							{
								itemValue = itemsIt.next();
								if(itemValue instanceof HashMap){					
									tempArray.add(new UserInfoNode((HashMap<String, Object>)itemValue));
								}
							}
						} else if(itemsValue instanceof HashMap){
							tempArray.add(new UserInfoNode((HashMap<String, Object>)itemsValue));
						}
					}
				}
				catch (XmlPullParserException e)
				{
					// A parse failure leaves tempArray empty, which is then treated as the last
					// page.
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				
				// Example: 30 users back means more may exist, so the footer is kept; 12 users
				// back means the end was reached.
				if(tempArray.size()<HTTP_REQUEST_COUNT)
				{//取到的数目小于试图取的数目，则显示无显示更多
					removeFooterView();
				}
				else
				{
					addFooterView();
				}
			
				//获取到数据了，先把旧数据删了
				if(isRefreshing)
				{
					// A new search replaces the previous results, also when it returns no users.
					mUserList.clear();
				}
				Iterator<UserInfoNode> it = tempArray.iterator();
				while( it.hasNext())
				{
					UserInfoNode ctNode=it.next();
					mUserList.add(ctNode);
				}
				if(isRefreshing)
				{
					displayList();
					isRefreshing = false;				
				}
				mAdapter.notifyDataSetChanged();
				// Clearing the id lets the scroll listener request the next page.
				mRequestId = INVALID_REQUEST_ID;
			}
		}
	};
    
	class ViewHolder{
		UserHeadIcon ivHead;
		TextView tvName;
		ImageView ivFollowBtn;
	}
	
    private class SearchAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return (mUserList!=null && mUserList.size()>0)?mUserList.size():0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the user; the click handlers read mUserList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled, and the ViewHolder keeps the child lookups so that they run only
			// when a row is first inflated.
			if(convertView==null){
				convertView = getLayoutInflater().inflate(R.layout.user_list_recommend_item, null);
				holder = new ViewHolder();
				holder.tvName = (TextView)convertView.findViewById(R.id.user_list_item_tv_name);
				holder.ivHead = (UserHeadIcon)convertView.findViewById(R.id.user_list_item_iv_headicon);
				holder.ivFollowBtn = (ImageView)convertView.findViewById(R.id.user_list_item_iv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			if(mUserList!=null && mUserList.size()>0){
				UserInfoNode ctNode = mUserList.get(position);
				holder.tvName.setText(ctNode.userNickName);
				PaikuUtils.setHeadIcon(holder.ivHead, R.drawable.ic_default_head_small, ctNode.userHeadIconUrl, ""+ctNode.userId);
				// bit 0 of relationShip: already following
				if((ctNode.relationShip&1)>0){
					holder.ivFollowBtn.setVisibility(View.INVISIBLE);
				} else {
					holder.ivFollowBtn.setVisibility(View.VISIBLE);
				}
				// The click handler reads the row position back from this tag. The tag is
				// rewritten on every bind, so a recycled row points at its current user.
				holder.ivFollowBtn.setTag(Integer.toString(position));
				holder.ivFollowBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = Integer.parseInt(v.getTag().toString());
						UserInfoNode ctNode = mUserList.get(position);
						// The follow state is set and the button hidden straight away without
						// waiting for the server; the add-friend handler undoes it if the follow fails.
						mAddFriendNodes.put(PaikuServerClient.Instance().addFriend(ctNode.userId, mAddFriendHandler), ctNode);
						ctNode.relationShip |= 1;
						v.setVisibility(View.INVISIBLE);
					}
				});
			}
			
			return convertView;
		}
    	
    }
    
    /** The user of each add-friend request in flight, by request id. */
    private HashMap<Integer, UserInfoNode> mAddFriendNodes = new HashMap<Integer, UserInfoNode>();

    /**
     * Handles replies to the follow requests sent from the list buttons, matching each reply to
     * its user through mAddFriendNodes.
     */
    private HttpHandler mAddFriendHandler = new HttpHandler() {

		@Override
		public void onStart(HttpResponse response) {
			
		}

		@Override
		public void onSuccess(HttpResponse response) {
			// Stays -1 if the body cannot be parsed, which is handled as a failure.
			int rc = -1;
			try {
				HashMap<String, Object> responseMap = XMLReader.parseToHashMap(response.getResponseString());
				rc = PaikuServerApi.getResponseCode(responseMap);
				PaikuLog.i(TAG, "add friend rc: "+rc);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// 7021: already followed
			if(rc != 0 && rc != 7021) {
				onError(response);
			} else {
				// Success only ends the tracking; the follow bit set on click stays.
				mAddFriendNodes.remove(response.requestId);
			}
		}

		@Override
		public void onCancel(HttpResponse response) {
			
		}

		@Override
		public void onError(HttpResponse response) {
			PaikuLog.e(TAG, "ADD FRIEND ERROR: "+response.getResponseString());
			// Removing the entry means each request is rolled back at most once; ids that are not
			// in the map are ignored.
			UserInfoNode ctNode = mAddFriendNodes.remove(response.requestId);
			if(ctNode != null) {
				// Clears the follow bit; the refresh makes getView show the follow button again.
				ctNode.relationShip &= ~1;
				mAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onRetry(HttpResponse response) {
			
		}
    	
    };
}
