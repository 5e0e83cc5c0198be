/*
 * Shows a list of activity thumbnails fetched from the Paiku server, switching among a waiting
 * view, the list and an error view. onCreateView builds the views and starts the first refresh,
 * and pull-to-refresh or a tap on the error icon refreshes again. Each request goes through
 * PaikuServerClient to mHttpHandler, which parses the XML reply into ActNode items and either
 * replaces or extends mActList. mRequestIdActs and isRefreshing are the shared state that tie a
 * reply to its request and decide whether it replaces or appends. ActionListAdapter renders
 * mActList, and tapping a row opens ActionDetailActivity for that item.
 */
package com.jalvebex.paiku.action;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.ActionDetailActivity;
import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.HttpThumbnailView;
import com.jalvebex.paiku.content.ActNode;
import com.jalvebex.paiku.usermanger.LoginActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class ActionListFragment extends Fragment 
{
	private static final String TAG = ActionListFragment.class.getSimpleName();
	private DisplayMetrics	mDisplay;
	private LayoutInflater mInflater = null;
	private ListView	mListView = null;
	private View	mFooterView = null;
	private View	mHeaderView = null;
	private View	mWaitingView = null;
	private View	mErrorView = null;
	private ImageView	mIvError = null;
	private ActionListAdapter mAdapter = null;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	/**
	 * True from refreshActions until the reply or error is handled; while set, a reply replaces
	 * the list instead of being appended.
	 */
	private boolean isRefreshing = false;
	int currentPageIndex = 0;
	/**
	 * Id of the request in flight, or -1 when none is pending; replies with any other id are
	 * ignored, and onScroll only fires a new request while this is -1.
	 */
	private int mRequestIdActs = -1;
	/**
	 * Backing data for the adapter; created in onCreateView before initView, so the adapter and
	 * handlers can rely on it being non-null.
	 */
	private ArrayList<ActNode> mActList = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		mDisplay = getResources().getDisplayMetrics();
		mInflater = inflater;
		mActList = new ArrayList<ActNode>();
		View rootView = inflater.inflate(R.layout.fragment_action_list, container, false);
		initView(rootView);
		// The waiting view is shown before the first request, so the user sees progress instead of
		// an empty list until the handler switches views.
		displayWaiting();
		refreshActions();
		return rootView;
	}
	
	public void updateView()
	{
		refreshActions();
	}
    
    private void initView(View rootView)
    {
    	mFooterView = mInflater.inflate(R.layout.timeline_load_more, null);

    	mWaitingView = rootView.findViewById(R.id.view_progressbar_waiting);
    	mErrorView = rootView.findViewById(R.id.view_error);
		mIvError = (ImageView)rootView.findViewById(R.id.iv_error);
		mIvError.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// The tag holds the message last passed to displayError, so the same icon acts as
				// a login link for the not-logged-in state and as a retry button otherwise.
				if(mIvError.getTag().equals(getString(R.string.str_no_login)))
				{
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
				else
				{
					displayWaiting();
	        		refreshActions();
				}
			}
		});
    	
		mListView = (ListView)rootView.findViewById(R.id.action_listView);
		// The footer is added before setAdapter so the list wraps the adapter to support footers
		// (older Android requires this), then removed again right after.
		addFooterView();
		mAdapter = new ActionListAdapter();
		mListView.setAdapter(mAdapter);
		removeFooterView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if(mActList!=null && mActList.size()>0)
				{
					if(mListView.getHeaderViewsCount()!=0)
					{//第一个为header
						// Header rows occupy the first positions, so the index is shifted back by
						// one to address mActList.
						position--;
					}
					// Guards against a tap on the footer row, whose position lies past the end of
					// the data.
					if(position < mActList.size())
					{
						ActNode node = mActList.get(position);
						if(node != null)
						{
							startActDetailActivity(node);
						}
					}
				}
			}
		}); 
		mListView.setOnScrollListener(mOnScrollList);
		
    	//pull to refresh
		mPullToRefreshAttacher = ((PaikuActivity)(getActivity())).getPullToRefreshAttacher();
		PullToRefreshLayout ptrLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		ptrLayout.setPullToRefreshAttacher(mPullToRefreshAttacher, new PullToRefreshAttacher.OnRefreshListener() 
		{	
			@Override
			public void onRefreshStarted(View view)
			{
				refreshActions();
			} 
		});
		
    }
    
    private void startActDetailActivity(ActNode node)
	{
		Intent intent = new Intent(getActivity(), ActionDetailActivity.class);
		// The detail screen receives the activity id and title under these extra keys.
		intent.putExtra("com.jalvebex.paiku.actionId", node.actId);
		intent.putExtra("com.jalvebex.paiku.actionName", node.actTitle);
		startActivity(intent);
	}
    
    private void displayWaiting()
    {
    	if(mListView!=null)
    	{
    		mListView.setVisibility(View.INVISIBLE);
    	}
    	if(mErrorView!=null)
    	{
    		mErrorView.setVisibility(View.INVISIBLE);
    	}
    	if(mWaitingView!=null)
    	{
    		mWaitingView.setVisibility(View.VISIBLE);
    	}
    }
    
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
    
    private void displayError(String msg)
    {
    	if(mListView!=null)
    	{
    		mListView.setVisibility(View.INVISIBLE);
    	}
    	if(mWaitingView!=null)
    	{
    		mWaitingView.setVisibility(View.INVISIBLE);
    	}
    	if(mErrorView!=null && mIvError != null)
    	{
    		mErrorView.setVisibility(View.VISIBLE);
    		// The message picks the icon by comparing it with the resource strings; an unknown
    		// message leaves the previous icon but still becomes the tag.
    		if(msg.equals(getResources().getString(R.string.str_no_network)))
        	{
        		mIvError.setImageResource(R.drawable.ic_no_network);
        	}
        	else if(msg.equals(getResources().getString(R.string.str_no_login)))
        	{
        		mIvError.setImageResource(R.drawable.ic_no_login);
        	}
        	else if(msg.equals(getResources().getString(R.string.str_no_content)))
        	{
        		mIvError.setImageResource(R.drawable.ic_no_content);
        	}
        	else if(msg.equals(getResources().getString(R.string.str_no_comment)))
        	{
        		mIvError.setImageResource(R.drawable.ic_no_comment);
        	}
    		mIvError.setTag(msg);
    	}
    }
    
    private void refreshActions()
    {
		// A refresh resets to the first page and marks the next reply as a replacement for the
		// current list.
		currentPageIndex = 1;
		isRefreshing = true;
		getActs();
    }
    
    private void getActs()
	{
		// Cleared first so the pending state is reset even before the client returns the new id.
		mRequestIdActs = -1;
		// Always asks for offset 0; the returned id is what the handler matches replies against.
		mRequestIdActs = PaikuServerClient.Instance().getActs(0, mHttpHandler);
	}
	
	
	private void removeFooterView()
	{
		// Removal happens only when a footer is present, so this can be called repeatedly, and
		// addFooterView uses it to avoid adding the footer twice.
		if (mListView.getFooterViewsCount() != 0)
		{
			mListView.removeFooterView(mFooterView);
		}
	}
	
	private void addFooterView()
	{
		removeFooterView();
		mListView.addFooterView(mFooterView);
	}
    
    private AbsListView.OnScrollListener mOnScrollList = new AbsListView.OnScrollListener()
    {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) 
		{
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) 
		{
			// Fires when the last visible row reaches the end of the list; a new request is sent
			// only while the footer is shown and no request is pending.
			if (firstVisibleItem + visibleItemCount >= totalItemCount)
			{
				if(mListView.getFooterViewsCount() > 0)
				{
					if(mRequestIdActs == -1)
					{
						getActs();
					}
				}
			}
		}
    	
    };
    
    private HttpHandler mHttpHandler = new HttpHandler() 
	{
		@Override
		public void onStart(HttpResponse hr) 
		{
		}

		@Override
		public void onRetry(HttpResponse hr) 
		{
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(HttpResponse hr)
		{
			// Only the response to the latest request is handled, and only while the fragment is
			// attached; older responses and those after it left fall through unchanged.
			if(hr.requestId==mRequestIdActs && isAdded())
			{
				ArrayList<ActNode> tempArray = new ArrayList<ActNode>();
				try 
				{
					HashMap<String,Object> hmResult = XMLReader.parseToHashMap(hr.getResponseString());
					int rc = PaikuServerApi.getResponseCode(hmResult);
					if (rc == 0)
					{
						// A response code of 0 means success; any other code is routed to onError,
						// which turns it into a toast or error view.
						HashMap<String,Object> hmResponse = (HashMap<String,Object>)hmResult.get("response");
						Object data = hmResponse.get("ActList");
						if (data instanceof HashMap<?,?>)
						{
							HashMap<String,Object> actList = (HashMap<String,Object>)(data);
							Object acts = actList.get("ActInfo");
							// ActInfo can arrive either as a list of rows or as a single map, so
							// both shapes are turned into ActNode items; anything else yields no
							// items.
							if (acts instanceof ArrayList<?>)
							{//返回是多条个数据
								for (Object row : (ArrayList<?>)acts)
								{
									if(row instanceof HashMap<?,?>)
									{
										ActNode node = new ActNode((HashMap<String, Object>) row);
										tempArray.add(node);
									}
								}
							}
							else if(acts instanceof HashMap<?,?>)
							{//返回的是一条数据
								ActNode node = new ActNode((HashMap<String, Object>) acts);
								tempArray.add(node);
							}
						}
					}
					else
					{
						onError(hr);
						return;
					}
				} 
				catch (XmlPullParserException e1) 
				{ 
					onError(hr);
					return;
				} 
				catch (IOException e1) 
				{
					onError(hr);
					return;
				}
				
				// A reply that cannot be parsed goes through onError like a failed request.
				removeFooterView();
				if(isRefreshing)
				{
					mPullToRefreshAttacher.setRefreshComplete();
					// An empty refresh keeps the old items, so if 5 acts are shown and the refresh
					// returns 0, the 5 stay and the list is shown; only an empty list leads to the
					// no-content view.
					if(tempArray.size()>0)
					{
						mActList.clear();
						mActList.addAll(tempArray);
					}
					
					if(mActList.size()>0)
					{
						displayList();
					}
					else
					{
						displayError(getResources().getString(R.string.str_no_content));
					}
					isRefreshing = false;
					
				}
				else if(tempArray.size()>0)
				{
					// A reply that is not a refresh adds its items after the existing ones.
					mActList.addAll(tempArray);
				}
				mAdapter.notifyDataSetChanged();
				// Resetting the id lets the scroll listener issue the next request.
				mRequestIdActs = -1;
			}
		}

		@Override
		public void onCancel(HttpResponse hr) 
		{
		}

		@Override
		public void onError(HttpResponse hr) 
		{
			if(hr.requestId==mRequestIdActs && isAdded())
			{
				// Stays -1 when the error body cannot be parsed, which falls into the generic
				// network-error branches below.
				int rc = -1;
				try 
				{
					HashMap<String,Object> hmResult = XMLReader.parseToHashMap(hr.getResponseString());
					
					rc = PaikuServerApi.getResponseCode(hmResult);
				} 
				catch (XmlPullParserException e1) 
				{ 
				} 
				catch (IOException e1) 
				{
				}
				if(isRefreshing)
				{
					mPullToRefreshAttacher.setRefreshComplete();
					// With items already shown, the failure is reported by a short toast so the
					// list stays visible; with none, the full error view replaces it.
					if(mActList!=null && mActList.size()>0)
					{
						// Response code 39 is mapped to the not-logged-in message; every other
						// code, including -1, counts as a network error.
						if(rc==39)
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
						if(rc == 39)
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
					if(rc==39)
					{
						PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
					}
					else
					{
						PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
					}
					// On a failed page load the footer is removed, so scrolling does not keep
					// retrying.
					removeFooterView();
				}
				mAdapter.notifyDataSetChanged();
				// Cleared like in onSuccess, so a later refresh or scroll can send a new request.
				mRequestIdActs = -1;
			}
		}

		
	};
	
	private class ActionListAdapter extends BaseAdapter
	{
		@Override
		public int getCount() {
			// Reports 0 while mActList is null or empty, so getView is never asked for a row that
			// does not exist.
			return (mActList!=null && mActList.size()>0 ? mActList.size() : 0);
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the ActNode; the click listener reads
			// mActList directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.action_list_item, null);
				holder = new ViewHolder();
				holder.ivAction = (HttpThumbnailView)convertView.findViewById(R.id.list_item_iv_thumb);
				ViewGroup layout = (ViewGroup)convertView.findViewById(R.id.list_item_rl);
				ViewGroup.LayoutParams params = layout.getLayoutParams();
				// Sets the row height to keep a 320:125 ratio to the screen width, e.g. 720 pixels
				// wide gives 720 / 320 * 125 = 281.25, cast down to 281 pixels.
				params.height = (int)(mDisplay.widthPixels	/ 320f * 125);
				layout.setLayoutParams(params);
				// The holder is stored on the row so that recycled rows skip the findViewById
				// lookup.
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}
			if((mActList!=null && mActList.size()>0))
			{
				ActNode actNode = mActList.get(position);
				// Loads the thumbnail for this act from its URL into the cached view.
				PaikuUtils.setThumbnail(holder.ivAction, actNode.actThumbURL, true);
			}
			return convertView;
		}
		
		/**
		 * Caches the thumbnail view of one inflated row for reuse when the list recycles it.
		 */
		class ViewHolder 
		{
			HttpThumbnailView	ivAction;
		}
		
	}
}
