/*
 * Shows the videos of one category or one tag as a list whose rows each hold three thumbnails,
 * loaded from the server one page at a time. onCreate reads the ids from the intent, builds the
 * views and calls refreshInfo, which empties mPaikuList and requests page 1 through getPaiku. The
 * scroll listener calls getPaiku for the next page when the end is reached, the load-more footer
 * is attached and no request is pending. mHttpHandler matches each response against
 * mRequestIdPaiku, parses the XML item list into PaikuNode objects and appends them. It then
 * switches between the waiting, list and error views, and the adapter reads mPaikuList directly.
 */
package com.jalvebex.paiku;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.HttpThumbnailView;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.usermanger.LoginActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class VideoListActivity extends Activity
{
	private ListView				mListView				= null;
	private View					mFooterView				= null;
	private View					mWaitingView			= null;
	private View					mErrorView				= null;
	private ImageView				mIvError				= null;
	/**
	 * Screen metrics, read by the adapter to size each cell's height from the screen width.
	 */
	private DisplayMetrics			mDisplay				= null;
	/**
	 * Scratch layout params, reused by getView for each of the three cells in turn.
	 */
	private ViewGroup.LayoutParams	mLayPara				= null;
	private VideoListAdapter		mAdapter				= null;
	/**
	 * Every node loaded so far, in server order. It is created by refreshInfo, appended to by
	 * onSuccess, and read by the adapter three nodes per row.
	 */
	private ArrayList<PaikuNode>	mPaikuList				= null;

	// 向server发送请求时用到的ID
	private int						mRequestIdPaiku			= -1;		// 拍库列表
	/**
	 * Next page to request; getPaiku post-increments it, onError steps it back so a failed page is
	 * asked for again, and refreshInfo resets it to 1.
	 */
	private int						pageIdx					= 0;

	/**
	 * A positive category id wins; the tag id is only read from the intent when the category id is
	 * 0. If neither ends up positive, getPaiku sends nothing.
	 */
	private long					mCategoryId				= 0;
	private long					mTagId					= 0;
	private String					mTitle					= null;

	// 滚动listview时的监听，用于load more
	private AbsListView.OnScrollListener	mOnScrollList	= new AbsListView.OnScrollListener()
															{
																@Override
																public void onScrollStateChanged(AbsListView view, int scrollState)
																{
																}

																@Override
																public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
																{
																	// Fires once the last visible item reaches the end
																	// of the list. A present footer means the last page
																	// was full, so more may exist. The -1 check stops a
																	// second request for the next page while one is
																	// pending, since onScroll keeps firing during a
																	// scroll.
																	if (firstVisibleItem + visibleItemCount >= totalItemCount && mListView.getFooterViewsCount() > 0 && mRequestIdPaiku == -1)
																	{
																		getPaiku();
																	}
																}
															};

	private HttpHandler				mHttpHandler			= new HttpHandler()
															{

																@Override
																public void onStart(HttpResponse res)
																{
																}

																@Override
																public void onSuccess(HttpResponse response)
																{
																	// Responses carrying any other request id are
																	// ignored.
																	if (response.requestId == mRequestIdPaiku)
																	{
																		// Stays -1 if parsing throws, which routes the
																		// response to onError further down.
																		int rc = -1;
																		ArrayList<PaikuNode> tempArray = new ArrayList<PaikuNode>();
																		try
																		{
																			HashMap<String, Object> response_params = XMLReader.parseToHashMap(response.getResponseString());
																			rc = PaikuServerApi.getResponseCode(response_params);
																			// A nonzero server code is handled as a failure, so
																			// the same page is requested again next time.
																			if (rc != 0)
																			{
																				onError(response);
																				return;
																			}
																			response_params = (HashMap<String, Object>) response_params.get("response");
																			Object itemListMap = response_params.get("ItemList");
																			// 解析返回的video列表
																			if (itemListMap instanceof HashMap)
																			{
																				// Both shapes of ItemInfo feed tempArray; elements
																				// that are not maps are skipped, and a missing or
																				// differently typed ItemList adds nothing.
																				Object itemInfo = ((HashMap<String, Object>) itemListMap).get("ItemInfo");
																				// XML解析库会将list解析如ArrayList，object解析成HashMap
																				if (itemInfo instanceof ArrayList)
																				{
																					for (Object o : (ArrayList<Object>) itemInfo)
																					{
																						if (o instanceof HashMap)
																						{
																							tempArray.add(new PaikuNode((HashMap<String, Object>) o));
																						}
																					}
																				}
																				else if (itemInfo instanceof HashMap)
																				{
																					tempArray.add(new PaikuNode((HashMap<String, Object>) itemInfo));
																				}
																			}
																		}
																		catch (XmlPullParserException e)
																		{
																			e.printStackTrace();
																		}
																		catch (IOException e)
																		{
																			e.printStackTrace();
																		}
																		// rc can only still be nonzero here when parsing
																		// threw before the response code was read.
																		if (rc != 0)
																		{
																			onError(response);
																		}
																		else
																		{
																			// Fewer than 30 items is taken as the last page, so
																			// the footer goes and the scroll listener stops
																			// loading. For example, 12 items removes the footer
																			// and 30 keeps it.
																			if (tempArray.size() < 30)
																			{
																				removeFooterView();
																			}
																			else
																			{
																				addFooterView();
																			}
																			if(tempArray.size()>0){
																				mPaikuList.addAll(tempArray);
																			}
																			// An empty first page shows the no-content error
																			// view. An empty later page leaves the list already
																			// shown.
																			if (mPaikuList.size() > 0)
																			{
																				displayList();
																			}
																			else
																			{
																				displayError(getResources().getString(R.string.str_no_content));
																			}
																			mAdapter.notifyDataSetChanged();
																			// Clearing the id last is what lets the scroll
																			// listener request the next page.
																			mRequestIdPaiku = -1;
																		}
																	}
																}

																@Override
																public void onError(HttpResponse res)
																{
																	if (res.requestId == mRequestIdPaiku)
																	{
																		// With items already shown, only a toast appears and
																		// the list stays. With none, the error view replaces
																		// the list, and tapping its image retries from page
																		// 1. Either way the id is cleared so a later scroll
																		// can request again.
																		if (mPaikuList != null && mPaikuList.size() > 0)
																		{
																			PaikuUtils.Toast(VideoListActivity.this, R.string.toast_network_error, Toast.LENGTH_SHORT);
																			mAdapter.notifyDataSetChanged();
																		}
																		else
																		{
																			displayError(getString(R.string.toast_network_error));
																		}
																		mAdapter.notifyDataSetChanged();
																		pageIdx--;
																		mRequestIdPaiku = -1;
																	}
																}

																@Override
																public void onCancel(HttpResponse res)
																{
																}

																@Override
																public void onRetry(HttpResponse res)
																{
																}
															};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videolist);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		mDisplay = getResources().getDisplayMetrics();
		Bundle bundle = getIntent().getExtras();
		// Without extras both ids stay 0 and no request is sent, so the waiting view stays up.
		if (bundle != null)
		{
			mCategoryId = bundle.getLong("com.jalvebex.paiku.categoryId", 0);
			mTitle = bundle.getString("com.jalvebex.paiku.categoryName");
			// The tag keys are consulted only when the category id is 0 or absent; a negative
			// category id reaches neither branch.
			if (mCategoryId == 0)
			{
				mTagId = bundle.getLong("com.jalvebex.paiku.tagId", 0);
				mTitle = bundle.getString("com.jalvebex.paiku.tagName");
			}
		}
		// initView must come first because refreshInfo's responses use mAdapter and the views it
		// looks up.
		initView();
		displayWaiting();
		refreshInfo();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Starts over from page 1, reusing the list object when there is one. The adapter is not
	 * notified of the clear until a response arrives, which is why callers show the waiting view
	 * first.
	 */
	private void refreshInfo()
	{
		if (mPaikuList != null)
		{
			mPaikuList.clear();
		}
		else
		{
			mPaikuList = new ArrayList<PaikuNode>();
		}
		pageIdx = 1;
		getPaiku();
	}

	private void initView()
	{
		mListView = (ListView) findViewById(R.id.list_video);
		mWaitingView = findViewById(R.id.view_progressbar_waiting);
		mErrorView = findViewById(R.id.view_error);
		mIvError = (ImageView) findViewById(R.id.iv_error);
		mIvError.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The tag is the message last passed to displayError. The no-login message opens
				// the login screen; any other message reloads from page 1.
				if (mIvError.getTag().equals(getString(R.string.str_no_login)))
				{
					startActivity(new Intent(VideoListActivity.this, LoginActivity.class));
				}
				else
				{
					displayWaiting();
					refreshInfo();
				}
			}
		});
		mFooterView = LayoutInflater.from(this).inflate(R.layout.timeline_load_more, null);
		// Adding the footer before setAdapter makes the ListView wrap the adapter for header and
		// footer support, which older Android versions need for later addFooterView calls to work.
		// It is removed again until a full page arrives.
		addFooterView();
		mListView.setAdapter(mAdapter = new VideoListAdapter());
		removeFooterView();
		mListView.setOnScrollListener(mOnScrollList);
		getActionBar().setTitle(mTitle);
	}

	/**
	 * Requests page pageIdx and then advances it. The returned id is what onSuccess and onError
	 * match against. Resetting to -1 first keeps the field at -1, meaning nothing is pending, when
	 * neither id is positive.
	 */
	private void getPaiku()
	{
		mRequestIdPaiku = -1;
		if (mCategoryId > 0)
		{
			mRequestIdPaiku = PaikuServerClient.Instance().getCategoryVideo(mCategoryId, pageIdx++, PaikuServerClient.DEFAULT_PAGE_COUNT, mHttpHandler);
		}
		else if (mTagId > 0)
		{
			mRequestIdPaiku = PaikuServerClient.Instance().getTagVideo(mTagId, pageIdx++, PaikuServerClient.DEFAULT_PAGE_COUNT, mHttpHandler);
		}

	}

	private void removeFooterView()
	{
		// The list only ever holds this one footer, so a nonzero count means mFooterView is
		// attached.
		if (mListView.getFooterViewsCount() != 0)
		{
			mListView.removeFooterView(mFooterView);
		}
	}

	private void addFooterView()
	{
		// Removing first keeps the footer from being attached twice when consecutive full pages
		// arrive.
		removeFooterView();
		mListView.addFooterView(mFooterView);
	}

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

	/**
	 * Chooses the error image by comparing msg with the known resource strings. A message matching
	 * none of them keeps the image set before. msg is stored as the image's tag for the click
	 * handler in initView.
	 */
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

	/**
	 * Each row shows three consecutive nodes. The adapter is also the click listener for every
	 * thumbnail, and each thumbnail carries its node as its tag.
	 */
	private class VideoListAdapter extends BaseAdapter implements View.OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			PaikuNode paikuNode = (PaikuNode) v.getTag();
			if (paikuNode != null)
			{
				PaikuUtils.startMovieDetailActivity(paikuNode, VideoListActivity.this);
			}
		}

		@Override
		public int getCount()
		{
			// For example, 7 nodes give (7 + 2) / 3 = 3 rows, and the last row holds one node.
			if (mPaikuList != null && mPaikuList.size() > 0)
			{
				// 每行显示三个，n个元素才有(n + 2) / 3行
				return (mPaikuList.size() + 2) / 3;
			}
			return 0;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the row index rather than a node, since a row spans up to three nodes.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		class ViewHolder
		{
			RelativeLayout		vLeft;
			RelativeLayout		vMid;
			RelativeLayout		vRight;
			HttpThumbnailView	ivLeft;
			HttpThumbnailView	ivMid;
			HttpThumbnailView	ivRight;
			TextView			tvPlayCntLeft;
			TextView			tvPlayCntMid;
			TextView			tvPlayCntRight;
			View				textViewWrapperLeft;
			View				textViewWrapperMid;
			View				textViewWrapperRight;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = LayoutInflater.from(VideoListActivity.this).inflate(R.layout.movie_list_item, null);
				holder = new ViewHolder();
				holder.vLeft = (RelativeLayout) convertView.findViewById(R.id.list_item_rl_left);
				holder.vMid = (RelativeLayout) convertView.findViewById(R.id.list_item_rl_mid);
				holder.vRight = (RelativeLayout) convertView.findViewById(R.id.list_item_rl_right);
				// Each cell's height is a third of the screen width, so a screen 1080 pixels wide
				// gives cells 360 pixels tall. This is set only when a row is inflated; recycled
				// rows keep it.
				mLayPara = holder.vLeft.getLayoutParams();
				mLayPara.height = mDisplay.widthPixels / 3;
				holder.vLeft.setLayoutParams(mLayPara);
				mLayPara = holder.vMid.getLayoutParams();
				mLayPara.height = mDisplay.widthPixels / 3;
				holder.vMid.setLayoutParams(mLayPara);
				mLayPara = holder.vRight.getLayoutParams();
				mLayPara.height = mDisplay.widthPixels / 3;
				holder.vRight.setLayoutParams(mLayPara);
				holder.ivLeft = (HttpThumbnailView) convertView.findViewById(R.id.list_item_iv_thumb_left);
				holder.ivMid = (HttpThumbnailView) convertView.findViewById(R.id.list_item_iv_thumb_mid);
				holder.ivRight = (HttpThumbnailView) convertView.findViewById(R.id.list_item_iv_thumb_right);
				holder.ivLeft.setOnClickListener(this);
				holder.ivMid.setOnClickListener(this);
				holder.ivRight.setOnClickListener(this);
				holder.tvPlayCntLeft = (TextView) convertView.findViewById(R.id.list_item_tv_play_count_left);
				holder.tvPlayCntMid = (TextView) convertView.findViewById(R.id.list_item_tv_play_count_mid);
				holder.tvPlayCntRight = (TextView) convertView.findViewById(R.id.list_item_tv_play_count_right);
				holder.tvPlayCntLeft.setVisibility(View.VISIBLE);
				holder.tvPlayCntMid.setVisibility(View.VISIBLE);
				holder.tvPlayCntRight.setVisibility(View.VISIBLE);

				holder.textViewWrapperLeft = convertView.findViewById(R.id.text_banner_wrapper_left);
				holder.textViewWrapperMid = convertView.findViewById(R.id.text_banner_wrapper_mid);
				holder.textViewWrapperRight = convertView.findViewById(R.id.text_banner_wrapper_right);
				holder.textViewWrapperLeft.setVisibility(View.VISIBLE);
				holder.textViewWrapperMid.setVisibility(View.VISIBLE);
				holder.textViewWrapperRight.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			// Row p shows nodes 3p, 3p+1 and 3p+2. The middle and right cells are hidden when the
			// list runs out, so with 7 nodes, row 2 shows node 6 alone.
			if (mPaikuList != null && mPaikuList.size() > 0)
			{
				if (mPaikuList != null && mPaikuList.size() > 0)
				{
					PaikuNode node = mPaikuList.get(position * 3);
					PaikuUtils.setThumbnail(holder.ivLeft, node.paikuServerThumbUrl, false);
					// onClick reads this tag to open the detail screen for the node.
					holder.ivLeft.setTag(node);
					holder.tvPlayCntLeft.setText(" " + node.paikuViewCount);
					if (position * 3 + 1 < mPaikuList.size())
					{
						// Made visible again because a recycled row may have hidden this cell for
						// a shorter last row.
						holder.vMid.setVisibility(View.VISIBLE);
						node = mPaikuList.get(position * 3 + 1);
						PaikuUtils.setThumbnail(holder.ivMid, node.paikuServerThumbUrl, false);
						holder.ivMid.setTag(node);
						holder.tvPlayCntMid.setText(" " + node.paikuViewCount);
					}
					else
					{
						holder.vMid.setVisibility(View.INVISIBLE);
					}
					if (position * 3 + 2 < mPaikuList.size())
					{
						holder.vRight.setVisibility(View.VISIBLE);
						node = mPaikuList.get(position * 3 + 2);
						PaikuUtils.setThumbnail(holder.ivRight, node.paikuServerThumbUrl, false);
						holder.ivRight.setTag(node);
						holder.tvPlayCntRight.setText(" " + node.paikuViewCount);
					}
					else
					{
						holder.vRight.setVisibility(View.INVISIBLE);
					}
				}

			}
			return convertView;
		}

	};
}
