/*
 * Shows the home timeline as a ListView of uploaded videos and favorite notices, fetched page by
 * page from the server with pull-to-refresh and load-more. Every request goes through
 * PaikuServerClient with mHttpHandler as its callback, and each reply is routed by matching its
 * requestId against the mRequestId* fields, which hold -1 when nothing is pending. A favorite tap
 * changes the row at once, and the reply then confirms or rolls back that change. Broadcast
 * receivers registered in onCreate keep favorites and comments in step with other screens. One
 * shared VideoView is moved into whichever row's preview is played, and it is removed when that
 * row scrolls away, the fragment pauses, another play starts or a broadcast asks for it.
 */
package com.jalvebex.paiku.homepage;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.PaikuActivity;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.UserDetailActivity;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.HttpThumbnailView;
import com.jalvebex.paiku.Views.NonUnderlinedClickableSpan;
import com.jalvebex.paiku.Views.UserHeadIcon;
import com.jalvebex.paiku.content.CommentNode;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.content.UserInfoNode;
import com.jalvebex.paiku.db.PaikuDBManager;
import com.jalvebex.paiku.usermanger.LoginActivity;
import com.jalvebex.paiku.usermanger.UserManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

/**
 * Fragment holding the timeline list, its paging state and the inline player; onCreate must run
 * before onCreateView, since the video view and screen metrics it sets up are used while rows are
 * built.
 */
public class TimeLineFragment extends Fragment
{
	private static final String TAG = TimeLineFragment.class.getSimpleName();
	
