/*
 * Shows one video item's detail screen: a square preview that plays the video, the uploader,
 * title, tags and counts, the heads of users who liked it, a paged comment list and a comment
 * input bar. onCreate fills the views from intent extras, then refreshInfo asks the server for the
 * full item, and the reply overwrites those fields and redraws. Every server request except
 * sharing, reporting and deleting goes through mHttpHandler, which routes each response by
 * matching its requestId against the stored request-id fields; -1 marks a field with nothing
 * pending. Playback state (mHaveLoaded, mManPause, mLastPlayPosition) is shared by the play
 * button, the player listeners and the lifecycle callbacks.
 */
package com.jalvebex.paiku;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.HttpThumbnailView;
import com.jalvebex.paiku.Views.ResizeLayout;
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

public class MovieDetailActivity extends Activity
{
	private static final String TAG = MovieDetailActivity.class.getSimpleName();
	/**
	 * Set only after an item-info response parses, so until then the favorite database insert and
	 * delete in mHttpHandler are skipped.
	 */
	private PaikuNode mPaikuNode;
	private DisplayMetrics mDisplay;
	/**
	 * Layout params of the preview area, reused to make its height equal the screen width.
	 */
	private ViewGroup.LayoutParams mLayPara;
	/**
	 * Zero or less means the item exists only on this device: sharing is hidden, liking and
	 * commenting are refused, and deleting skips the server.
	 */
	private long mPaikuId = 0;
	/**针对回复的某人的评论id*/  
	private long mCommentId = 0;
	private String mStrPaikuArt = "";
	private String mStrPaikuUrl = "";
	private String mStrPaikuServerArt = "";
	private String mStrPaikuUserName = "";
	private String mStrPaikuUserHead = "";
	private String mStrPaikuTitle = "";
	private String mStrPaikuDuration = "";
	private String mStrPaikuUpdateTime = "";
	private String mStrPaikuPlayCnt = "";
	/**
	 * Drives the selected state of the like button; addFavorite reads it to choose between adding
	 * and removing.
	 */
	private boolean mPaikuItemIsLiked = false;
	/**
	 * When true, the comment box takes focus as soon as the screen is built.
	 */
	private boolean mPaikuItemIsAddComment = false;
	/**
	 * Uploader id as a string; onCreateOptionsMenu compares it with the signed-in user's id, and
	 * null hides both report and delete.
	 */
	private String mUserID = "";

	private ListView mListView = null;
	private View mHeaderView = null;
	private View mFooterView = null;

	private RelativeLayout mRlPreview = null;
	private VideoView mVideoView = null;
	private HttpThumbnailView mIvThumb = null;
	private ProgressBar mLoadingpsb = null;
	private ImageView mIvPlay = null;

	private UserHeadIcon mIvHead = null;
	private TextView mTvName = null;

	private TextView mTvTitle = null;
	private TextView mTvTag = null;
	/**
	 * Stays null until item info arrives, so the first updateView hides the tag line.
	 */
	private SpannableStringBuilder mStrPaikuTag;
	private TextView mTvDuration = null;
	private TextView mTvUpdateTime = null;
	private TextView mTvPlayCnt = null;

	private ImageView mIvAddFavorite = null;
	private TextView mTvFavoriteCount = null;
	private View mViewFavoriteUser = null;
	private TextView mTvCommentCount = null;
	private UserHeadIcon mIvHead1 = null;
	private UserHeadIcon mIvHead2 = null;
	private UserHeadIcon mIvHead3 = null;
	private UserHeadIcon mIvHead4 = null;
	private UserHeadIcon mIvHead5 = null;
	private UserHeadIcon mIvHead6 = null;
	private ImageView mIvHeadMore = null;

	private EditText mEtComment = null;
	private Button mBtnSend = null;

	/**
	 * Trimmed comment text last sent by addComment.
	 */
	private String mStrComment = "";
	private ProgressDialog mProgressDialog = null;
	/**
	 * Set by refreshComment so the next successful comment page raises the shown comment count by
	 * one.
	 */
	private boolean isRefreshComment = false;
	/**
	 * Guards against sending a second like or unlike while one is in flight; cleared in both the
	 * success and error paths.
	 */
	private boolean mbFavoriteWaiting = false;

	private ArrayList<CommentNode> mCommentList = null;
	private ArrayList<UserInfoNode> mFavoriteList = null;
	private CommentListAdapter mAdapter = null;
	/**
	 * Last comment page requested; getComment increments it before each request.
	 */
	private int pageIdx = 0;
	private int commentTotalCount = 0;
	private int favUserTotalCount = 0;

