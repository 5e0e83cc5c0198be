package com.jalvebex.paiku.news;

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
import com.jalvebex.paiku.BaseActivity;
import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.UserHeadIcon;
import com.jalvebex.paiku.content.NewsInfoNode;
import com.jalvebex.paiku.usermanger.LoginActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class PaikuNewsFragment extends Fragment {
	private static final String TAG = PaikuNewsFragment.class.getSimpleName();
	
	private boolean isRefreshing = false;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	int currentPageIndex = 0;
	private LayoutInflater mInflater = null;
	private ListView mListView = null;
	private View mFooterView = null;
	
	private View mWaitingView = null;
	private View mErrorView = null;
	private ImageView mIvError = null;
	
	private PaikuNewsAdapter mAdapter = null;	
	private ArrayList<NewsInfoNode> mNewsList = null;
	
	/** 每页显示的项数 **/
	private static final int PAGE_LENGTH = 30;
	
	/** 服务器请求ID **/
	private int mRequestIdPaikuNews = -1;
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			            	Bundle savedInstanceState) {
		mInflater = inflater;
		mNewsList = new ArrayList<NewsInfoNode>();
		View rootView = inflater.inflate(R.layout.fragment_home_page_timeline, container, false);
		initView(rootView);
		displayWaiting();
		refreshNews();
		registerNotifyReceiver();
		return rootView;
	}
	
	@Override
	public void onDestroyView() {		
		unregisterNotifyReceiver();
		super.onDestroyView();
	}
	
	public void updateView() {
		
	}	
	
	/**
	 * 创建View
	 * @param rootView root view
	 */
	private void initView(View rootView) {
		mFooterView = mInflater.inflate(R.layout.timeline_load_more, null);
		mListView = (ListView) rootView.findViewById(R.id.timeline_listView);
		mWaitingView = rootView.findViewById(R.id.view_progressbar_waiting);
		mErrorView = rootView.findViewById(R.id.view_error);
		mIvError = (ImageView)rootView.findViewById(R.id.iv_error);
		mIvError.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mIvError.getTag().equals(getString(R.string.str_no_login))) {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				} else {
					displayWaiting();
					refreshNews();
				}
			}
		});
		addFooterView();				
		mListView.setAdapter(mAdapter = new PaikuNewsAdapter());
		removeFooterView();
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// the footer view sits one past the last item
				if (mNewsList != null && mNewsList.size() > 0 && position < mNewsList.size()) {
					NewsInfoNode node = mNewsList.get(position);
					if (node != null && node.isNew > 0) {
						node.isNew = 0;
						PaikuApplication app = (PaikuApplication) getActivity().getApplication();
						app.setNewsSysMsgCount(app.getNewsSysMsgCount() - 1);
						mAdapter.notifyDataSetChanged();
					}
				}				
			}
		});
		mListView.setOnScrollListener(mOnScrollList);
		//刷新UI
		mPullToRefreshAttacher = ((BaseActivity) getActivity()).getPullToRefreshAttacher();
		final PullToRefreshLayout ptrLayout = (PullToRefreshLayout)rootView.findViewById(R.id.ptr_layout);
        ptrLayout.setPullToRefreshAttacher(mPullToRefreshAttacher, new PullToRefreshAttacher.OnRefreshListener() {
			
			@Override
			public void onRefreshStarted(View view) {
				refreshNews();
			}
		});        
	}

	/**
	 * 显示等待界面
	 */
	private void displayWaiting() {
		if (null != mListView) {
			mListView.setVisibility(View.INVISIBLE);
		}
		if (null != mErrorView) {
			mErrorView.setVisibility(View.INVISIBLE);
		}
		if (null != mWaitingView) {
			mWaitingView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 显示列表界面
	 */
	private void displayList() {
		if (null != mListView) {
			mListView.setVisibility(View.VISIBLE);
		}
		if (null != mErrorView) {
			mErrorView.setVisibility(View.INVISIBLE);
		}
		if (null != mWaitingView) {
			mWaitingView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 显示错误/空列表界面,使用提示文本资源进行统一
	 * @param msg 提示文本
	 */
	private void displayError(String msg) {
		if (null != mListView) {
			mListView.setVisibility(View.INVISIBLE);
		}
		if (null != mWaitingView) {
			mWaitingView.setVisibility(View.INVISIBLE);
		}
		if (null != mErrorView && null != mIvError) {
			mErrorView.setVisibility(View.VISIBLE);
			if (msg.equals(getResources().getString(R.string.str_no_network))) {
				mIvError.setImageResource(R.drawable.ic_no_network);
			} else if (msg.equals(getResources().getString(R.string.str_no_login))) {
				mIvError.setImageResource(R.drawable.ic_no_login);
			} else if (msg.equals(getResources().getString(R.string.str_no_content))) {
				mIvError.setImageResource(R.drawable.ic_no_content);
			} else if (msg.equals(getResources().getString(R.string.str_no_comment))) {
				mIvError.setImageResource(R.drawable.ic_no_comment);
			}
			mIvError.setTag(msg);
		}
	}
	
	/** 刷新 **/
	private void refreshNews() {
		currentPageIndex = 1;
		isRefreshing = true;
		//refresh data
		getPaikuNews();
	}
	
	private boolean mAlreadyHasNews = false;
	/** 发送请求 **/
	private void getPaikuNews() {
		mRequestIdPaikuNews = -1;
		mRequestIdPaikuNews = PaikuServerClient.Instance().getPaikuNotify(0, 
			currentPageIndex++, PAGE_LENGTH, mHttpHandler);
	}
	
	/** 删除底部更多按钮 **/
	private void removeFooterView() {
		if (mListView.getFooterViewsCount() != 0) {
			mListView.removeFooterView(mFooterView);
		}
	}

	/** 添加底部更多按钮**/
	private void addFooterView() {
		removeFooterView();
		mListView.addFooterView(mFooterView);
	}
	
	/** scroll listener **/
	private AbsListView.OnScrollListener mOnScrollList = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
			if ((firstVisibleItem + visibleItemCount >= totalItemCount)
					&&(mListView.getFooterViewsCount() > 0) 
					&& mRequestIdPaikuNews == -1) {
				getPaikuNews();	
			}
		}
	};
	
	/** 服务器返回后数据处理 **/
	private HttpHandler mHttpHandler = new HttpHandler() {

		@Override
		public void onCancel(HttpResponse response) {			
		}

		public void onError(HttpResponse response)
		{
			if (response.requestId == mRequestIdPaikuNews && isAdded())
			{
				int rc = -1;
				try {
					HashMap<String,Object> responseMap = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(responseMap);	               
				} catch (XmlPullParserException e) {			
				} catch (IOException e) {
				}
				
				if (isRefreshing) {
					mPullToRefreshAttacher.setRefreshComplete();
					if (mNewsList == null || mNewsList.size() <= 0) {
						if (rc == 39) {
							displayError(getString(R.string.str_no_login));
						} else {
							displayError(getString(R.string.str_no_network));
						}
					} else {
						//若果已经有旧的数据则保持显示
						if (rc == 39) {
							PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
						} else {
							PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
						}
					}
					isRefreshing = false;
				} else {
					if (rc == 39) {
						PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
					} else {
						PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
					}
					removeFooterView();
				}
				mAdapter.notifyDataSetChanged();
				
				mRequestIdPaikuNews = -1;
			}
		}

		public void onSuccess(HttpResponse response) {
			if (response.requestId == mRequestIdPaikuNews && isAdded()) {
				int rc = -1;
				ArrayList<NewsInfoNode> tempArray = new ArrayList<NewsInfoNode>();
				try {
					HashMap<String, Object> responseMap = XMLReader
							.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(responseMap);
					if (rc != 0) {
						onError(response);
						return;
					}

					HashMap<String, Object> responseHash = (HashMap<String, Object>) responseMap
							.get("response");
					Object data = responseHash.get("NotifyList");
					if (data instanceof HashMap) {
						Object o = ((HashMap) data).get("NotifyInfo");
						if (o instanceof ArrayList) {
							for (Object obj : ((ArrayList) o)) {
								if (obj instanceof HashMap) {
									tempArray.add(new NewsInfoNode((HashMap) obj));
								}
							}
						} else if (o instanceof HashMap) {
							tempArray.add(new NewsInfoNode((HashMap) o));
						}
					}
				} catch (XmlPullParserException e) {
				} catch (IOException e) {
				}				
				if (rc != 0) {
					onError(response);
					return;
				}

				if (tempArray.size() < PAGE_LENGTH) {
					removeFooterView();
				} else {
					addFooterView();
				}
				
				if (isRefreshing) {
					mPullToRefreshAttacher.setRefreshComplete();
					if (tempArray.size() > 0) {
						mNewsList.clear();
						int newCount = 0;
						for (NewsInfoNode aNode : tempArray) {
							if (aNode.isNew > 0) {
								newCount = newCount + 1;
							} else {
								break; //had read
							}
						}
						if (newCount > 0) {
							mAlreadyHasNews = true;
							((NewsPageFragment)getParentFragment()).setTabWithNotify(true, 1);
						} else {
							mAlreadyHasNews = false;
							((NewsPageFragment)getParentFragment()).setTabWithNotify(false, 1);
						}
						PaikuApplication app = (PaikuApplication) getActivity().getApplication();
						app.setNewsSysMsgCount(newCount);
						mNewsList.addAll(tempArray);
					}
					if (mNewsList.size() <= 0) {
						displayError(getResources().getString(R.string.str_no_content));
					} else {
						displayList();
					}
					isRefreshing = false;
				} else {
					mNewsList.addAll(tempArray);
				}
				
				mAdapter.notifyDataSetChanged();
				mRequestIdPaikuNews = -1;
			}
			
		}

		@Override
		public void onRetry(HttpResponse response) {
		}

		@Override
		public void onStart(HttpResponse response) {
		}
	};
	
	private class PaikuNewsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (mNewsList != null && mNewsList.size() > 0)?mNewsList.size():0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (null == convertView) {
				convertView = mInflater.inflate(R.layout.mynews_list_item, null);
				holder = new ViewHolder();
				holder.tvTitle = (TextView) convertView.findViewById(R.id.comment_list_item_tv_name);
				holder.tvTime = (TextView) convertView.findViewById(R.id.comment_list_item_tv_time);
				holder.tvContent = (TextView) convertView.findViewById(R.id.comment_list_item_tv_content);
				holder.ivHead = (UserHeadIcon) convertView.findViewById(R.id.comment_list_item_iv_headicon);
				holder.ivNewIndicator = (ImageView) convertView.findViewById(R.id.is_new_indicator);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (mNewsList != null && mNewsList.size() > 0) {
				NewsInfoNode ctNode = mNewsList.get(position);
				holder.tvTitle.setText(ctNode.newsTitle);
				holder.tvTime.setText(PaikuUtils.getUpdateTime(ctNode.newsCreated, false));
				holder.tvContent.setText(ctNode.newsContent);
				if (ctNode.isNew > 0) {
					holder.ivNewIndicator.setVisibility(View.VISIBLE);
				} else {
					holder.ivNewIndicator.setVisibility(View.INVISIBLE);
				}
			}

			return convertView;
		}
		
		class ViewHolder {
			TextView tvTitle;
			TextView tvTime;
			TextView tvContent;
			UserHeadIcon ivHead;
			ImageView ivNewIndicator;
		}

	}
	
	private void registerNotifyReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvebex.paiku.NewNotify");
		intentFilter.addAction("com.jalvebex.paiku.ClearNotify");
		getActivity().registerReceiver(mNotifyReceiver, intentFilter);
	}
	
	private void unregisterNotifyReceiver() {
		getActivity().unregisterReceiver(mNotifyReceiver);
	}
	
	private BroadcastReceiver mNotifyReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				PaikuApplication app = (PaikuApplication) getActivity().getApplication();
				if (action.equals("com.jalvebex.paiku.NewNotify")) {
					if (app.getNewsSysMsgCount() > 0) {
						boolean show = getParentFragment().isVisible() && getUserVisibleHint();
						if (mAlreadyHasNews == false && show == false) { //auto refresh
							mListView.setSelection(0); //move to top
							displayWaiting();
							refreshNews();
						}
						((NewsPageFragment)getParentFragment()).setTabWithNotify(true, 1);
					}
				} else if (action.equals("com.jalvebex.paiku.ClearNotify")) {
					if (app.getNewsSysMsgCount() <= 0) {
						mAlreadyHasNews = false;
						((NewsPageFragment)getParentFragment()).setTabWithNotify(false, 1);
					}
				}
			}
			
		}
	};
}