	/**
	 * Once mhmFavoriteItems holds this many request-to-position entries, the whole map is cleared
	 * before the next favorite request is recorded.
	 */
	private static final int MAX_HM_COUNT = 100;//记录收藏过的视频,限制为100条
	/**
	 * View type codes returned by getItemViewType; ListItemTypeCount must equal the number of
	 * codes so that ListView keeps a separate recycle pool for each row layout.
	 */
	private static final int ListItemTypeUpload = 0;
	private static final int ListItemTypeFavoriteLeft = 1;
	private static final int ListItemTypeFavoriteRight = 2;
	private static final int ListItemTypeCount = 3;
	/**
	 * Screen metrics read in onCreate; getView sizes new rows from widthPixels.
	 */
	private DisplayMetrics mDisplay;
	/**
	 * Scratch reference that getView reuses while resizing a newly inflated row; it carries
	 * nothing from one call to the next.
	 */
	private ViewGroup.LayoutParams mLayPara;
	private PullToRefreshAttacher mPullToRefreshAttacher;
	/**
	 * True from refreshTimeLine until the timeline reply is handled; it tells onSuccess to replace
	 * the list rather than append to it, and tells both handlers to close the pull-to-refresh
	 * animation.
	 */
	private boolean isRefreshing = false;
	private LayoutInflater mInflater = null;
	private ListView mListView = null;
	private View mFooterView = null;
	private View mWaitingView = null;
	private View mErrorView = null;
	private ImageView mIvError = null;
	private TimeLineAdapter mAdapter = null;
	private boolean mbFavoriteWaiting = false;//标识是否在添加或取消收藏
	/**
	 * Id of the pending timeline request, or -1; the scroll listener starts a load-more only while
	 * it is -1.
	 */
	private int mRequestIdTimeline = -1;
	private int mRequestIdAddFavorite = -1;
	private int mRequestIdDelFavorite = -1;
	/**
	 * Maps a favorite add or delete request id to the list position it was sent for, so the reply
	 * can update that row.
	 */
	private HashMap<Integer, Integer> mhmFavoriteItems = new HashMap<Integer, Integer>();
	private ArrayList<PaikuNode> mTimelineList = null;
	/**
	 * Id of the pending play-URL request, or -1.
	 */
	private int mRequestIdGetUrl = -1;
	/**
	 * True from a play tap until the player is prepared or the video view is removed; while it is
	 * true, onPrepared hides the row's overlays and a tap on the video does not stop it.
	 */
	private boolean isLoading = false;
	/**
	 * List position of the row that currently hosts mVideoView, or -1; playVideoView starts
	 * playback only while it is set.
	 */
	private int mPlayingPosition = -1;
	private VideoView mVideoView = null;
	/**
	 * Match-parent params used each time mVideoView is added to a row's preview layout.
	 */
	private ViewGroup.LayoutParams mVideoViewParams = null;
	/**
	 * Handles touches on a row's favorite icon: a press shows the pressed image and a release
	 * toggles the favorite. Returning true only for ACTION_DOWN makes the view receive the rest of
	 * that gesture, so the UP or CANCEL that restores the normal image reaches this listener.
	 */
	private View.OnTouchListener mOnTouchFavorite = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// The position comes from the plain tag set in getView, which is the adapter position
			// of this row.
			Integer position = (Integer) v.getTag();
			ImageView iv = (ImageView) v;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				iv.setImageResource(R.drawable.ic_favorite_p);
			}
			else if (MotionEvent.ACTION_UP == event.getAction())
			{
				iv.setImageResource(R.drawable.ic_favorite_n);
				if (null != mTimelineList && mTimelineList.size() > 0)
				{
					PaikuNode paikuNode = mTimelineList.get(position);
					if (null == paikuNode)
					{
						return (event.getAction() == MotionEvent.ACTION_DOWN);
					}
					// Without a login the release only restores the icon and sends nothing.
					if (!PaikuUtils.isLogin())
					{
						return (event.getAction() == MotionEvent.ACTION_DOWN);
					}
					if (mbFavoriteWaiting)
					{
						//正在添加或取消收藏
						return (event.getAction() == MotionEvent.ACTION_DOWN);
					}
					// Set before the request is sent and cleared in both reply handlers, so
					// further taps on any row are ignored until the server answers.
					mbFavoriteWaiting = true;
					//记录数据保存过多时，删除所有缓存
					if (mhmFavoriteItems.size() >= MAX_HM_COUNT)
					{
						mhmFavoriteItems.clear();
					}
					// The row flips first and the reply confirms it later; e.g. a node with
					// paikuLike 0 shows as favorited at once and goes back to 0 if the add fails
					// with any code other than 7031.
					if (0 == paikuNode.paikuLike)
					{
						//先操作界面
						setFavoriteState(position, true);
						mRequestIdAddFavorite = -1;
						// The returned id is kept both in mRequestIdAddFavorite, which
						// mHttpHandler matches replies against, and as the map key that leads back
						// to this position.
						mRequestIdAddFavorite = PaikuServerClient.Instance().addFavorite(paikuNode.paikuId, mHttpHandler);
						mhmFavoriteItems.put(mRequestIdAddFavorite, position);
					}
					else
					{
						// Un-favoriting follows the same pattern; a failed delete sets the row
						// back to favorited.
						setFavoriteState(position, false);
						mRequestIdDelFavorite = -1;
						mRequestIdDelFavorite = PaikuServerClient.Instance().delFavorite(paikuNode.paikuId, mHttpHandler);
						mhmFavoriteItems.put(mRequestIdDelFavorite, position);
					}
				}
			}
			else if (MotionEvent.ACTION_CANCEL == event.getAction())
			{
				iv.setImageResource(R.drawable.ic_favorite_n);
			}
			return (event.getAction() == MotionEvent.ACTION_DOWN);
		}
	};
	/**
	 * Comment icon touches mirror the favorite icon's pressed-image handling; a release opens the
	 * detail screen for the row's node, passing true as the extra argument.
	 */
	private View.OnTouchListener mOnTouchComment = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			Integer position = (Integer) v.getTag();
			ImageView iv = (ImageView) v;
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				iv.setImageResource(R.drawable.ic_comment_p);
			}
			else if (MotionEvent.ACTION_UP == event.getAction())
			{
				iv.setImageResource(R.drawable.ic_comment_n);
				if (null != mTimelineList && mTimelineList.size() > 0)
				{
					PaikuNode paikuNode = mTimelineList.get(position);
					if (null != paikuNode)
					{
						PaikuUtils.startMovieDetailActivity(paikuNode, getActivity(), true);
					}
				}
			}
			else if (MotionEvent.ACTION_CANCEL == event.getAction())
			{
				iv.setImageResource(R.drawable.ic_comment_n);
			}
			return (event.getAction() == MotionEvent.ACTION_DOWN);
		}
	};
	private boolean mbListViewScrolling = false;
	/**
	 * Stops inline playback once its row leaves the screen, and triggers load-more when the bottom
	 * of the list is reached.
	 */
	private AbsListView.OnScrollListener mOnScrollList = new AbsListView.OnScrollListener()
	{

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// Positions from firstVisibleItem through firstVisibleItem + visibleItemCount count as
			// in view; e.g. with first 5 and 4 visible, a video at position 2 or 10 is removed
			// while one at 5 to 9 keeps playing.
			if (mPlayingPosition != -1 && (mPlayingPosition < firstVisibleItem || mPlayingPosition > (firstVisibleItem + visibleItemCount)))
			{
				//播放视频不在视区中,停止播放
				removeVideoView();
			}
			// The next page loads when the last row is reached, a footer is attached and no
			// timeline request is pending; e.g. first 25, visible 6, total 31 (30 rows plus the
			// footer) gives 31 >= 31. Detaching the footer is what stops paging after a short
			// page.
			if ((firstVisibleItem + visibleItemCount) >= totalItemCount && mListView.getFooterViewsCount() > 0 && mRequestIdTimeline == -1)
			{
				getTimeLineItemsForType(1);
			}
		}
	};
	/**
	 * Single callback for every request this fragment sends; each branch matches the response's
	 * requestId against one stored id, so a reply whose id is no longer stored falls through
	 * without effect.
	 */
	private HttpHandler mHttpHandler = new HttpHandler()
	{
		@Override
		public void onSuccess(HttpResponse response)
		{
			// A timeline reply that comes after the fragment left its activity is dropped.
			if (response.requestId == mRequestIdTimeline && isAdded())
			{
				//更新timeline
				int rc = -1;
				ArrayList<PaikuNode> tempArray = new ArrayList<PaikuNode>();
				try
				{
					// The XML reply becomes nested maps; a nonzero code read by PaikuServerApi is
					// handed to onError, which shows the failure and clears the request id.
					HashMap<String, Object> responseMap = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(responseMap);
					if (rc != 0)
					{
						onError(response);
						return;
					}

					HashMap<String, Object> responseValueMap = (HashMap<String, Object>) responseMap.get("response");
					Object itemListMap = responseValueMap.get("ItemList");
					// ItemList.ItemInfo arrives either as a list of maps when there are several
					// items or as a single map when there is one, so both shapes are accepted; any
					// other shape yields no items.
					if (itemListMap instanceof HashMap)
					{
						HashMap<String, Object> itemListValueMap = (HashMap<String, Object>) itemListMap;
						Object itemsValue = itemListValueMap.get("ItemInfo");
						if (itemsValue instanceof ArrayList)
						{
							for (Object itemValue : (ArrayList<?>) itemsValue)
							{
								if (itemValue instanceof HashMap)
								{
									HashMap<String, Object> itemValueMap = (HashMap<String, Object>) itemValue;
									tempArray.add(new PaikuNode(itemValueMap));
								}
							}
						}
						else if (itemsValue instanceof HashMap)
						{
							HashMap<String, Object> itemValue = (HashMap<String, Object>) itemsValue;
							tempArray.add(new PaikuNode(itemValue));
						}
					}
				}
				catch (XmlPullParserException e1)
				{
				}
				catch (IOException e1)
				{
				}

				// A parse exception leaves rc at -1, so it is reported through onError just like a
				// server error code.
				if (rc != 0)
				{
					onError(response);
				}
				else
				{
					// A page of fewer than 30 items counts as the last one: the footer is removed,
					// which keeps the scroll listener from asking for more until a later full page
					// adds it back.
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
						//刷新动画关闭
						mPullToRefreshAttacher.setRefreshComplete();
						// An empty refresh reply keeps the old rows, so the no-content error view
						// appears only when there were no rows before either.
						if (tempArray.size() > 0)
						{
							mTimelineList.clear();
							mTimelineList.addAll(tempArray);
						}
						if (mTimelineList.size() > 0)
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
						// Load-more appends after the existing rows; the request used the last
						// row's server timestamp as its cursor.
						if (tempArray.size() > 0)
						{
							mTimelineList.addAll(tempArray);
						}
					}
					//判断布局类型
					if (mTimelineList.size() > 0)
					{
						// Favorite rows (paikuItemType 1) alternate between layoutStyle 2 and 3,
						// counting only those rows and starting again from the top on every reply;
						// e.g. item types 0,1,1,0,1 give the three favorite rows the styles 2, 3,
						// 2. Recomputing over the whole list keeps the alternation continuous
						// across pages.
						boolean isLeft = true;
						for (PaikuNode aNode : mTimelineList)
						{
							if (aNode.paikuItemType == 1)
							{
								if (isLeft)
									aNode.layoutStyle = 2;
								else
									aNode.layoutStyle = 3;

								if (isLeft)
									isLeft = false;
								else
									isLeft = true;
							}
						}
					}
					mAdapter.notifyDataSetChanged();
					// Resetting the id here reopens load-more in the scroll listener.
					mRequestIdTimeline = -1;
				}
			}
			else if (response.requestId == mRequestIdAddFavorite)
			{
				//添加收藏
				int rc = -1;
				try
				{
					HashMap<String, Object> responseMap = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(responseMap);
					if (rc != 0)
					{
						onError(response);
						return;
					}
				}
				catch (XmlPullParserException e)
				{
				}
				catch (IOException e)
				{
				}
				if (rc != 0)
				{
					onError(response);
				}
				else
				{
					if (null != mhmFavoriteItems.get(mRequestIdAddFavorite))
					{
						Integer pos = mhmFavoriteItems.get(mRequestIdAddFavorite);
						//状态未变，更新界面
						setFavoriteState(pos, true);
						//添加到db
						PaikuNode paikuNode = mTimelineList.get(pos);
						if (null != paikuNode)
						{
							// Only a confirmed favorite is written to the local database; the
							// immediate UI change alone writes nothing.
							PaikuDBManager.getInstance().insertFavPaikuNode(paikuNode);
						}
					}
					// Clearing the flag lets favorite taps on any row through again.
					mbFavoriteWaiting = false;
					mRequestIdAddFavorite = -1;
				}
			}
			else if (response.requestId == mRequestIdDelFavorite)
			{
				//取消收藏
				int rc = -1;
				try
				{
					HashMap<String, Object> responseMap = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(responseMap);
					if (rc != 0)
					{
						onError(response);
						return;
					}
				}
				catch (XmlPullParserException e)
				{
				}
				catch (IOException e)
				{
				}
				if (rc != 0)
				{
					onError(response);
				}
				else
				{
					// Same flow as adding: the not-favorited state is applied again, and the node
					// is removed from the local database.
					if (null != mhmFavoriteItems.get(mRequestIdDelFavorite))
					{
						Integer pos = mhmFavoriteItems.get(mRequestIdDelFavorite);
						//状态未变，更新界面
						setFavoriteState(pos, false);
						//从db删除
						PaikuNode paikuNode = mTimelineList.get(pos);
						if (null != paikuNode)
						{
							PaikuDBManager.getInstance().deleteFavPaikuNode(paikuNode);
						}
					}
					mbFavoriteWaiting = false;
					mRequestIdDelFavorite = -1;
				}
			}
			else if (response.requestId == mRequestIdGetUrl)
			{
				PaikuLog.d(TAG, "mRequestIdGetUrl success");
				mRequestIdGetUrl = -1;
				try
				{
					ArrayList<PaikuNode> tempArray = new ArrayList<PaikuNode>();
					HashMap<String, Object> responseMap = XMLReader.parseToHashMap(response.getResponseString());
					int rc = PaikuServerApi.getResponseCode(responseMap);
					// On a server error the loading state ends, and a dialog shows the server's
					// response.msg, or the default URL error text when that is missing or blank.
					if (rc != 0)
					{
						isLoading = false;
						String msg = (String) XMLReader.retrieveXMLMapForPath(responseMap, "response.msg");
						if (null == msg || msg.trim().length() == 0)
						{
							msg = getString(R.string.get_url_error);
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.hint);
						builder.setMessage(msg);
						builder.setPositiveButton(R.string.quit, null);
						builder.show();
						return;
					}

					HashMap<String, Object> responseValueMap = (HashMap<String, Object>) responseMap.get("response");
					Object itemListMap = responseValueMap.get("PlayUrlList");
					if (itemListMap instanceof HashMap)
					{
						HashMap<String, Object> itemListValueMap = (HashMap<String, Object>) itemListMap;
						Object itemsValue = itemListValueMap.get("PlayUrl");
						if (itemsValue instanceof ArrayList)
						{
							for (Object itemValue : (ArrayList<?>) itemsValue)
							{
								if (itemValue instanceof HashMap)
								{
								}
							}
						}
						else if (itemsValue instanceof HashMap)
						{
							HashMap<String, Object> itemValue = (HashMap<String, Object>) itemsValue;
							String url = itemValue.get("item_url").toString();
							if (null != url && url.length() > 0)
							{
								PaikuLog.d(TAG, url);
								Uri uri = Uri.parse(url);
								playVideoView(uri);
							}
							else
							{
								PaikuUtils.Toast(getActivity(), R.string.get_url_error, Toast.LENGTH_SHORT);
							}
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
			}
		}

		// Handles transport failures, and also replies that onSuccess passes on because of a
		// nonzero code; the body is parsed again only to read that code.
		@Override
		public void onError(HttpResponse response)
		{
			if (response.requestId == mRequestIdTimeline && isAdded())
			{
				//更新timeline
				int rc = -1;
				try
				{
					HashMap<String, Object> responseMap = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(responseMap);
				}
				catch (XmlPullParserException e1)
				{
				}
				catch (IOException e1)
				{
				}

				// During a refresh with no rows yet, the full-screen error view is shown so the
				// user can tap it to log in or retry; when rows are already shown, a toast is used
				// and the list stays visible.
				if (isRefreshing)
				{
					//刷新动画关闭
					mPullToRefreshAttacher.setRefreshComplete();
					if (null == mTimelineList || mTimelineList.size() <= 0)
					{
						if (rc == 39) // 39 没有登录信息
						{
							displayError(getString(R.string.str_no_login));
						}
						else
						{
							displayError(getString(R.string.str_no_network));
						}
					}
					else
					{
						if (rc == 39)// 39 没有登录信息
						{
							PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
						}
						else
						{
							PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
						}
					}
					isRefreshing = false;
				}
				else
				{
					if (rc == 39)// 39 没有登录信息
					{
						PaikuUtils.Toast(getActivity(), R.string.str_no_login, Toast.LENGTH_SHORT);
					}
					else
					{
						PaikuUtils.Toast(getActivity(), R.string.toast_network_error, Toast.LENGTH_SHORT);
					}
					// A failed load-more drops the footer, so scrolling to the end stops
					// requesting pages until a later reply with a full page adds it back.
					removeFooterView();
				}
				mAdapter.notifyDataSetChanged();
				mRequestIdTimeline = -1;
			}
			else if (response.requestId == mRequestIdAddFavorite)
			{
				//添加收藏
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
				// The row is found through the position recorded for this request; no database
				// change is made on failure.
				if (null != mhmFavoriteItems.get(mRequestIdAddFavorite))
				{
					Integer pos = mhmFavoriteItems.get(mRequestIdAddFavorite);
					if (rc == 7031)
					{
						//已经收藏，状态设成收藏
						setFavoriteState(pos, true);
					}
					else
					{
						//状态未变，更新界面
						setFavoriteState(pos, false);
					}
				}
				mbFavoriteWaiting = false;
				mRequestIdAddFavorite = -1;
			}
			else if (response.requestId == mRequestIdDelFavorite)
			{
				//取消收藏
				if (null != mhmFavoriteItems.get(mRequestIdDelFavorite))
				{
					Integer pos = mhmFavoriteItems.get(mRequestIdDelFavorite);
					//状态未变，更新界面
					setFavoriteState(pos, true);
				}
				// A failure of either favorite request also releases the tap lock.
				mbFavoriteWaiting = false;
				mRequestIdDelFavorite = -1;
			}
			else if (response.requestId == mRequestIdGetUrl)
			{
				// A failed URL request takes the video view out of the row and brings back its
				// thumbnail and play button.
				PaikuUtils.Toast(getActivity(), R.string.get_url_error, Toast.LENGTH_SHORT);
				removeVideoView();
				mRequestIdGetUrl = -1;
			}
		}

		@Override
		public void onStart(HttpResponse response)
		{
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
	 * Applies favorite changes broadcast from other screens: every non-favorite-type row with the
	 * broadcast paikuId gets paikuLike set to match, and then the list redraws.
	 */
	private BroadcastReceiver mBRUpdateFavoriteReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action != null)
			{
				Bundle bundle = intent.getExtras();
				if (bundle != null)
				{
					// A missing id extra reads as 0 and a missing flag as false, which are the
					// Bundle defaults.
					long paikuId = bundle.getLong("com.jalvebex.paiku.paikuId");
					boolean paikuIsLike = bundle.getBoolean("com.jalvebex.paiku.paikuIsItemLiked");

					if (null == mTimelineList || mTimelineList.size() <= 0)
					{
						return;
					}
					for (PaikuNode paikuNode : mTimelineList)
					{
						// Favorite-type rows are skipped, so only upload rows change.
						if (paikuNode.paikuItemType == 1)
						{
							continue;
						}
						if (paikuNode.paikuId == paikuId)
						{
							if (paikuIsLike)
							{
								paikuNode.paikuLike = 1;
							}
							else
							{
								paikuNode.paikuLike = 0;
							}
						}
					}

					if (null != mAdapter)
					{
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};
	/**
	 * Adds a comment posted on another screen to every matching upload row, so the row shows it
	 * without a reload.
	 */
	private BroadcastReceiver mBRUpdateCommentReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action != null)
			{
				Bundle bundle = intent.getExtras();
				if (bundle != null)
				{
					long paikuId = bundle.getLong("com.jalvebex.paiku.paikuId");
					String comment = bundle.getString("com.jalvebex.paiku.paikuCommentContent");
					if (null == comment || comment.length() <= 0)
					{
						return;
					}
					// The new comment is credited to the logged-in user; when there is no user
					// info, the broadcast is ignored.
					UserInfoNode userInfoNode = UserManager.Instance().getMyInfo();
					if (null == userInfoNode)
					{
						return;
					}
					if (null == mTimelineList || mTimelineList.size() <= 0)
					{
						return;
					}
					for (PaikuNode paikuNode : mTimelineList)
					{
						if (paikuNode.paikuItemType == 1)
						{
							continue;
						}
						if (paikuNode.paikuId == paikuId)
						{
							CommentNode commentNode = new CommentNode();
							commentNode.commenterName = userInfoNode.userNickName;
							commentNode.commenterId = userInfoNode.userId;
							commentNode.comment = comment;
							if (null == paikuNode.paikuItemCommentArray)
							{
								paikuNode.paikuItemCommentArray = new ArrayList<CommentNode>();
							}
							// Inserting at index 0 puts the new comment first, and getView shows
							// only the first three entries, so it appears at the top of the row;
							// the count rises by one so the more-comments label includes it.
							paikuNode.paikuItemCommentArray.add(0, commentNode);
							paikuNode.paikuCommentCount += 1;
						}
					}

					if (null != mAdapter)
					{
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};
	/**
	 * Keeps the video letterboxed inside its row; see OnMediaPlayerLayoutChangeListener.
	 */
	private View.OnLayoutChangeListener mMediaPlayerLayoutChangeListener = new OnMediaPlayerLayoutChangeListener();

	/**
	 * Runs after onCreate; each time the view is created it makes a fresh empty list, shows the
	 * waiting view and sends a refresh, whose reply replaces the waiting view with the list or an
	 * error.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		PaikuLog.d(TAG, "onCreateView");
		mInflater = inflater;
		mTimelineList = new ArrayList<PaikuNode>();
		View rootView = inflater.inflate(R.layout.fragment_home_page_timeline, container, false);
		initView(rootView);
		displayWaiting();
		refreshTimeLine();
		return rootView;
	}

	/**
	 * Creates the shared VideoView and registers the three broadcast receivers on the host
	 * activity; onDestroy unregisters them, so these calls must stay paired.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mDisplay = getResources().getDisplayMetrics();//取得机器参数
		createVideoView();
		registerIntentUpdateFavorite();
		registerIntentUpdateComment();
		registerTimeLineVideoView();
	}

	@Override
	public void onPause()
	{
		// Leaving the screen stops any inline playback and puts the row back to its thumbnail.
		removeVideoView();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterIntentUpdateFavorite();
		unregisterIntentUpdateComment();
		unregisterTimeLineVideoView();
	}

	/**
	 * Public refresh entry point; unlike the retry on the error view, it leaves the current view
	 * showing until the reply arrives.
	 */
	public void updateView()
	{
		refreshTimeLine();
	}

	private void initView(View rootView)
	{
		mFooterView = mInflater.inflate(R.layout.timeline_load_more, null);
		mListView = (ListView) rootView.findViewById(R.id.timeline_listView);
		mWaitingView = rootView.findViewById(R.id.view_progressbar_waiting);
		mErrorView = rootView.findViewById(R.id.view_error);
		mIvError = (ImageView) rootView.findViewById(R.id.iv_error);
		// The error image's tag holds the message last passed to displayError; the no-login
		// message leads to the login screen, and any other message shows the waiting view and
		// retries.
		mIvError.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//未登录，跳转登录界面
				if (mIvError.getTag().equals(getString(R.string.str_no_login)))
				{
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
				else
				{
					displayWaiting();
					refreshTimeLine();
				}
			}
		});
		// A footer is added before setAdapter and removed right after so that addFooterView can be
		// used later, since older ListView versions accept footers only before the adapter is set;
		// the footer stays detached until a full page arrives.
		addFooterView();
		mListView.setAdapter(mAdapter = new TimeLineAdapter());
		removeFooterView();
		mListView.setOnScrollListener(mOnScrollList);
		// getActivity() is cast to PaikuActivity, so this fragment must be hosted there; pulling
		// the list down calls refreshTimeLine.
		mPullToRefreshAttacher = ((PaikuActivity) getActivity()).getPullToRefreshAttacher();
		PullToRefreshLayout ptrLayout = (PullToRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		ptrLayout.setPullToRefreshAttacher(mPullToRefreshAttacher, new PullToRefreshAttacher.OnRefreshListener()
		{
			@Override
			public void onRefreshStarted(View view)
			{
				refreshTimeLine();
			}
		});
	}

	/**
	 * displayWaiting, displayList and displayError each leave exactly one of the list, the waiting
	 * view and the error view visible.
	 */
	private void displayWaiting()
	{
		if (null != mListView)
		{
			mListView.setVisibility(View.INVISIBLE);
		}
		if (null != mErrorView)
		{
			mErrorView.setVisibility(View.INVISIBLE);
		}
		if (null != mWaitingView)
		{
			mWaitingView.setVisibility(View.VISIBLE);
		}
	}

	private void displayList()
	{
		if (null != mListView)
		{
			mListView.setVisibility(View.VISIBLE);
		}
		if (null != mErrorView)
		{
			mErrorView.setVisibility(View.INVISIBLE);
		}
		if (null != mWaitingView)
		{
			mWaitingView.setVisibility(View.INVISIBLE);
		}
	}

	private void displayError(String msg)
	{
		if (null != mListView)
		{
			mListView.setVisibility(View.INVISIBLE);
		}
		if (null != mWaitingView)
		{
			mWaitingView.setVisibility(View.INVISIBLE);
		}
		if (null != mErrorView && null != mIvError)
		{
			mErrorView.setVisibility(View.VISIBLE);
			// The image is chosen by comparing msg with four string resources; any other text
			// leaves the previous image in place, while the message is still stored as the tag
			// that the click handler reads.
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
	 * Marks the next timeline reply as a refresh, then asks for the first page.
	 */
	private void refreshTimeLine()
	{
		PaikuLog.d(TAG, "refreshTimeLine");
		isRefreshing = true;
		getTimeLineItemsForType(0);
	}

	//type: 0 刷新, 1 加载更多
	private void getTimeLineItemsForType(int type)
	{
		// Type 0 sends timestamp 0; type 1 sends the last row's paikuServerTimeStamp as the
		// cursor, or 0 if the list is empty.
		long timeStamp = 0;
		if (type == 1)
		{
			if (mTimelineList.size() > 0)
			{
				PaikuNode paikuNode = mTimelineList.get(mTimelineList.size() - 1);
				timeStamp = paikuNode.paikuServerTimeStamp;
			}
		}
		mRequestIdTimeline = -1;
		// Storing the new id replaces any earlier one, so a reply to a superseded timeline request
		// no longer matches and is dropped.
		mRequestIdTimeline = PaikuServerClient.Instance().getTimelineItems(-1L, 0, 0, type, timeStamp, PaikuServerClient.DEFAULT_PAGE_COUNT, mHttpHandler);
	}

	private void removeFooterView()
	{
		// Does nothing when no footer is attached; the check counts all footers, and mFooterView
		// is the only one this class adds.
		if (mListView.getFooterViewsCount() != 0)
		{
			mListView.removeFooterView(mFooterView);
		}
	}

	private void addFooterView()
	{
		// Removing first keeps at most one copy of the footer attached.
		removeFooterView();
		mListView.addFooterView(mFooterView);
	}

	/**
	 * 设置收藏成功或失败
	 */
	private void setFavoriteState(int position, boolean isLiked)
	{
		// Sets paikuLike to 1 or 0 at one position and redraws; an empty list or a position
		// outside it, such as one recorded before a refresh shrank the list, is ignored.
		if (null == mTimelineList || mTimelineList.size() == 0)
		{
			return;
		}
		if (position < 0 || position >= mTimelineList.size())
		{
			return;
		}
		PaikuNode paikuNode = mTimelineList.get(position);
		if (isLiked)
		{
			paikuNode.paikuLike = 1;
		}
		else
		{
			paikuNode.paikuLike = 0;
		}
		if (null != mAdapter)
		{
			mAdapter.notifyDataSetChanged();
		}
	}

	private void registerIntentUpdateFavorite()
	{
		// The receivers are registered on the host activity rather than the fragment, each with a
		// single action.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvebex.paiku.updateFavorite");
		getActivity().registerReceiver(mBRUpdateFavoriteReceiver, intentFilter);
	}

	private void registerIntentUpdateComment()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvebex.paiku.updateComment");
		getActivity().registerReceiver(mBRUpdateCommentReceiver, intentFilter);
	}

	private void unregisterIntentUpdateFavorite()
	{
		if (null != mBRUpdateFavoriteReceiver)
		{
			getActivity().unregisterReceiver(mBRUpdateFavoriteReceiver);
		}
	}

	private void unregisterIntentUpdateComment()
	{
		if (null != mBRUpdateCommentReceiver)
		{
			getActivity().unregisterReceiver(mBRUpdateCommentReceiver);
		}
	}

	private VideoView createVideoView()
	{
		// Builds the shared VideoView once and wires up its layout, prepare, completion, error and
		// touch listeners; later calls return the same instance.
		if (mVideoView == null)
		{
			mVideoView = new VideoView(getActivity());
			mVideoView.addOnLayoutChangeListener(mMediaPlayerLayoutChangeListener);
			mVideoView.setOnPreparedListener(mMediaPlayerPreparedListener);
			mVideoView.setOnCompletionListener(mMediaPlayerCompletionListener);
			mVideoView.setOnErrorListener(mMediaPlayerErrorListener);
			mVideoView.setOnTouchListener(mMediaPlayerTouchListener);
			mVideoView.setVisibility(View.VISIBLE);
			mVideoView.setBackgroundColor(Color.TRANSPARENT);
			mVideoViewParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
		return mVideoView;
	}

	/**
	 * 停止播放视频
	 * 
	 * @return true:停止播放视频
	 *         false:无播放操作
	 */
	private boolean removeVideoView()
	{
		boolean ret = false;
		if (mVideoView != null)
		{
			PaikuLog.d(TAG, "removeVideoView");
			// Playback is stopped and the URI cleared before the view is detached, so the next row
			// that hosts it starts without the old source.
			mVideoView.stopPlayback();
			mVideoView.clearFocus();
			mVideoView.setVideoURI(null);

			ViewGroup parentView = (ViewGroup) mVideoView.getParent();
			if (null != parentView)
			{
				// The thumbnail and play button come back and the spinner hides, undoing what the
				// play tap and onPrepared changed in that row.
				for (int i = 0; i < parentView.getChildCount(); i++)
				{
					View view = parentView.getChildAt(i);
					if (view instanceof HttpThumbnailView)
					{
						view.setVisibility(View.VISIBLE);
					}
					if (view instanceof ProgressBar)
					{
						view.setVisibility(View.INVISIBLE);
					}
					if (view instanceof ImageButton)
					{
						view.setVisibility(View.VISIBLE);
					}
				}
				parentView.removeView(mVideoView);

			}

			// Cancelling the pending URL request and resetting these makes its reply do nothing,
			// so a play tap on another row sends its own, and clears the loading state.
			cancelRequestUrl(mRequestIdGetUrl);
			mRequestIdGetUrl = -1;
			mPlayingPosition = -1;
			isLoading = false;
			ret = true;
		}
		return ret;
	}

	private void getPaikuUrlWithPaikuId(long PaikuId)
	{
		// Only one URL request is allowed at a time; a play tap first calls removeVideoView, which
		// cancels a pending one.
		if (mRequestIdGetUrl < 0)
		{
			mRequestIdGetUrl = -1;
			mRequestIdGetUrl = PaikuServerClient.Instance().getPaikuPlayerUrl(PaikuId, mHttpHandler);
		}
	}

	private PaikuNode getPaikuNodeWithPosition(int position)
	{
		// Maps a list position to its node, stepping back one when the list has a header; it
		// returns null for an empty list or a position past the end.
		if (mTimelineList != null && mTimelineList.size() > 0)
		{
			if (mListView.getHeaderViewsCount() != 0)
			{
				position -= 1;
			}
			if (position >= mTimelineList.size())
			{
				return null;
			}

			PaikuNode node = mTimelineList.get(position);
			if (node != null)
			{
				return node;
			}
		}
		return null;
	}

	private void playVideoView(Uri uri)
	{
		// Needs a non-null uri and a row waiting for playback (mPlayingPosition set); isLoading
		// stays true so that onPrepared can hide the row's overlays.
		if (uri != null && mVideoView != null && mPlayingPosition != -1)
		{
			mVideoView.setVisibility(View.VISIBLE);
			mVideoView.setVideoURI(uri);
			mVideoView.requestFocus();
			mVideoView.start();
			PaikuLog.d(TAG, "playVideoView url=" + uri);
		}
	}

	private void cancelRequestUrl(int requestID)
	{
		// Posts a message with what set to 3 and the request id in arg1 to mHttpHandler; negative
		// ids, which mean nothing is pending, are not sent.
		if (null != mHttpHandler && requestID >= 0)
		{
			Message message = mHttpHandler.obtainMessage();
			message.what = 3;
			message.arg1 = requestID;
			mHttpHandler.sendMessage(message);
		}
	}

	private void registerTimeLineVideoView()
	{
		IntentFilter intentFilter = new IntentFilter();
		// Whenever the videoview action is broadcast, this fragment stops inline playback.
		intentFilter.addAction("com.jalvebex.paiku.videoview");
		getActivity().registerReceiver(mTimeLineVideoViewReceiver, intentFilter);
	}

	private void unregisterTimeLineVideoView()
	{
		if (null != mTimeLineVideoViewReceiver)
		{
			getActivity().unregisterReceiver(mTimeLineVideoViewReceiver);
		}
	}

	/**
	 * Adapter over mTimelineList with three row types; its click listeners read positions from
	 * tags keyed by the timeline_list_item layout id.
	 */
	private class TimeLineAdapter extends BaseAdapter
	{
		/**
		 * A row click opens the detail screen; the stored position is shifted down by one when the
		 * list has a header, as in getPaikuNodeWithPosition.
		 */
		private View.OnClickListener mOnItemClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int position = (Integer) v.getTag(R.layout.timeline_list_item);
				if (null != mTimelineList && mTimelineList.size() > 0)
				{
					if (mListView.getHeaderViewsCount() != 0)
					{
						position -= 1;
					}
					if (position < mTimelineList.size())
					{
						PaikuNode paikuNode = mTimelineList.get(position);
						if (null != paikuNode)
						{
							PaikuUtils.startMovieDetailActivity(paikuNode, getActivity());
						}
					}
				}
			}
		};
		/**
		 * This listener is set only on the thumbnails of favorite rows, where a click opens the
		 * full video player for that node.
		 */
		private View.OnClickListener mOnThumbClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int position = (Integer) v.getTag(R.layout.timeline_list_item);
				if (null != mTimelineList && mTimelineList.size() > 0)
				{
					if (mListView.getHeaderViewsCount() != 0)
					{
						position -= 1;
					}
					if (position < mTimelineList.size())
					{
						PaikuNode paikuNode = mTimelineList.get(position);
						if (null != paikuNode)
						{
							PaikuUtils.startVideoPlayerActivity(paikuNode, getActivity());
						}
					}
				}
			}
		};

		public TimeLineAdapter()
		{
		}

		@Override
		public int getCount()
		{
			return (null != mTimelineList && mTimelineList.size() > 0) ? mTimelineList.size() : 0;
		}

		/**
		 * Returns the position itself rather than the node.
		 */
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
		public int getViewTypeCount()
		{
			return ListItemTypeCount;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Upload rows, and any position past the list, get ListItemTypeUpload; favorite rows
			// choose left or right from the layoutStyle set in onSuccess, with style 2 meaning
			// left and any other value right.
			int typeCode = ListItemTypeUpload;
			if (mTimelineList != null && mTimelineList.size() > 0 && position < mTimelineList.size())
			{
				PaikuNode paikuNode = mTimelineList.get(position);
				if (paikuNode.paikuItemType == 1)
				{
					if (paikuNode.layoutStyle == 2)
						typeCode = ListItemTypeFavoriteLeft;
					else
						typeCode = ListItemTypeFavoriteRight;
				}
			}
			return typeCode;
		}

		/**
		 * Inflates a row only when ListView offers no recycled view of the same type, keeping its
		 * widgets in a holder stored as the view's plain tag; every field is then rebound from the
		 * node, because a recycled row still shows its previous item.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int type = getItemViewType(position);
			if (mTimelineList != null && mTimelineList.size() > 0)
			{
				PaikuNode paikuNode = mTimelineList.get(position);
				if (type == ListItemTypeFavoriteLeft)
				{
					ViewHolder_favorite holder_favorite = null;
					if (null == convertView)
					{
						convertView = mInflater.inflate(R.layout.timeline_favorite_list_item_left, null);
						holder_favorite = new ViewHolder_favorite();
						holder_favorite.itemLayout = (RelativeLayout) convertView.findViewById(R.id.timeline_favorite_list_item_layout);
						holder_favorite.tvTitle = (TextView) convertView.findViewById(R.id.timeline_favorite_list_item_tv_title);
						holder_favorite.ivThumb = (HttpThumbnailView) convertView.findViewById(R.id.timeline_favorite_list_item_iv_thumb);
						holder_favorite.tvTime = (TextView) convertView.findViewById(R.id.timeline_favorite_list_item_tv_time);
						holder_favorite.tvDuration = (TextView) convertView.findViewById(R.id.timeline_favorite_list_item_tv_duration);
						//保存数据
						convertView.setTag(holder_favorite);
						convertView.setOnClickListener(mOnItemClickListener);
						holder_favorite.ivThumb.setOnClickListener(mOnThumbClickListener);
						holder_favorite.tvTitle.setMovementMethod(LinkMovementMethod.getInstance());

						// 根据屏幕尺寸，调整列表项高度
						mLayPara = holder_favorite.itemLayout.getLayoutParams();
						// Favorite rows are half as tall as the screen is wide; e.g. a screen 1080
						// pixels wide gives a height of 540.
						mLayPara.height = mDisplay.widthPixels / 2;
						holder_favorite.itemLayout.setLayoutParams(mLayPara);
					}
					else
					{
						holder_favorite = (ViewHolder_favorite) convertView.getTag();
					}
					//设置item索引
					convertView.setTag(R.layout.timeline_list_item, Integer.valueOf(position));
					holder_favorite.ivThumb.setTag(R.layout.timeline_list_item, Integer.valueOf(position));
					//装入数据
					holder_favorite.tvTitle.setText(likeStringBuilder(paikuNode));
					holder_favorite.tvTime.setText(PaikuUtils.getUpdateTime(paikuNode.paikuCreateDate, false));
					holder_favorite.tvDuration.setText(PaikuUtils.getFormatTime(paikuNode.paikuDuration));
					PaikuUtils.setThumbnail(holder_favorite.ivThumb, paikuNode.paikuServerThumbUrl, false);
				}
				else if (type == ListItemTypeFavoriteRight)
				{
					// Same binding as the left branch, using the mirrored layout.
					ViewHolder_favorite holder_favorite = null;
					if (null == convertView)
					{
						convertView = mInflater.inflate(R.layout.timeline_favorite_list_item_right, null);
						holder_favorite = new ViewHolder_favorite();
						holder_favorite.itemLayout = (RelativeLayout) convertView.findViewById(R.id.timeline_favorite_list_item_layout);
						holder_favorite.tvTitle = (TextView) convertView.findViewById(R.id.timeline_favorite_list_item_tv_title);
						holder_favorite.ivThumb = (HttpThumbnailView) convertView.findViewById(R.id.timeline_favorite_list_item_iv_thumb);
						holder_favorite.tvTime = (TextView) convertView.findViewById(R.id.timeline_favorite_list_item_tv_time);
						holder_favorite.tvDuration = (TextView) convertView.findViewById(R.id.timeline_favorite_list_item_tv_duration);
						//保存数据
						convertView.setTag(holder_favorite);
						convertView.setOnClickListener(mOnItemClickListener);
						holder_favorite.ivThumb.setOnClickListener(mOnThumbClickListener);
						holder_favorite.tvTitle.setMovementMethod(LinkMovementMethod.getInstance());

						// 根据屏幕尺寸，调整列表项高度
						mLayPara = holder_favorite.itemLayout.getLayoutParams();
						mLayPara.height = mDisplay.widthPixels / 2;
						holder_favorite.itemLayout.setLayoutParams(mLayPara);
					}
					else
					{
						holder_favorite = (ViewHolder_favorite) convertView.getTag();
					}
					//设置item索引
					convertView.setTag(R.layout.timeline_list_item, Integer.valueOf(position));
					holder_favorite.ivThumb.setTag(R.layout.timeline_list_item, Integer.valueOf(position));
					//装入数据
					holder_favorite.tvTitle.setText(likeStringBuilder(paikuNode));
					holder_favorite.tvTime.setText(PaikuUtils.getUpdateTime(paikuNode.paikuCreateDate, false));
					holder_favorite.tvDuration.setText(PaikuUtils.getFormatTime(paikuNode.paikuDuration));
					PaikuUtils.setThumbnail(holder_favorite.ivThumb, paikuNode.paikuServerThumbUrl, false);
				}
				else
				{
					ViewHolder_upload holder_upload = null;
					if (null == convertView)
					{
						convertView = mInflater.inflate(R.layout.timeline_list_item, null);
						holder_upload = new ViewHolder_upload();
						holder_upload.rlPreview = (RelativeLayout) convertView.findViewById(R.id.timeline_list_item_rl_preview);
						holder_upload.loadingpsb = (ProgressBar) convertView.findViewById(R.id.timeline_list_item_video_psb);
						holder_upload.playButton = (ImageButton) convertView.findViewById(R.id.timeline_list_item_play_button);
						// The spinner starts hidden; the play button's listener moves the shared
						// VideoView into this row.
						holder_upload.loadingpsb.setVisibility(View.INVISIBLE);
						holder_upload.playButton.setOnClickListener(mPlayButtonClickListener);
						holder_upload.tvTitle = (TextView) convertView.findViewById(R.id.timeline_list_item_tv_title);
						holder_upload.tvName = (TextView) convertView.findViewById(R.id.timeline_list_item_tv_name);
						holder_upload.tvTag = (TextView) convertView.findViewById(R.id.timeline_list_item_tv_tag);
						holder_upload.tvAllLikes = (TextView) convertView.findViewById(R.id.timeline_list_item_tv_like);
						holder_upload.tvAllComments = (TextView) convertView.findViewById(R.id.timeline_list_item_tv_comment_more);
						holder_upload.tvComment1 = (TextView) convertView.findViewById(R.id.timeline_list_item_tv_comment1);
						holder_upload.tvComment2 = (TextView) convertView.findViewById(R.id.timeline_list_item_tv_comment2);
						holder_upload.tvComment3 = (TextView) convertView.findViewById(R.id.timeline_list_item_tv_comment3);
						holder_upload.ivThumb = (HttpThumbnailView) convertView.findViewById(R.id.timeline_list_item_iv_thumb);
						holder_upload.ivHead = (UserHeadIcon) convertView.findViewById(R.id.timeline_list_item_iv_headicon);
						holder_upload.ivLineLike = (ImageView) convertView.findViewById(R.id.timeline_list_item_iv_line_like);
						holder_upload.ivLineComment = (ImageView) convertView.findViewById(R.id.timeline_list_item_iv_line_comment);
						holder_upload.ivFavorite = (ImageView) convertView.findViewById(R.id.timeline_list_item_iv_favorite);
						holder_upload.ivComment = (ImageView) convertView.findViewById(R.id.timeline_list_item_iv_comment);
						holder_upload.ivFavorite.setOnTouchListener(mOnTouchFavorite);
						holder_upload.ivComment.setOnTouchListener(mOnTouchComment);
						holder_upload.tvTime = (TextView) convertView.findViewById(R.id.timeline_list_item_tv_time);
						holder_upload.tvDuration = (TextView) convertView.findViewById(R.id.timeline_list_item_tv_duration);
						//保存数据
						convertView.setTag(holder_upload);
						convertView.setOnClickListener(mOnItemClickListener);
						holder_upload.tvTag.setMovementMethod(LinkMovementMethod.getInstance());
						holder_upload.tvComment1.setMovementMethod(LinkMovementMethod.getInstance());
						holder_upload.tvComment2.setMovementMethod(LinkMovementMethod.getInstance());
						holder_upload.tvComment3.setMovementMethod(LinkMovementMethod.getInstance());

						// 根据屏幕尺寸，调整列表项高度
						mLayPara = holder_upload.rlPreview.getLayoutParams();
						// The preview is square, as tall as the screen is wide, e.g. 1080 by 1080.
						mLayPara.height = mDisplay.widthPixels;
						holder_upload.rlPreview.setLayoutParams(mLayPara);
					}
					else
					{
						holder_upload = (ViewHolder_upload) convertView.getTag();
						// A recycled row may still host the shared VideoView from the item it
						// showed before; removing it stops that video before the row is bound to
						// another position.
						int count = holder_upload.rlPreview.getChildCount();
						for(int i=0; i<count;++i)
						{
							View v = holder_upload.rlPreview.getChildAt(i);
							if(v instanceof VideoView)
							{
								removeVideoView();
								break;
							}
						}
					}
					holder_upload.tvTitle.setText(paikuNode.paikuTitle);
					holder_upload.tvName.setText(paikuNode.paikuTakenUser);
					//视频预览相关
					convertView.setTag(R.layout.timeline_list_item, Integer.valueOf(position));
					// The play button's tag tells mPlayButtonClickListener which row it belongs
					// to.
					holder_upload.playButton.setTag(R.layout.timeline_list_item, Integer.valueOf(position));
					SpannableStringBuilder tags = PaikuUtils.getFormatTag(paikuNode, getActivity());
					if (null == tags || tags.length() == 0)
					{
						holder_upload.tvTag.setVisibility(View.GONE);
					}
					else
					{
						holder_upload.tvTag.setVisibility(View.VISIBLE);
						holder_upload.tvTag.setText(tags);
					}
					// The like count and its divider are hidden when the count is 0.
					if (paikuNode.paikuFavoriteCount == 0)
					{
						holder_upload.tvAllLikes.setVisibility(View.GONE);
						holder_upload.ivLineLike.setVisibility(View.GONE);
					}
					else
					{
						holder_upload.tvAllLikes.setVisibility(View.VISIBLE);
						holder_upload.ivLineLike.setVisibility(View.VISIBLE);
						holder_upload.tvAllLikes.setText(getString(R.string.str_all_like_count, paikuNode.paikuFavoriteCount));
					}

					//默认隐藏
					holder_upload.ivLineComment.setVisibility(View.GONE);
					holder_upload.tvAllComments.setVisibility(View.GONE);
					holder_upload.tvComment1.setVisibility(View.GONE);
					holder_upload.tvComment2.setVisibility(View.GONE);
					holder_upload.tvComment3.setVisibility(View.GONE);
					// Once all comment slots are reset to GONE, each comment fills the first slot
					// that is still GONE, so at most three are shown in list order and the loop
					// stops after the third.
					if (paikuNode.paikuCommentCount != 0)
					{
						ArrayList<CommentNode> commentArray = paikuNode.paikuItemCommentArray;
						if (commentArray != null && commentArray.size() > 0)
						{
							for (CommentNode commentNode : commentArray)
							{
								if (holder_upload.tvComment1.getVisibility() == View.GONE)
								{
									holder_upload.tvComment1.setVisibility(View.VISIBLE);
									holder_upload.ivLineComment.setVisibility(View.VISIBLE);
									holder_upload.tvComment1.setText(commentStringBuilder(commentNode));
								}
								else if (holder_upload.tvComment2.getVisibility() == View.GONE)
								{
									holder_upload.tvComment2.setVisibility(View.VISIBLE);
									holder_upload.tvComment2.setText(commentStringBuilder(commentNode));
								}
								else if (holder_upload.tvComment3.getVisibility() == View.GONE)
								{
									holder_upload.tvComment3.setVisibility(View.VISIBLE);
									holder_upload.tvComment3.setText(commentStringBuilder(commentNode));
									break;
								}
							}
						}
					}
					// The more-comments label depends on paikuCommentCount, not on the array size;
					// e.g. a count of 5 shows it even when the array holds only two comments.
					if (paikuNode.paikuCommentCount > 3)
					{
						holder_upload.tvAllComments.setVisibility(View.VISIBLE);
						holder_upload.tvAllComments.setText(getString(R.string.str_all_comment_count, paikuNode.paikuCommentCount));
					}
					holder_upload.tvTime.setText(PaikuUtils.getUpdateTime(paikuNode.paikuCreateDate, false));
					holder_upload.tvDuration.setText(PaikuUtils.getFormatTime(paikuNode.paikuDuration));
					PaikuUtils.setThumbnail(holder_upload.ivThumb, paikuNode.paikuServerThumbUrl, true);
					PaikuUtils.setHeadIcon(holder_upload.ivHead, R.drawable.ic_default_head_mid, paikuNode.paikuTakenUserHeadUrl, "" + paikuNode.paikuTakenUserId);
					if (paikuNode.paikuLike == 0)
					{//默认未收藏
						holder_upload.ivFavorite.setImageResource(R.drawable.ic_favorite_n);
					}
					else
					{
						holder_upload.ivFavorite.setImageResource(R.drawable.ic_favorite_p);
					}
					// Plain tags feed the favorite and comment touch listeners, which use the
					// position as is, with no header adjustment.
					holder_upload.ivFavorite.setTag(Integer.valueOf(position));
					holder_upload.ivComment.setTag(Integer.valueOf(position));
				}
			}
			return convertView;
		}

		/**
		 * 收藏列表格式化文字
		 */
		private SpannableStringBuilder likeStringBuilder(PaikuNode node)
		{
			// Builds the favorite notice from a format resource, then makes the handler's and the
			// owner's names clickable, each opening UserDetailActivity with that user's id as a
			// string. Name positions come from indexOf on the finished text, so if the two names
			// are equal, both links cover the first occurrence.
			String plainStr = getString(R.string.str_like_sb_s_video_time_line, node.paikuItemHandlerName, node.paikuTakenUser, node.paikuTitle);
			SpannableStringBuilder strBuilder = new SpannableStringBuilder(plainStr);
			final long userIdHandler = node.paikuItemHandlerId;
			final long userIdOwner = node.paikuTakenUserId;
			String nameHandler = node.paikuItemHandlerName;
			String nameOwner = node.paikuTakenUser;
			int startHandler = plainStr.indexOf(nameHandler);
			int startOwner = plainStr.indexOf(nameOwner);
			int endHandler = startHandler + nameHandler.length();
			int endOwner = startOwner + nameOwner.length();
			strBuilder.setSpan(new NonUnderlinedClickableSpan()
			{
				@Override
				public void onClick(View widget)
				{
					Intent intent = new Intent(getActivity(), UserDetailActivity.class);
					intent.putExtra("com.jalvebex.paiku.userid", "" + userIdHandler);
					getActivity().startActivity(intent);
				}
			}, startHandler, endHandler, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			strBuilder.setSpan(new NonUnderlinedClickableSpan()
			{
				@Override
				public void onClick(View widget)
				{
					Intent intent = new Intent(getActivity(), UserDetailActivity.class);
					intent.putExtra("com.jalvebex.paiku.userid", "" + userIdOwner);
					getActivity().startActivity(intent);
				}
			}, startOwner, endOwner, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return strBuilder;
		}

		/**
		 * 评论列表格式化文字
		 */
		private SpannableStringBuilder commentStringBuilder(CommentNode node)
		{
			// The text is the commenter name, a full-width colon and the comment; only the name,
			// from 0 to its length, is clickable and opens that user's detail screen.
			String plainStr = node.commenterName + "：" + node.comment;
			SpannableStringBuilder stringBuilder = new SpannableStringBuilder(plainStr);
			final long commenterId = node.commenterId;
			stringBuilder.setSpan(new NonUnderlinedClickableSpan()
			{
				@Override
				public void onClick(View widget)
				{
					Intent intent = new Intent(getActivity(), UserDetailActivity.class);
					intent.putExtra("com.jalvebex.paiku.userid", "" + commenterId);
					getActivity().startActivity(intent);
				}
			}, 0, node.commenterName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			return stringBuilder;
		}

		/**
		 * Widget references for a favorite row, filled once at inflation and kept as the row's
		 * plain tag.
		 */
		class ViewHolder_favorite
		{
			RelativeLayout itemLayout;//item布局
			HttpThumbnailView ivThumb;//缩略图
			TextView tvTitle;//标题
			TextView tvTime;//发布时间
			TextView tvDuration;//视频时长
		}

		/**
		 * Widget references for an upload row, filled once at inflation and kept as the row's
		 * plain tag.
		 */
		class ViewHolder_upload
		{
			RelativeLayout rlPreview;
			TextView tvTitle;//标题
			ProgressBar loadingpsb;//loading
			ImageButton playButton;
			TextView tvName;//名称
			TextView tvTag;//标签
			TextView tvAllLikes;//赞显示
			TextView tvAllComments;//评论更多显示
			TextView tvComment1;//评论1
			TextView tvComment2;//评论2
			TextView tvComment3;//评论3
			HttpThumbnailView ivThumb;//缩略图
			UserHeadIcon ivHead;//用户头像
			ImageView ivLineLike;//赞分割线
			ImageView ivLineComment;//评论分割线
			ImageView ivFavorite;//点赞IV
			ImageView ivComment;//评论IV
			TextView tvTime;//发布时间
			TextView tvDuration;//视频时长
		}
	}

	/**
	 * Keeps the shared VideoView letterboxed in its parent: when its bounds change, it is laid out
	 * again to fill the parent along one axis and be centred along the other, keeping its own
	 * aspect ratio.
	 */
	private class OnMediaPlayerLayoutChangeListener implements View.OnLayoutChangeListener
	{
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
		{
			if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom)
			{
				int pw = ((View) v.getParent()).getWidth();
				int ph = ((View) v.getParent()).getHeight();
				int w = right - left;
				int h = bottom - top;
				// e.g. in a 1080 by 1080 parent, a view laid out at 1080 by 608 gives vr 1.776 and
				// pr 1, so the first branch yields height 608, top 236 and bottom 844.
				float vr = (float) w / (float) h;
				float pr = (float) pw / (float) ph;

				int newLeft, newTop;
				int newRight, newBottom;

				if (vr > pr)
				{
					newLeft = 0;
					newRight = pw;
					int newHeight = (int) (((float) newRight) / vr);
					newTop = (ph - newHeight) / 2;
					newBottom = (ph + newHeight) / 2;
				}
				else
				{
					newTop = 0;
					newBottom = ph;
					int newWidth = (int) (((float) newBottom) * vr);
					newLeft = (pw - newWidth) / 2;
					newRight = (pw + newWidth) / 2;
				}
				// Laying out again calls this listener with the new bounds; the ratio is
				// unchanged, so the computed box matches and no further layout follows.
				if (left != newLeft || top != newTop || right != newRight || bottom != newBottom)
				{
					if (mVideoView != null)
					{
						mVideoView.layout(newLeft, newTop, newRight, newBottom);
					}
				}
			}
		}
	}

	private MediaPlayer.OnPreparedListener mMediaPlayerPreparedListener = new MediaPlayer.OnPreparedListener()
	{
		@Override
		public void onPrepared(MediaPlayer mp)
		{
			PaikuLog.d(TAG, "onPrepared");
			// When the player becomes ready during a play request, the row's thumbnail, spinner
			// and play button are hidden to reveal the video and loading ends; when isLoading is
			// already false, nothing changes.
			if (mVideoView != null && isLoading)
			{
				ViewGroup parentView = (ViewGroup) mVideoView.getParent();
				if (null != parentView)
				{
					for (int i = 0; i < parentView.getChildCount(); i++)
					{
						View view = parentView.getChildAt(i);
						if (view instanceof HttpThumbnailView)
						{
							view.setVisibility(View.INVISIBLE);
						}
						if (view instanceof ProgressBar)
						{
							view.setVisibility(View.INVISIBLE);
						}
						if (view instanceof ImageButton)
						{
							view.setVisibility(View.INVISIBLE);
						}
					}
				}
				isLoading = false;
			}

		}
	};
	private MediaPlayer.OnCompletionListener mMediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mediaPlayer)
		{
			PaikuLog.d(TAG, "complete");
			// Restarting on completion loops the video until the view is removed.
			mVideoView.start();
		}
	};
	private MediaPlayer.OnErrorListener mMediaPlayerErrorListener = new MediaPlayer.OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
		{
			// Only logs; returning false leaves the error to VideoView's default handling.
			PaikuLog.d(TAG, "onError what=" + what + " ;extra=" + extra);
			return false;
		}
	};
	private View.OnTouchListener mMediaPlayerTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			PaikuLog.d(TAG, "onTouch");
			// Releasing a touch on the video stops it and restores the row, unless it is still
			// loading; returning true consumes every event.
			switch (event.getAction())
			{
				case MotionEvent.ACTION_UP:
					if (mVideoView != null && !isLoading)
					{
						removeVideoView();
					}
					break;
				default:
					break;
			}
			return true;
		}
	};
	private View.OnClickListener mPlayButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (isLoading)
			{
			}
			// Any video in another row, and any pending URL request, is cleared first, so only one
			// row plays at a time.
			removeVideoView();

			PaikuLog.d(TAG, "mPlayButtonClickListener addView");
			RelativeLayout parentView = (RelativeLayout) view.getParent();
			if (null != parentView)
			{
				// Inserted at index 0, so the thumbnail, spinner and button, which are drawn after
				// it, stay on top until onPrepared hides them.
				parentView.addView(mVideoView, 0, mVideoViewParams);

				int position = (Integer) view.getTag(R.layout.timeline_list_item);
				PaikuNode paikuNode = getPaikuNodeWithPosition(position);
				// A local file at paikuURL is played directly; otherwise the server is asked for a
				// play URL, and playback starts when onSuccess receives it.
				if (paikuNode.paikuURL != null && paikuNode.paikuURL.length() > 0 && new File(paikuNode.paikuURL).exists())
				{
					//先查看有没有本地视频
					mVideoView.setVisibility(View.VISIBLE);
					mVideoView.setVideoPath(paikuNode.paikuURL);
					mVideoView.requestFocus();
					mVideoView.start();
				}
				else
				{
					//查看有没有服务器URL
					getPaikuUrlWithPaikuId(paikuNode.paikuId);
				}

				// The spinner shows and the play button hides while the video loads.
				for (int i = 0; i < parentView.getChildCount(); i++)
				{
					View v = parentView.getChildAt(i);
					if (v instanceof ProgressBar)
					{
						v.setVisibility(View.VISIBLE);
					}
					if (v instanceof ImageButton)
					{
						v.setVisibility(View.INVISIBLE);
					}
				}

				// These are set after the request is sent. The URL reply only starts playback
				// while mPlayingPosition is not -1, so a reply that arrives after removeVideoView
				// has reset it is ignored.
				isLoading = true;
				mPlayingPosition = position;
			}
			else
			{
				PaikuUtils.Toast(getActivity(), R.string.get_url_error, Toast.LENGTH_SHORT);
			}
		}
	};

	private BroadcastReceiver mTimeLineVideoViewReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// getAction() is compared ignoring case; the filter registered in onCreate admits only
			// this action.
			if (intent.getAction().equalsIgnoreCase("com.jalvebex.paiku.videoview"))
			{
				removeVideoView();
			}
		}
	};

}