	/**
	 * Each request-id field holds the id of the pending request of that kind, or -1 when none is
	 * pending.
	 */
	private int mRequestIdItemInfo = -1;
	private int mRequestIdGetComment = -1;
	private int mRequestIdAddComment = -1;
	private int mRequestIdAddFavorite = -1;
	private int mRequestIdDelFavorite = -1;
	/**
	 * Tracked from layout resizes, so the reply button only opens the soft keyboard when it is not
	 * already up.
	 */
	private boolean isKeyboardShow = false;
	private int mRequestIdGetUrl = -1;
	/** the last position when pause; only for seekTo when resume*/
	private int mLastPlayPosition = -1;
	/**
	 * True once onPrepared has started playback; decides whether a pause keeps the position or
	 * stops loading.
	 */
	private boolean mHaveLoaded = false;
	/**
	 * True after a user tap or onPause has paused a loaded video; the play button then resumes
	 * instead of reloading.
	 */
	private boolean mManPause = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movie_detail);

		mDisplay = getResources().getDisplayMetrics();
		// get infomation of Paiku Item which the user clicked.
		Bundle bundle = getIntent().getExtras();
		// Without extras every field keeps its default, so mPaikuId stays 0 and the screen acts as
		// if the item is local-only.
		if (bundle != null)
		{
			mPaikuId = bundle.getLong("com.jalvebex.paiku.paikuId");
			mStrPaikuTitle = bundle.getString("com.jalvebex.paiku.paikuTitle");
			mUserID = bundle.getString("com.jalvebex.paiku.paikuUserId");
			mStrPaikuUserName = bundle.getString("com.jalvebex.paiku.paikuUserName");
			mStrPaikuUserHead = bundle.getString("com.jalvebex.paiku.paikuUserHead");
			mStrPaikuArt = bundle.getString("com.jalvebex.paiku.paikuArt");
			mStrPaikuServerArt = bundle.getString("com.jalvebex.paiku.paikuServerArt");
			mStrPaikuDuration = bundle.getString("com.jalvebex.paiku.paikuDuration");
			mStrPaikuUpdateTime = bundle.getString("com.jalvebex.paiku.paikuUpdateTime");
			mStrPaikuPlayCnt = bundle.getString("com.jalvebex.paiku.paikuPlayCount");
			mStrPaikuUrl = bundle.getString("com.jalvebex.paiku.paikuFilepath");
			mPaikuItemIsLiked = bundle
					.getBoolean("com.jalvebex.paiku.paikuIsItemLiked");
			mPaikuItemIsAddComment = bundle
					.getBoolean("com.jalvebex.paiku.paikuIsComment");
		}
		commentTotalCount = 0;
		favUserTotalCount = 0;

		// The up arrow in the action bar is handled as android.R.id.home in onOptionsItemSelected,
		// which finishes the screen.
		getActionBar().setTitle(getResources().getString(R.string.str_movie_detail));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// initView must run first because updateView writes into its views and notifies mAdapter;
		// refreshInfo then resets the lists and starts the item-info request.
		initView();
		updateView();
		refreshInfo();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Seeks back only for a video that was loaded and then paused; the saved position is used
		// once and reset to -1.
		if(mVideoView != null && mHaveLoaded && mManPause)
		{
			if(mLastPlayPosition > 0)
			{
				PaikuLog.d(TAG, "mVideoView.seekTo");
				mVideoView.seekTo(mLastPlayPosition);
				mLastPlayPosition = -1;
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if(mVideoView != null)
		{
			PaikuLog.d(TAG, "onPause mHaveLoaded=" + mHaveLoaded);
			// A loaded video is paused and its position kept for onResume; a video still loading
			// is stopped and the thumbnail and play button come back.
			if(mHaveLoaded)
			{
				mManPause = true;
				mVideoView.pause();
				mLastPlayPosition = mVideoView.getCurrentPosition();
				refreshWidgetsWhenPauseVideo();
			}
			else
			{
				mVideoView.stopPlayback();
				mVideoView.clearFocus();
				refreshWidgetsWhenStopVideo();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases the player when the screen is destroyed.
		if(mVideoView != null)
		{
			mVideoView.stopPlayback();
			mVideoView.clearFocus();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.movie_detail, menu);
		MenuItem itemShare = menu.findItem(R.id.action_share);
		MenuItem itemReport = menu.findItem(R.id.action_report);
		MenuItem itemDelete = menu.findItem(R.id.action_delete);

		// A share needs a server id, so local-only items (id 0 or less) hide it.
		if (mPaikuId <= 0)
		{
			itemShare.setVisible(false);
		}

		// The && terms bind before ||, so delete shows either when the uploader id equals the
		// signed-in user's id or when mPaikuId is 0; for example, another user's item with id 0
		// still shows delete and hides report.
		if (mUserID != null && mUserID.trim().length() > 0
				&& Long.parseLong(mUserID) == UserManager.Instance().getMyUserId() || mPaikuId == 0)
		{// user self
			itemDelete.setVisible(true);
			itemReport.setVisible(false);
		}
		else if(mUserID == null)
		{//not a valid paiku
			itemReport.setVisible(false);
			itemDelete.setVisible(false);
		}
		else
		{
			itemDelete.setVisible(false);
			itemReport.setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not matched here fall through to the default handling, and its result is returned.
		boolean handled = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				break;
			case R.id.action_share:
				showShareDialog();
				break;
			case R.id.action_report:
				reportItem();
				break;
			case R.id.action_delete:
				deleteItem();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	private void initView()
	{
		// Keyboard state is inferred from layout height: for example, growing from 800 to 1200 px
		// (a jump of over 200) counts as keyboard closed, and shrinking by over 200 counts as
		// open.
		ResizeLayout resizeLayout = (ResizeLayout) findViewById(R.id.rl_detail);
		resizeLayout.setOnResizeListener(new ResizeLayout.OnResizeListener()
		{
			@Override
			public void OnResize(int w, int h, int oldw, int oldh)
			{
				if (h - oldh > 200)
				{
					// 软键盘关闭
					isKeyboardShow = false;
					// When the keyboard closes while a reply target is set and the box is empty,
					// the reply is dropped and the plain comment hint comes back.
					if (mCommentId != 0)
					{
						String str = mEtComment.getText().toString();
						if(str != null)
						{
							str = str.trim();
						}
						if (str == null || str.length() == 0)
						{// 回复信息为空，隐藏回复内容
							mCommentId = 0;
							mEtComment.setHint(getResources().getString(R.string.str_comment_hint));
							mEtComment.setText("");
						}
					}
				}
				else if (oldh - h > 200)
				{
					// 软键盘显示
					isKeyboardShow = true;
				}
			}
		});

		mListView = (ListView) findViewById(R.id.movie_detail_listView);
		mHeaderView = LayoutInflater.from(this).inflate(R.layout.activity_movie_detail_header, null);
		mFooterView = LayoutInflater.from(this).inflate(R.layout.timeline_load_more, null);

		mRlPreview = (RelativeLayout) mHeaderView.findViewById(R.id.detail_rl_preview);
		mLayPara = mRlPreview.getLayoutParams();
		// Makes the preview area square, with its height equal to the screen width.
		mLayPara.height = mDisplay.widthPixels;// 设置播放区域的长、宽
		mRlPreview.setLayoutParams(mLayPara);

		mVideoView = (VideoView) mHeaderView.findViewById(R.id.detail_video_view);
		mVideoView.setBackgroundColor(Color.TRANSPARENT);
		// The layout listener fits the video inside the preview, and the prepared, completion,
		// error and touch listeners drive playback state.
		mVideoView.addOnLayoutChangeListener(mMediaPlayerLayoutChangeListener);
		mVideoView.setOnPreparedListener(mMediaPlayerPreparedListener);
		mVideoView.setOnCompletionListener(mMediaPlayerCompletionListener);
		mVideoView.setOnErrorListener(mMediaPlayerErrorListener);
		mVideoView.setOnTouchListener(mMediaPlayerTouchListener);

		mIvThumb = (HttpThumbnailView) mHeaderView.findViewById(R.id.detail_iv_thumb);
		mLoadingpsb = (ProgressBar) mHeaderView.findViewById(R.id.detail_loading_psb);
		mIvPlay = (ImageView) mHeaderView.findViewById(R.id.detail_iv_play);
		// The play button either resumes a paused video or starts a fresh load, then shows the
		// loading spinner.
		mIvPlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The node only groups the item's id and paths for the checks below.
				PaikuNode node = new PaikuNode();
				node.paikuId = mPaikuId;
				node.paikuArtURL = mStrPaikuArt;
				node.paikuServerThumbUrl = mStrPaikuServerArt;
				node.paikuURL = mStrPaikuUrl;

				// A video paused by a tap or by onPause resumes from where it stopped, without
				// reloading.
				if (mManPause)
				{
					mManPause = false;
					mVideoView.start();
					mIvPlay.setVisibility(View.INVISIBLE);
				}
				else
				{
					// A fresh load resets both flags so onPrepared will start playback.
					mHaveLoaded = false;
					mManPause = false;
					// A cached local file plays directly; otherwise the play URL is requested from
					// the server and playback starts when it returns.
					if (node.paikuURL != null && node.paikuURL.length() > 0 && new File(node.paikuURL).exists())
					{// the local cached video exists
						mVideoView.setVideoPath(node.paikuURL);
						mVideoView.requestFocus();
					}
					else
					{
						getPaikuUrlWithPaikuId(node.paikuId);
					}
					refreshWidgetsWhenLoadingVideo();
				}
			}
		});

		mIvHead = (UserHeadIcon) mHeaderView.findViewById(R.id.detail_iv_headicon);
		mTvName = (TextView) mHeaderView.findViewById(R.id.detail_tv_name);
		mTvTitle = (TextView) mHeaderView.findViewById(R.id.detail_tv_title);
		mTvTag = (TextView) mHeaderView.findViewById(R.id.detail_tv_tag);
		mTvDuration = (TextView) mHeaderView.findViewById(R.id.detail_tv_duration);
		mTvUpdateTime = (TextView) mHeaderView.findViewById(R.id.detail_tv_time);
		mTvPlayCnt = (TextView) mHeaderView.findViewById(R.id.detail_play_count);

		mIvAddFavorite = (ImageView) mHeaderView.findViewById(R.id.detail_iv_favorite);
		mIvAddFavorite.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addFavorite();
			}
		});
		mTvFavoriteCount = (TextView) mHeaderView.findViewById(R.id.detail_tv_favorite_count);
		mViewFavoriteUser = mHeaderView.findViewById(R.id.detail_rl_favorite_user);
		mTvCommentCount = (TextView) mHeaderView.findViewById(R.id.detail_tv_comment_count);
		mIvHead1 = (UserHeadIcon) mHeaderView.findViewById(R.id.detail_iv_headicon_1);
		mIvHead2 = (UserHeadIcon) mHeaderView.findViewById(R.id.detail_iv_headicon_2);
		mIvHead3 = (UserHeadIcon) mHeaderView.findViewById(R.id.detail_iv_headicon_3);
		mIvHead4 = (UserHeadIcon) mHeaderView.findViewById(R.id.detail_iv_headicon_4);
		mIvHead5 = (UserHeadIcon) mHeaderView.findViewById(R.id.detail_iv_headicon_5);
		mIvHead6 = (UserHeadIcon) mHeaderView.findViewById(R.id.detail_iv_headicon_6);
		mIvHeadMore = (ImageView) mHeaderView.findViewById(R.id.detail_iv_headicon_more);
		// Opens the full list of users who liked this item, titled with the item title.
		mIvHeadMore.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				PaikuUtils.startUserlistActivity(3,
						getResources().getString(R.string.str_sb_like_movie, mStrPaikuTitle), mPaikuId,
						MovieDetailActivity.this);

			}
		});
		mEtComment = (EditText) findViewById(R.id.et_comment);
		// Focuses the comment box when the caller opened this screen to comment.
		if(mPaikuItemIsAddComment)
		{
			mEtComment.requestFocus();
		}
		mBtnSend = (Button) findViewById(R.id.btn_send);
		mBtnSend.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				addComment();
			}
		});

		// Adding the footer before setAdapter and removing it right after lets later addFooterView
		// calls work on older platform versions, which wrap the adapter only for footers present
		// when it is set.
		mListView.addHeaderView(mHeaderView);
		addFooterView();
		mListView.setAdapter(mAdapter = new CommentListAdapter());
		removeFooterView();
		mListView.setOnScrollListener(mOnScrollList);
	}

	private void showShareDialog()
	{
		// Login type 1 opens the showShare2SinaDialog path and 2 opens the showShare2QZoneDialog
		// path; any other value does nothing.
		int loginType = PaikuPreference.readLoginType();
		if(loginType == 1)
		{
			showShare2SinaDialog();
		}
		else if(loginType == 2)
		{
			showShare2QZoneDialog();
		}
	}

	private void showShare2QZoneDialog()
	{

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.str_fmt_share_to, getString(R.string.q_zone)));
		EditText input = new EditText(this);
		alert.setView(input);

		alert.setPositiveButton(getString(R.string.share), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The typed text is trimmed and sent as the share description; unlike the other
				// share dialog, no length limit is set here.
				String descStr = input.getText().toString().trim();

				int snsSourceID = 2;
				String accessToken = PaikuPreference.readQQToken();
				String userId = PaikuPreference.readQQUserId();

				// The result is reported by mSharePaikuHttpHandler, which handles the share
				// responses.
				PaikuServerClient.Instance().sharePaiku(MovieDetailActivity.this.mPaikuId, PaikuServerClient.ShareType.VIDEO, descStr, snsSourceID, 2,
						accessToken, userId, mSharePaikuHttpHandler);
			}
		});
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		alert.show();
	}
	private void showShare2SinaDialog()
	{

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.str_fmt_share_to, getString(R.string.sina_weibo)));
		EditText input = new EditText(this);

		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(80)}); //最大输入长度

		alert.setView(input);

		alert.setPositiveButton(getString(R.string.share), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// Same flow as the other share dialog but with the stored token and user id for
				// source 1.
				String descStr = input.getText().toString().trim();

				int snsSourceID = 1;
				String accessToken = PaikuPreference.readSinaToken();
				String userId = PaikuPreference.readSinaUserId();

				PaikuServerClient.Instance().sharePaiku(MovieDetailActivity.this.mPaikuId, PaikuServerClient.ShareType.VIDEO, descStr, snsSourceID, 0,
						accessToken, userId, mSharePaikuHttpHandler);
			}
		});
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		alert.show();
	}

	private void addFavorite()
	{
		// Does nothing unless the user is signed in and no like request is pending.
		if (!PaikuUtils.isNetworkAvailable())
		{
			PaikuUtils.Toast(this, R.string.toast_network_error, Toast.LENGTH_SHORT);
		}
		else if (PaikuUtils.isLogin() && !mbFavoriteWaiting)
		{
			// 当前的不是“正在请求添加喜欢”就可以避免一次屏幕点来多次添加
			if (mPaikuId > 0)
			{
				// Set before the request so repeated taps are ignored until mHttpHandler's success
				// or error path clears it.
				mbFavoriteWaiting = true;
				if (!mPaikuItemIsLiked)
				{
					// The button state flips at once, before the server answers; onError sets it
					// back if the request fails.
					setFavoriteState(true);
					mRequestIdAddFavorite = -1;
					mRequestIdAddFavorite = PaikuServerClient.Instance().addFavorite(mPaikuId, mHttpHandler);
				}
				else
				{
					setFavoriteState(false);
					mRequestIdDelFavorite = -1;
					mRequestIdDelFavorite = PaikuServerClient.Instance().delFavorite(mPaikuId, mHttpHandler);
				}
			}
			else
			{
				PaikuUtils.Toast(this, R.string.toast_upload_not, Toast.LENGTH_SHORT);// 点赞没有意义
			}
		}
	}

	private void addComment()
	{
		if (!PaikuUtils.isNetworkAvailable())
		{
			PaikuUtils.Toast(this, R.string.toast_network_error, Toast.LENGTH_SHORT);
		}
		else if (PaikuUtils.isLogin() && (mProgressDialog == null || !mProgressDialog.isShowing()))
		{
			if (mPaikuId > 0)
			{
				mStrComment = mEtComment.getText().toString();
				if(mStrComment != null)
				{
					mStrComment = mStrComment.trim();
				}
				// After trimming, text must be 1 to 140 characters: for example, "   " is rejected
				// as too short and a 141-character comment as too long.
				if(mStrComment == null || mStrComment.length() < 1)
				{//评论内容不得为空
					PaikuUtils.Toast(this, R.string.str_comment_too_short, Toast.LENGTH_SHORT);
				}
				else if(mStrComment.length() > 140)
				{// 评论内容过长
					PaikuUtils.Toast(this, R.string.str_comment_too_long, Toast.LENGTH_SHORT);
				}
				else
				{
					// The dialog is built once and reused for later comments.
					if (mProgressDialog == null)
					{
						mProgressDialog = new ProgressDialog(this);
						mProgressDialog.setMessage(getString(R.string.str_please_wait));
						mProgressDialog.setCancelable(false);
						mProgressDialog.setOnCancelListener(new OnCancelListener());
						// Lets a release of the Back key close the wait dialog, and other keys go
						// through normally.
						mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
						{
							@Override
							public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
							{
								boolean handled = true;
								// Back still cancels a dialog that is otherwise not cancelable.
								if (KeyEvent.ACTION_UP == event.getAction() && keyCode == KeyEvent.KEYCODE_BACK)
								{
									dialog.cancel();
								}
								else
								{
									handled = false;
								}
								return handled;
							}
						});
					}
					mProgressDialog.show();
					mRequestIdAddComment = -1;
					// A nonzero mCommentId sends the comment as a reply to that comment; 0 sends a
					// plain comment.
					mRequestIdAddComment = PaikuServerClient.Instance().addComment(mPaikuId, mCommentId, mStrComment,
							mHttpHandler);
				}
			}
			else
			{
				PaikuUtils.Toast(this, R.string.toast_upload_not, Toast.LENGTH_SHORT);// 评论无意义
			}
		}
	}

	private void removeFooterView()
	{
		// Only the load-more footer is ever added, so any footer count means it is present.
		if (mListView.getFooterViewsCount() != 0)
		{
			mListView.removeFooterView(mFooterView);
		}
	}

	private void addFooterView()
	{
		// Removing first keeps the footer from being added twice.
		removeFooterView();
		mListView.addFooterView(mFooterView);
	}

	private void updateView()
	{//信息为空，设成默认值，或者不显示
		// Shows the local thumbnail file when it exists, otherwise loads the server thumbnail.
		if (mIvThumb != null)
		{
			if (mStrPaikuArt != null && mStrPaikuArt.length() > 0)
			{
				if (PaikuUtils.isFileExists(mStrPaikuArt))
				{
					mIvThumb.setImageURI(Uri.parse(mStrPaikuArt));
				}
				else
				{
					PaikuUtils.setThumbnail(mIvThumb, mStrPaikuServerArt, true);
				}
			}
			else
			{
				PaikuUtils.setThumbnail(mIvThumb, mStrPaikuServerArt, true);
			}
		}
		if (mIvHead != null)
		{
			// Uses the default head icon as the fallback image.
			PaikuUtils.setHeadIcon(mIvHead, R.drawable.ic_default_head_mid, mStrPaikuUserHead, mUserID);
		}
		if (mTvName != null)
		{
			mTvName.setText(mStrPaikuUserName);
		}
		if (mTvTitle != null)
		{
			mTvTitle.setText(mStrPaikuTitle);
		}
		if (mTvTag != null)
		{
			if (mStrPaikuTag == null || mStrPaikuTag.length() == 0)
			{
				mTvTag.setText("");
				mTvTag.setVisibility(View.GONE);
			}
			else
			{
				mTvTag.setText(mStrPaikuTag);
				mTvTag.setMovementMethod(LinkMovementMethod.getInstance());
				mTvTag.setVisibility(View.VISIBLE);
			}
		}
		if (mTvDuration != null)
		{
			mTvDuration.setText(mStrPaikuDuration);
		}
		if (mTvUpdateTime != null)
		{
			mTvUpdateTime.setText(mStrPaikuUpdateTime);
		}
		if (mTvPlayCnt != null)
		{
			mTvPlayCnt.setText(mStrPaikuPlayCnt);
		}
		// The favorite area is shown only when at least one user liked the item; the comment count
		// is always shown, 0 included.
		if (mTvFavoriteCount != null && mViewFavoriteUser != null && mTvCommentCount != null)
		{
			if (favUserTotalCount != 0)
			{// 有用户喜欢过
				mTvFavoriteCount.setVisibility(View.VISIBLE);
				mViewFavoriteUser.setVisibility(View.VISIBLE);
				mTvFavoriteCount.setText(getResources().getString(R.string.str_favorite_s, favUserTotalCount));
				setFavUserList();
			}
			else
			{// 没有用户喜欢
				mTvFavoriteCount.setVisibility(View.GONE);
				mViewFavoriteUser.setVisibility(View.GONE);
			}

			if (commentTotalCount == 0)
			{// 没有评论
				mTvCommentCount.setText(getResources().getString(R.string.str_comment_s, 0));
			}
			else
			{
				mTvCommentCount.setText(getResources().getString(R.string.str_comment_s, commentTotalCount));
			}
		}
		// Also brings the like button and the comment list footer in line with the current state.
		refreshFavorite();
		updateList();
	}

	private void setFavUserList()
	{
		// Hides every head first so heads from an earlier, longer list do not stay on screen.
		mIvHead1.setVisibility(View.INVISIBLE);
		mIvHead2.setVisibility(View.INVISIBLE);
		mIvHead3.setVisibility(View.INVISIBLE);
		mIvHead4.setVisibility(View.INVISIBLE);
		mIvHead5.setVisibility(View.INVISIBLE);
		mIvHead6.setVisibility(View.INVISIBLE);
		mIvHeadMore.setVisibility(View.INVISIBLE);

		if (favUserTotalCount != 0 && mFavoriteList != null && mFavoriteList.size() != 0)
		{
			if (favUserTotalCount > 6)
			{// 如果总喜欢数量大于6，“更多nnn”按钮显示
				// The more button appears only when over six users liked the item.
				mIvHeadMore.setVisibility(View.VISIBLE);
			}
			// Heads shown = min(total likes, list size, 6). For example, 10 likes with 4 listed
			// users shows 4 heads plus the "more" button.
			int count = favUserTotalCount;
			if (favUserTotalCount > mFavoriteList.size())
			{// 最多可以显示多少个喜欢用户，受限于头像的个数和list的长度。
				count = mFavoriteList.size();
			}
			if (count > 6)
			{
				count = 6;
			}
			// Declared outside the loop; each pass reassigns it to the head matching i, which
			// stays below 6.
			UserHeadIcon iv = null;
			for (int i = 0; i < count; i++)
			{
				UserInfoNode node = mFavoriteList.get(i);
				if (i == 0)
				{
					iv = mIvHead1;
				}
				else if (i == 1)
				{
					iv = mIvHead2;
				}
				else if (i == 2)
				{
					iv = mIvHead3;
				}
				else if (i == 3)
				{
					iv = mIvHead4;
				}
				else if (i == 4)
				{
					iv = mIvHead5;
				}
				else if (i == 5)
				{
					iv = mIvHead6;
				}
				if(iv != null)
				{
					iv.setVisibility(View.VISIBLE);
					PaikuUtils.setHeadIcon(iv, R.drawable.ic_default_head_small, node.userHeadIconUrl, node.userId + "");
				}
			}
		}
	}

	private void updateList()
	{
		// The load-more footer stays only while fewer comments are loaded than the total: for
		// example, 10 of 25 keeps it, 25 of 25 removes it; with no comments the footer is left as
		// it is.
		if (commentTotalCount > 0 && mCommentList != null && mCommentList.size() > 0)
		{
			if(mCommentList.size() < commentTotalCount)
			{
				addFooterView();
			}
			else
			{
				removeFooterView();
			}
		}
		// Runs even when the list is empty so the adapter redraws from the current mCommentList.
		mAdapter.notifyDataSetChanged();
	}

	private void refreshInfo()
	{
		// Clears and resets counts and page index before asking for item info, whose reply
		// replaces both lists.
		if (mCommentList != null)
		{
			mCommentList.clear();
		}
		else
		{
			mCommentList = new ArrayList<CommentNode>();
		}
		if (mFavoriteList != null)
		{
			mFavoriteList.clear();
		}
		else
		{
			mFavoriteList = new ArrayList<UserInfoNode>();
		}
		// Page 1 is treated as already loaded, so the first scroll-triggered getComment asks for
		// page 2.
		pageIdx = 1;
		commentTotalCount = 0;
		favUserTotalCount = 0;

		mRequestIdItemInfo = -1;
		// Local-only items never request item info and keep the values from the intent.
		if (mPaikuId > 0)
		{
			mRequestIdItemInfo = PaikuServerClient.Instance().getItemInfo(mPaikuId, 0, 0, mHttpHandler);
		}
	}

	private void getComment()
	{
		// Increments before the request, so after refreshComment sets 0 the request is for page 1;
		// pages hold 10 comments.
		pageIdx++;
		mRequestIdGetComment = -1;
		mRequestIdGetComment = PaikuServerClient.Instance().getComment(mPaikuId, 1, pageIdx, 10, mHttpHandler);
	}

	private void refreshComment()
	{
		// Reloads comments from the start after a new comment has been posted, and flags the count
		// to go up by one.
		isRefreshComment = true;
		if (mCommentList != null)
		{
			mCommentList.clear();
		}
		else
		{
			mCommentList = new ArrayList<CommentNode>();
		}
		pageIdx = 0;
		getComment();
	}

	private void setFavoriteState(boolean isLiked)
	{
		// Updates the flag, the cached node, the button and other screens in one step, so all stay
		// in agreement.
		mPaikuItemIsLiked = isLiked;
		if(mPaikuNode != null)
		{
			mPaikuNode.paikuLike = (isLiked ? 1:0);
		}
		refreshFavorite();
		broadcastToUpdateFavorite();
	}

	private void refreshFavorite()
	{// Favorite status
		if (mIvAddFavorite != null)
		{
			if (mPaikuItemIsLiked)
			{
				mIvAddFavorite.setSelected(true);
			}
			else
			{
				mIvAddFavorite.setSelected(false);
			}
		}
	}

	private void broadcastToUpdateFavorite()
	{
		// Tells other screens that listen for this action which item changed and whether it is now
		// liked.
		Intent intent = new Intent("com.jalvebex.paiku.updateFavorite");
		intent.putExtra("com.jalvebex.paiku.paikuId", mPaikuId);
		intent.putExtra("com.jalvebex.paiku.paikuIsItemLiked", mPaikuItemIsLiked);
		sendBroadcast(intent);
	}

	private void broadcastToUpdateComment(String comment)
	{
		// Carries the posted text so other screens can update their comment display for this item.
		Intent intent = new Intent("com.jalvebex.paiku.updateComment");
		intent.putExtra("com.jalvebex.paiku.paikuId", mPaikuId);
		intent.putExtra("com.jalvebex.paiku.paikuCommentContent", comment);
		sendBroadcast(intent);
	}

	private void reportItem()
	{
		// Sends the report with the report label as its reason; the response is only logged and
		// failures are ignored.
		PaikuServerClient.Instance().reportItem(mPaikuId, 0L, getString(R.string.action_report), new HttpHandler(){

			@Override
			public void onSuccess(HttpResponse response)
			{
				PaikuLog.i(TAG, "REPORT: " + response.getResponseString());
			}

			@Override
			public void onError(HttpResponse response)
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

			@Override
			public void onStart(HttpResponse response)
			{

			}
		});
	}

	private void deleteItem()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.hint);
		alert.setMessage(R.string.are_you_sure_to_delete);
		alert.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// A local-only item has nothing on the server, so only its file and database
				// record are removed.
				if (mPaikuId <= 0)
				{// 帕库并不存在，只有本地文件
					deleteFileAndDBEntry();
					PaikuUtils.Toast(MovieDetailActivity.this, R.string.delete_success, Toast.LENGTH_SHORT);
					finish();
					return;
				}

				PaikuServerClient.Instance().deleteItem(mPaikuId, new HttpHandler()
				{
					@Override
					public void onSuccess(HttpResponse response)
					{
						try
						{
							HashMap<String, Object> map = XMLReader.parseToHashMap(response
									.getResponseString());
							int rc = PaikuServerApi.getResponseCode(map);
							// Code 7039, which onError treats as an item already deleted, counts
							// as success here, so the local copy is still cleaned up.
							if (rc == 0 || rc == 7039)
							{
								deleteFileAndDBEntry();
								PaikuUtils.Toast(MovieDetailActivity.this, R.string.delete_success, Toast.LENGTH_SHORT);
								finish();
							}
							else
							{
								String msg = (String) XMLReader
										.retrieveXMLMapForPath(map, "response.msg");
								if (msg != null)
								{
									msg = getString(R.string.delete_failed) + "\n" + msg;
								}
								else
								{
									msg = getString(R.string.delete_failed);
								}
								PaikuUtils.Toast(MovieDetailActivity.this, msg, Toast.LENGTH_SHORT);
							}
						}
						catch (XmlPullParserException e)
						{
							// A reply that cannot be parsed only prints the stack trace; the
							// screen stays open.
							e.printStackTrace();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}

					@Override
					public void onError(HttpResponse response)
					{
						String msg = getString(R.string.delete_failed) + "\n"
								+ getString(R.string.toast_network_error);
						PaikuUtils.Toast(MovieDetailActivity.this, msg, Toast.LENGTH_SHORT);
					}

					@Override
					public void onCancel(HttpResponse response)
					{
					}

					@Override
					public void onRetry(HttpResponse response)
					{
					}

					@Override
					public void onStart(HttpResponse response)
					{
					}
				});
			}
		});
		alert.setNegativeButton(R.string.i_made_a_wrong_click, null);
		alert.show();
	}

	private void deleteFileAndDBEntry()
	{
		// Removes the cached video file when present, then its database record by path and id.
		if (mStrPaikuUrl != null)
		{
			File vedioFile = new File(mStrPaikuUrl);
			if (vedioFile.exists())
			{// 删除文件
				vedioFile.delete();
			}
		}
		// 删除数据库记录
		PaikuDBManager.getInstance().deletePaikuNode(mStrPaikuUrl, mPaikuId);
	}

	/**
	 * 通过PaikuId获取视频存储的实际地址
	 * 
	 * @param paikuId
	 */
	private void getPaikuUrlWithPaikuId(long paikuId)
	{
		// Only one URL request is sent at a time; taps while one is pending are ignored until the
		// response resets the id to -1.
		if (mRequestIdGetUrl < 0)
		{
			mRequestIdGetUrl = -1;
			mRequestIdGetUrl = PaikuServerClient.Instance().getPaikuPlayerUrl(paikuId, mHttpHandler);
		}
	}

	private void playVideoView(Uri uri)
	{
		// Only sets the source; playback begins in onPrepared once the player is ready.
		if (uri != null && mVideoView != null)
		{
			mVideoView.setVideoURI(uri);
			mVideoView.requestFocus();
		}
	}

	private void refreshWidgetsWhenPlayingVideo()
	{
		// While playing, thumbnail, spinner, play button and duration are all hidden.
		mIvThumb.setVisibility(View.INVISIBLE);
		mLoadingpsb.setVisibility(View.INVISIBLE);
		mIvPlay.setVisibility(View.INVISIBLE);
		mTvDuration.setVisibility(View.INVISIBLE);
	}

	private void refreshWidgetsWhenLoadingVideo()
	{
		// The thumbnail stays visible under the spinner until playback starts.
		mLoadingpsb.setVisibility(View.VISIBLE);
		mIvPlay.setVisibility(View.INVISIBLE);
		mTvDuration.setVisibility(View.INVISIBLE);
	}

	private void refreshWidgetsWhenStopVideo()
	{
		// Back to the idle state: thumbnail, play button and duration shown, spinner hidden.
		mIvThumb.setVisibility(View.VISIBLE);
		mLoadingpsb.setVisibility(View.INVISIBLE);
		mIvPlay.setVisibility(View.VISIBLE);
		mTvDuration.setVisibility(View.VISIBLE);
	}

	private void refreshWidgetsWhenPauseVideo()
	{
		// Only the play button reappears; the paused frame stays visible.
		mIvPlay.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads mCommentList directly, so any change to that list must be followed by
	 * notifyDataSetChanged, as updateList does.
	 */
	private class CommentListAdapter extends BaseAdapter
	{
		public CommentListAdapter()
		{
		}

		@Override
		public int getCount()
		{
			return mCommentList != null && mCommentList.size() > 0 ? mCommentList.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself; callers look up the comment in mCommentList instead.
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
			ViewHolder holder = null;
			// New rows get their child views looked up once and stored in a holder; recycled rows
			// reuse the holder from their tag.
			if (convertView == null)
			{
				convertView = LayoutInflater.from(MovieDetailActivity.this).inflate(R.layout.comment_list_item, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.comment_list_item_tv_name);
				holder.tvTime = (TextView) convertView.findViewById(R.id.comment_list_item_tv_time);
				holder.tvContent = (TextView) convertView.findViewById(R.id.comment_list_item_tv_content);
				holder.ivHead = (UserHeadIcon) convertView.findViewById(R.id.comment_list_item_iv_headicon);
				holder.ivReply = (ImageView) convertView.findViewById(R.id.comment_list_item_iv_reply);
				// The reply listener is shared by all rows and reads the row position from the tag
				// set further down.
				holder.ivReply.setOnTouchListener(mOnTouchReply);
				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			if (mCommentList != null && mCommentList.size() > 0)
			{
				CommentNode node = mCommentList.get(position);
				holder.tvName.setText(node.commenterName);
				holder.tvTime.setText(PaikuUtils.getUpdateTime(node.commentCreated, false));
				String str = "";
				// Types 0 and 3 show the comment text alone; any other type is prefixed with the
				// name of the user being replied to.
				if (node.commentType == 0)
				{// 原始评论，不带向哪位同学回复的类型
					str = node.comment;
				}
				else  if(node.commentType == 3)
				{// 不带向哪位同学回复的类型
					str = node.comment;
				}
				else
				{//向某位同学回复的类型
					str = getResources().getString(R.string.str_replay_sb, node.parentUserName) + node.comment;
				}
				holder.tvContent.setText(str);
				PaikuUtils.setHeadIcon(holder.ivHead, R.drawable.ic_default_head_small, node.commenterHeadIcon,
						node.commenterId + "");
				// Updated on every bind so a recycled row's reply button points at its current
				// position.
				holder.ivReply.setTag(position);
			}
			return convertView;
		}

		class ViewHolder
		{
			UserHeadIcon ivHead;
			TextView tvName;
			TextView tvTime;
			TextView tvContent;
			ImageView ivReply;
		}
	}

	/**
	 * Handles the reply button's touch events directly to switch its pressed image and to start a
	 * reply.
	 */
	private View.OnTouchListener mOnTouchReply = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Returning true only for ACTION_DOWN is what makes the later UP or CANCEL events
			// reach this listener.
			boolean result = true;
			Integer position = (Integer)v.getTag();
			ImageView iv = (ImageView)v;
			if(MotionEvent.ACTION_DOWN == event.getAction())
			{
				iv.setImageResource(R.drawable.ic_reply_p);
			}
			else if(MotionEvent.ACTION_UP == event.getAction())
			{
				iv.setImageResource(R.drawable.ic_reply_n);
				// On release the reply target and hint are set from the touched comment; the
				// keyboard opens only if it is not already showing.
				if(mCommentList != null && mCommentList.size() > 0)
				{
					CommentNode node = mCommentList.get(position);
					if(node != null)
					{
						if(!isKeyboardShow)
						{
							mEtComment.requestFocus();
							PaikuUtils.showSoftKeyborad(mEtComment);
						}
						mCommentId = node.commentId;
						mEtComment.setHint(getString(R.string.str_replay_sb, node.commenterName));
					}
				}
			}
			else if(MotionEvent.ACTION_CANCEL == event.getAction())
			{
				iv.setImageResource(R.drawable.ic_reply_n);
			}

			if (MotionEvent.ACTION_DOWN != event.getAction())
			{
				result = false;
			}
			return result;
		}
	};

	private AbsListView.OnScrollListener mOnScrollList = new AbsListView.OnScrollListener()
	{

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{

			// True when the last item is on screen: for example, first 5 with 8 visible out of 13
			// gives 13 >= 13.
			if ((firstVisibleItem + visibleItemCount) >= totalItemCount)
			{

				// The footer is present only while more comments exist, and -1 means no page
				// request is pending, so one scroll fires at most one request.
				if (mListView.getFooterViewsCount() > 0 && mRequestIdGetComment == -1)
				{
					getComment();
				}
			}
		}
	};

	private class OnCancelListener implements DialogInterface.OnCancelListener
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			// Cancelling the wait dialog only closes it; the comment request keeps running.
			if (mProgressDialog != null && mProgressDialog.isShowing())
			{
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Routes each response by comparing its requestId with the stored ids; a branch resets its id
	 * to -1 when it finishes, and failures go to onError.
	 */
	private HttpHandler mHttpHandler = new HttpHandler()
	{
		public void onSuccess(HttpResponse response)
		{
			if (response.requestId == mRequestIdItemInfo)
			{
				int rc = -1;
				PaikuNode node = null;
				try
				{
					HashMap<String, Object> map = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(map);
					// Any nonzero server code is handed to onError, which resets the request id
					// and shows the server message.
					if(rc != 0)
					{
						onError(response);
						return;
					}
					HashMap<String, Object> respMap = (HashMap<String, Object>) map
							.get("response");

					Object jsonObject = respMap.get("ItemInfo");
					if (jsonObject instanceof HashMap<?, ?>)
					{
						HashMap<String, Object> nodeValues = (HashMap<String, Object>) jsonObject;
						node = new PaikuNode(nodeValues);
					}
				}
				catch (XmlPullParserException e)
				{
				}
				catch (IOException e)
				{
				}

				// Reached after a parse exception, where rc is still -1, so unparsable replies
				// also go through onError.
				if(rc != 0)
				{
					onError(response);
					return;
				}
				if (node != null)
				{
					// Replaces both lists with the ones from the item reply, so the first comments
					// and liked users come from this response.
					mCommentList = node.paikuItemCommentArray;
					mFavoriteList = node.paikuItemFavUserArray;

					mStrPaikuTitle = node.paikuTitle;
					mStrPaikuUserName = node.paikuTakenUser;
					mStrPaikuUserHead = node.paikuTakenUserHeadUrl;
					mStrPaikuServerArt = node.paikuServerThumbUrl;
					mStrPaikuDuration = PaikuUtils.getFormatTime(node.paikuDuration);
					long takeTime = node.paikuTakenTime;
					// Without a taken time the item creation time is shown instead.
					if (takeTime <= 0)
					{// 没有拍摄时间，就采用创建时间
						takeTime = node.paikuItemCreatedTime;
					}
					mStrPaikuUpdateTime = PaikuUtils.getUpdateTime(takeTime, false);
					mStrPaikuPlayCnt = getResources().getString(R.string.times_play,
							Integer.valueOf(node.paikuViewCount));
					mStrPaikuTag = PaikuUtils.getFormatTag(node, MovieDetailActivity.this);
					// The uploader id is refreshed here, so invalidateOptionsMenu at the end can
					// rebuild the menu for the real owner.
					mUserID = node.paikuTakenUserId + "";
					commentTotalCount = node.paikuCommentCount;
					favUserTotalCount = node.paikuFavoriteCount;
					if (node.paikuLike == 0)
					{// 1：用户喜欢;0:不喜欢
						mPaikuItemIsLiked = false;
					}
					else
					{
						mPaikuItemIsLiked = true;
					}
					mPaikuNode = node;
					// Redraws every field, the favorite heads and the comment list from the new
					// values.
					updateView();
				}
				else
				{// response OK, but the result could not be parsed
					PaikuUtils.Toast(MovieDetailActivity.this, R.string.toast_network_error, Toast.LENGTH_SHORT);
				}
				// Cleared only when no error occurred, since onError resets it otherwise.
				mRequestIdItemInfo = -1;
			}
			else if (response.requestId == mRequestIdGetComment)
			{//获取评论列表
				int rc = -1;
				try
				{
					HashMap<String, Object> map = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(map);
					if(rc != 0)
					{
						onError(response);
						return;
					}
					HashMap<String, Object> respMap = (HashMap<String, Object>) map
							.get("response");

					// The parsed reply holds a list for several CommentInfo entries and a single
					// map for one, so both shapes are appended.
					Object jsonObject = respMap.get("CommentList");
					if (jsonObject instanceof HashMap<?, ?>)
					{
						HashMap<String, Object> commentListValues = (HashMap<String, Object>) jsonObject;
						Object commentNodeValues = commentListValues.get("CommentInfo");
						if (commentNodeValues instanceof ArrayList<?>)
						{
							for (Object object : (ArrayList<?>) commentNodeValues)
							{
								if (object instanceof HashMap<?, ?>)
								{
									mCommentList.add(new CommentNode((HashMap<String, Object>) object));
								}
							}
						}
						else if (commentNodeValues instanceof HashMap<?, ?>)
						{
							HashMap<String, Object> commentValues = (HashMap<String, Object>) commentNodeValues;
							mCommentList.add(new CommentNode(commentValues));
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
				if(rc != 0)
				{
					onError(response);
					return;
				}
				// Appends the new page to the list and re-decides the footer from the new size.
				updateList();
				// After a refresh triggered by posting, the total grows by one for the new comment
				// instead of being read from the server.
				if (isRefreshComment)
				{
					isRefreshComment = false;
					commentTotalCount += 1;
					mTvCommentCount.setText(getResources()
							.getString(R.string.str_comment_s, commentTotalCount));
				}
				mRequestIdGetComment = -1;
			}
			else if (response.requestId == mRequestIdAddComment)
			{//增加评论
				int rc = -1;
				try
				{
					HashMap<String, Object> map = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(map);
					if(rc != 0)
					{
						onError(response);
						return;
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
				if(rc != 0)
				{
					onError(response);
					return;
				}
				// Reloads comments from page 1 and broadcasts the text before the box is cleared,
				// since the broadcast reads it from the box.
				refreshComment();
				broadcastToUpdateComment(mEtComment.getText().toString());
				mEtComment.setText("");
				mEtComment.clearFocus();
				PaikuUtils.hideSoftKeyborad(MovieDetailActivity.this);
				// Closes the wait dialog opened by addComment.
				if (mProgressDialog != null && mProgressDialog.isShowing())
				{
					mProgressDialog.dismiss();
				}
				mRequestIdAddComment = -1;
			}
			else if (response.requestId == mRequestIdAddFavorite)
			{//添加喜欢
				int rc = -1;
				try
				{
					HashMap<String, Object> map = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(map);
					if(rc != 0)
					{
						onError(response);
						return;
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
				if(rc != 0)
				{// 添加喜欢错误
					onError(response);
					return;
				}
				// Confirms the liked state and stores the item among local favorites when the node
				// is known.
				setFavoriteState(true);
				//重新插入数据库
				if(mPaikuNode != null)
				{
					PaikuDBManager.getInstance().insertFavPaikuNode(mPaikuNode);
				}
				mbFavoriteWaiting = false;
				mRequestIdAddFavorite = -1;
			}
			else if (response.requestId == mRequestIdDelFavorite)
			{//删除喜欢
				int rc = -1;
				try
				{
					HashMap<String, Object> map = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(map);
					if(rc != 0)
					{
						onError(response);
						return;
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
				if(rc != 0)
				{
					onError(response);
					return;
				}
				// Confirms the removal and deletes the item from local favorites when the node is
				// known.
				setFavoriteState(false);
				//从数据库中删除
				if(mPaikuNode != null)
				{
					PaikuDBManager.getInstance().deleteFavPaikuNode(mPaikuNode);
				}
				mbFavoriteWaiting = false;
				mRequestIdDelFavorite = -1;
			}
			else if(response.requestId == mRequestIdGetUrl)
			{//获取播放URL
				// Reset first so a later tap can request again, even if parsing below fails.
				mRequestIdGetUrl = -1;
				try
				{
					HashMap<String, Object> map = XMLReader.parseToHashMap(response.getResponseString());
					int rc = PaikuServerApi.getResponseCode(map);
					// A server error code stops the load, restores the idle widgets and shows the
					// server message, or a default one, in a dialog.
					if(rc != 0)
					{
						//获取播放URL失败
						mHaveLoaded = false;
						refreshWidgetsWhenStopVideo();
						String msg = (String) XMLReader
								.retrieveXMLMapForPath(map, "response.msg");
						if(msg == null || msg.trim().length() == 0)
						{
							msg = getString(R.string.get_url_error);
						}
						AlertDialog.Builder alert = new AlertDialog.Builder(MovieDetailActivity.this);
						alert.setTitle(R.string.hint);
						alert.setMessage(msg);
						alert.setPositiveButton(R.string.quit, null);
						alert.show();
						return;
					}
					HashMap<String, Object> respMap =(HashMap<String, Object>)map.get("response");
					Object jsonObject = respMap.get("PlayUrlList");
					if (jsonObject instanceof HashMap<?, ?>)
					{
						HashMap<String, Object> nodeValues = (HashMap<String, Object>) jsonObject;
						Object playUrlObject = nodeValues.get("PlayUrl");
						if (playUrlObject instanceof ArrayList<?>)
						{
							for (Object object : (ArrayList<?>) playUrlObject)
							{
								if (object instanceof HashMap<?, ?>)
								{
								}
							}
						}
						else if (playUrlObject instanceof HashMap<?, ?>)
						{
							HashMap<String, Object> playUrlMap = (HashMap<String, Object>) playUrlObject;
							String paikuFilePath = playUrlMap.get("item_url").toString();
							if (paikuFilePath != null && paikuFilePath.length() > 0)
							{
								PaikuLog.d(TAG, paikuFilePath);
								Uri uri = Uri.parse(paikuFilePath);
								playVideoView(uri);
							}
							else
							{// 获取播放URL失败
								PaikuUtils.Toast(MovieDetailActivity.this, R.string.get_url_error, Toast.LENGTH_SHORT);
							}
						}
					}
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
					PaikuUtils.Toast(MovieDetailActivity.this, R.string.get_url_error, Toast.LENGTH_SHORT);
					refreshWidgetsWhenStopVideo();
					mHaveLoaded = false;
				}
				catch (IOException e)
				{
					e.printStackTrace();
					PaikuUtils.Toast(MovieDetailActivity.this, R.string.get_url_error, Toast.LENGTH_SHORT);
					refreshWidgetsWhenStopVideo();
					mHaveLoaded = false;
				}
			}
			// 每次请求成功，刷新 ActionBar
			invalidateOptionsMenu();
		}

		// Resets the per-request state first, then shows any server message from the reply;
		// onSuccess also calls this for nonzero codes.
		public void onError(HttpResponse response)
		{
			if (response.requestId == mRequestIdItemInfo)
			{
				mRequestIdItemInfo = -1;
			}
			else if (response.requestId == mRequestIdGetComment)
			{
				mRequestIdGetComment = -1;
			}
			else if (response.requestId == mRequestIdAddComment)
			{
				if (mProgressDialog != null && mProgressDialog.isShowing())
				{
					mProgressDialog.dismiss();
				}
				mRequestIdAddComment = -1;
			}
			else if (response.requestId == mRequestIdAddFavorite)
			{
				int rc = -1;
				try
				{
					HashMap<String, Object> map = XMLReader.parseToHashMap(response.getResponseString());
					rc = PaikuServerApi.getResponseCode(map);
				}
				catch (XmlPullParserException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				// Any other code, or an unparsable reply, undoes the optimistic like.
				if(rc == 7031)
				{//已经添加过喜欢
					setFavoriteState(true);
				}
				else
				{
					setFavoriteState(false);
				}
				mbFavoriteWaiting = false;
				mRequestIdAddFavorite = -1;
			}
			else if (response.requestId == mRequestIdDelFavorite)
			{
				// A failed unlike means the item is still liked, so the optimistic change is
				// undone.
				setFavoriteState(true);
				mbFavoriteWaiting = false;
				mRequestIdDelFavorite = -1;
			}
			else if(response.requestId == mRequestIdGetUrl)
			{
				//获取播放URL失败
				PaikuUtils.Toast(MovieDetailActivity.this, R.string.get_url_error, Toast.LENGTH_SHORT);
				refreshWidgetsWhenStopVideo();
				mRequestIdGetUrl = -1;
				mHaveLoaded = false;
			}

			// Shared by all request kinds: a nonzero code shows the server message, or the network
			// error text when it is blank.
			if (response != null && response.getResponseString() != null)
			{
				try
				{
					HashMap<String, Object> map = XMLReader.parseToHashMap(response.getResponseString());
					int rc = PaikuServerApi.getResponseCode(map);
					if(rc != 0)
					{
						String msg = (String) XMLReader
								.retrieveXMLMapForPath(map, "response.msg");
						if(msg == null || msg.trim().length() == 0)
						{
							msg = getString(R.string.toast_network_error);
						}
						// This code gets a dialog whose button closes the screen, rather than a
						// toast.
						if(rc == 7039)
						{// 该视频已被删除
							AlertDialog.Builder alert = new AlertDialog.Builder(MovieDetailActivity.this);
							alert.setTitle(R.string.hint);
							alert.setMessage(msg);
							alert.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									finish();
								}
							});
							alert.show();
						}
						else
						{
							PaikuUtils.Toast(MovieDetailActivity.this, msg, Toast.LENGTH_LONG);
						}
					}
				}
				catch (XmlPullParserException e)
				{
				}
				catch (IOException e)
				{
				}
			}
		}

		public void onCancel(HttpResponse response)
		{
		}

		public void onRetry(HttpResponse response)
		{
		}

		public void onStart(HttpResponse response)
		{
		}
	};

	private View.OnLayoutChangeListener mMediaPlayerLayoutChangeListener = new OnMediaPlayerLayoutChangeListener();

	/**监听播放器视频显示区域的改变，按父布局的比例重新调整视频的位置
	 */
	private class OnMediaPlayerLayoutChangeListener implements View.OnLayoutChangeListener
	{
		/**
		 * Fits the video into its parent while keeping its own aspect ratio and centers it.
		 */
		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
		{
			if ((left != oldLeft) || (top != oldTop) || (right != oldRight) || (bottom != oldBottom))
			{
				int parentWidth = ((View) v.getParent()).getWidth();
				int parentHeight = ((View) v.getParent()).getHeight();
				int width = right - left;
				int height = bottom - top;

				// Example: a 640x480 view (1.33) in a 720x720 parent (1.0) is letterboxed to width
				// 720, height 540, top 90, bottom 630.
				float aspectRation = (float) width / height;
				float parentAspectR = (float) parentWidth / parentHeight;

				int newLeft, newRight, newTop, newBottom;
				if (aspectRation > parentAspectR)
				{// letterbox
					newLeft = 0;
					newRight = parentWidth;
					int newHeight = (int) (newRight / aspectRation);
					newTop = (parentHeight - newHeight) / 2;
					newBottom = (parentHeight + newHeight) / 2;
				}
				else
				{// pillarbox
					newTop = 0;
					newBottom = parentHeight;
					int newWidth = (int) (newBottom * aspectRation);
					newLeft = (parentWidth - newWidth) / 2;
					newRight = (parentWidth + newWidth) / 2;
				}

				// Lays out again only when the bounds change; the layout call fires this listener
				// again, and once the bounds match it stops.
				if ((left != newLeft) || (top != newTop) || (right != newRight) || (bottom != newBottom))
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
			// Starts only when the user asked to play (play button hidden) and the video is
			// neither already started nor paused by the user.
			if (mIvPlay.getVisibility() != View.VISIBLE && !mHaveLoaded && !mManPause)
			{
				PaikuLog.d(TAG, "onPrepared");
				mVideoView.start();
				refreshWidgetsWhenPlayingVideo();
				mHaveLoaded = true;
				mManPause = false;
			}
		}
	};

	private MediaPlayer.OnCompletionListener mMediaPlayerCompletionListener = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			PaikuLog.d(TAG, "complete");
			// Restarting on completion makes the video loop.
			mVideoView.start();
		}
	};

	private MediaPlayer.OnErrorListener mMediaPlayerErrorListener = new MediaPlayer.OnErrorListener()
	{
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			PaikuLog.d(TAG, "onError what=" + what + " ;extra=" + extra);
			// Only logs; returning false leaves the error to the VideoView's default handling.
			return false;
		};
	};

	private View.OnTouchListener mMediaPlayerTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			PaikuLog.d(TAG, "onTouch");
			// A tap on a loaded, playing video pauses it and shows the play button; every touch is
			// consumed.
			switch (event.getAction())
			{
				case MotionEvent.ACTION_UP:
					if(mHaveLoaded)
					{
						mManPause = true;
						mVideoView.pause();
						refreshWidgetsWhenPauseVideo();
					}
					break;
			}
			return true;
		}
	};

	private HttpHandler mSharePaikuHttpHandler = new HttpHandler()
	{
		@Override
		public void onSuccess(HttpResponse response)
		{
			PaikuLog.i(TAG, "share onSuccess after upload");
			try
			{
				HashMap<String, Object> map = XMLReader.parseToHashMap(response.getResponseString());
				int rc = PaikuServerApi.getResponseCode(map);
				// Code 0 is success; the codes listed below mark sign-in as required and offer the
				// login screen, and any other code shows the server message.
				if(rc == 0)
				{
					PaikuUtils.Toast(MovieDetailActivity.this, R.string.str_share_success, Toast.LENGTH_SHORT);
				}
				else
				{
					if(rc == 6101
							|| rc == 6106
							|| rc == 6124
							|| rc == 6127
							|| rc == 6129)
					{
						// Stored so other parts of the app can see that sign-in is required again.
						PaikuPreference.writeLoginRequired(true);
						PaikuLog.e(TAG, "share paiku RC: " + rc);
						AlertDialog.Builder alert = new AlertDialog.Builder(MovieDetailActivity.this);
						alert.setTitle(getString(R.string.str_share_failed));
						alert.setMessage(getString(R.string.str_sns_auth_expired));
						alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface d, int which)
							{
								startActivity(new Intent(MovieDetailActivity.this, LoginActivity.class));
							}
						});
						alert.setNegativeButton(R.string.cancel, null);
						alert.show();
					}
					else
					{
						String msg = (String) XMLReader.retrieveXMLMapForPath(map, "response.msg");
						if(msg != null && msg.trim().length() != 0)
						{
							msg = getString(R.string.str_share_failed) + "\n" + msg;
						}
						else
						{
							msg = getString(R.string.str_share_failed);
						}
						PaikuUtils.Toast(MovieDetailActivity.this, msg, Toast.LENGTH_LONG);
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

		@Override
		public void onError(HttpResponse response)
		{
			// Transport failures show the share failure and the network error together.
			String msg = getString(R.string.str_share_failed) + "\n"
					+ getString(R.string.toast_network_error);
			PaikuUtils.Toast(MovieDetailActivity.this, msg, Toast.LENGTH_SHORT);
		}
		@Override
		public void onCancel(HttpResponse response)
		{
		}

		@Override
		public void onRetry(HttpResponse response)
		{
		}

		@Override
		public void onStart(HttpResponse response)
		{
		}
	};

}
