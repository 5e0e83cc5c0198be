/*
 * Shows the signed-in user's profile page: a header with nickname, signature, background, head
 * icon, gender, level and follow counts, above a three-column grid of either the user's uploaded
 * items or their favorites, both read from the local database. onResume reloads both lists, and
 * refreshTable copies the one chosen by mUserTimeLineType into mMyPaikuList, which the adapter
 * draws. Tapping the background while logged in runs a camera or gallery pick, then a crop into
 * the user's background file, then an upload; a successful upload starts a user-info request whose
 * reply is cached in UserManager and redrawn. Two broadcast receivers, registered in onCreate and
 * removed in onDestroy, react to upload results and to user-info refresh actions.
 */
package com.jalvebex.paiku.mypaiku;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpParams;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.UploadManager.PaikuUploadManager;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuUserServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.HttpThumbnailView;
import com.jalvebex.paiku.Views.PaikuListDialog;
import com.jalvebex.paiku.Views.PaikuListDialog.DialogItem;
import com.jalvebex.paiku.Views.PaikuListDialog.OnKaListClickListener;
import com.jalvebex.paiku.Views.UserHeadIcon;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.content.UserInfoNode;
import com.jalvebex.paiku.db.PaikuDBManager;
import com.jalvebex.paiku.usermanger.UserEditActivity;
import com.jalvebex.paiku.usermanger.UserInfoActivity;
import com.jalvebex.paiku.usermanger.UserManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class MyPaikuFragment extends Fragment 
{
	private static final String TAG = MyPaikuFragment.class.getSimpleName();

	/**
	 * The camera writes here for request TAKE_PICTURE, and the same URI is then given to the crop,
	 * so the path must not change between the two steps.
	 */
	private static final Uri mTakenPicUriForBg = Uri.parse("file:///"+ PaikuGlobalDef.PAIKU_ART_PATH + "tmp_bg.jpg");

	/**
	 * Set in onCreateView before initView runs, because initView and the adapter's getView both
	 * inflate through it.
	 */
	private LayoutInflater mInflater = null;

	private ListView mListView = null;

	private View mHeaderView = null;

	private RelativeLayout mRlPreview = null;

	private TextView mNickName = null;

	private TextView mSignature = null;

	/**
	 * Tapping it opens the background chooser; after a crop it also shows the new bitmap before
	 * the upload finishes.
	 */
	private HttpThumbnailView mBackground = null;
	private UserHeadIcon mHeadIcon = null;
	private ImageView mEditInfo = null;

	/**
	 * Read in onCreate so it is ready before onCreateView; its pixel width sizes the header
	 * preview (three quarters of the width) and each grid cell (a third of the width).
	 */
	private DisplayMetrics mDisplay;

	private TextView mVideoCountText = null;

	private TextView mVideoCount = null;

	private TextView mFavoriteCountText = null;

	private TextView mFavoriteCount = null;

	private TextView mFollowingCount = null;

	private TextView mFollowerCount = null;

	private HttpThumbnailView mLevel = null;

	private ImageView mGender = null;

	private ImageView mSelectedLeft = null;

	private ImageView mSelectedRight = null;

	/**
	 * Scratch holder reused by initView and getView; it only holds whichever view's params were
	 * fetched last and carries no state between calls.
	 */
	private LayoutParams mLayPara;

	private MyPaikuListAdapter mAdapter = null;

	/**
	 * The list the adapter draws, rebuilt by refreshTable from one of the two source lists below;
	 * updateList(long, long) edits its nodes in place.
	 */
	private ArrayList<PaikuNode> mMyPaikuList = null;
	/**
	 * Filled from the database by getMyPaikuList; it is cleared and refilled on every reload
	 * rather than replaced.
	 */
	private ArrayList<PaikuNode> mMyPaikuListUpload = null;
	private ArrayList<PaikuNode> mMyPaikuListFavorite = null;

	/**
	 * 0 shows uploads and any other value shows favorites; clickedMyMovie sets 0 and
	 * clickedMyFavorite sets 1.
	 */
	private int mUserTimeLineType = 0;

	/**
	 * Ids returned by the server client for the latest request of each kind; mHttpHandler compares
	 * response.requestId against them to route replies, and -1 means no request has been sent.
	 */
	private int mRequestIdGetUserInfo = -1;
	private int mRequestIdUploadBg = -1;


	//background image
	private Bitmap mbpBackground = null;
	/**
	 * Holds the local file path of the cropped background; set in onActivityResult and read by
	 * uploadBackground.
	 */
	private String mbpBackgroundUrl = "";
	/**
	 * Built on first use by showBackgroundSelectionDlg and reused afterwards.
	 */
	private PaikuListDialog mChooseBackgroundDialog = null;

	/**
	 * Maps each list row to three consecutive nodes of mMyPaikuList and opens a node's detail page
	 * when its thumbnail is tapped.
	 */
	private class MyPaikuListAdapter extends BaseAdapter implements OnClickListener
	{
		/**
		 * Caches each cell's container, thumbnail, upload label and label wrapper, so a recycled
		 * row needs no findViewById calls.
		 */
		class ViewHolder 
		{
			View vLeft;
			View vMid;
			View vRight;
			HttpThumbnailView ivLeft;
			HttpThumbnailView ivMid;
			HttpThumbnailView ivRight;
			TextView tvUploadLeft;
			TextView tvUploadMid;
			TextView tvUploadRight;
			View textViewWrapperLeft;
			View textViewWrapperMid;
			View textViewWrapperRight;
		}

		@Override
		public void onClick(View v) 
		{
			// The tag is the node that getView set on this thumbnail.
			PaikuNode paikuNode = (PaikuNode) v.getTag();
			// A paikuId of 0 is the case where getView shows the upload label, and updateList
			// replaces it with the server id once an upload finishes; tapping such a node restarts
			// all upload tasks before opening it.
			if (paikuNode.paikuId == 0) {
				PaikuUploadManager.getInstance().startAllUploadTask();
			}
			PaikuUtils.startMovieDetailActivity(paikuNode, getActivity());
		}

		/**
		 * Rounds up, so a partial last row still counts: 7 nodes give (7+2)/3 = 3 rows. The header
		 * view added by initView is counted by ListView, not here.
		 */
		@Override
		public int getCount()
		{
			// three nodes per row
			return (mMyPaikuList != null && mMyPaikuList.size() > 0 ? (mMyPaikuList.size()+2)/3 : 0);
		}

		/**
		 * Returns the position only; getView maps rows to nodes by index arithmetic instead.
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

		/**
		 * Row p shows nodes 3p, 3p+1 and 3p+2. The left node always exists because getCount rounds
		 * up, while the middle and right cells are hidden once their index passes the end. With 7
		 * nodes, row 2 shows node 6 on the left and hides the other two cells.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				convertView = mInflater.inflate(R.layout.movie_list_item, null);
				holder = new ViewHolder();

				holder.vLeft = convertView.findViewById(R.id.list_item_rl_left);
				holder.vMid = convertView.findViewById(R.id.list_item_rl_mid);
				holder.vRight = convertView.findViewById(R.id.list_item_rl_right);

				// Each cell's height is set to a third of the screen width; this runs only when a
				// row is first inflated, since recycled rows keep their params.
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

				// The adapter itself handles clicks and finds the node through the tag set on the
				// view below.
				holder.ivLeft.setOnClickListener(this);
				holder.ivMid.setOnClickListener(this);
				holder.ivRight.setOnClickListener(this);

				holder.tvUploadLeft = (TextView) convertView.findViewById(R.id.list_item_tv_upload_left);
				holder.tvUploadMid = (TextView) convertView.findViewById(R.id.list_item_tv_upload_mid);
				holder.tvUploadRight = (TextView) convertView.findViewById(R.id.list_item_tv_upload_right);
				holder.textViewWrapperLeft = convertView.findViewById(R.id.text_banner_wrapper_left);
				holder.textViewWrapperMid = convertView.findViewById(R.id.text_banner_wrapper_mid);
				holder.textViewWrapperRight = convertView.findViewById(R.id.text_banner_wrapper_right);
				convertView.setTag(holder);
			} 
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// With an empty list getCount is 0, so this guard only matters if getView is called
			// anyway.
			if (mMyPaikuList != null && mMyPaikuList.size() > 0)
			{
				PaikuNode paikuNode;
				paikuNode = mMyPaikuList.get(position * 3);
				// Set on every bind so a recycled thumbnail opens the node it now shows, not the
				// one it showed before.
				holder.ivLeft.setTag(paikuNode);
				String strPath = "";
				// When a local path is set, it first tries the path with "_no_resize" removed,
				// then the path as stored, and only then the server thumbnail. For example,
				// "a_no_resize.jpg" tries "a.jpg", then "a_no_resize.jpg", then the server URL.
				if (paikuNode.paikuArtURL != null && paikuNode.paikuArtURL.length() > 0) {
					strPath = paikuNode.paikuArtURL;
					if (strPath.contains("_no_resize")) {
						strPath = strPath.replace("_no_resize", "");
					}
					if (PaikuUtils.isFileExists(strPath)) {
						holder.ivLeft.loadView(strPath, strPath, R.color.clearColor);
					}
					else if (PaikuUtils.isFileExists(paikuNode.paikuArtURL)){
						holder.ivLeft.loadView(paikuNode.paikuArtURL, paikuNode.paikuArtURL, R.color.clearColor);
					}
					else{
						PaikuUtils.setThumbnail(holder.ivLeft, paikuNode.paikuServerThumbUrl,false);
					}	
				}else{
					PaikuUtils.setThumbnail(holder.ivLeft, paikuNode.paikuServerThumbUrl,false);
				}				
				// Both branches set visibility because a recycled row keeps whatever state its
				// previous node left.
				if (paikuNode.paikuId != 0) {
					holder.tvUploadLeft.setVisibility(View.INVISIBLE);
					holder.textViewWrapperLeft.setVisibility(View.INVISIBLE);
				}
				else {
					holder.tvUploadLeft.setVisibility(View.VISIBLE);
					holder.textViewWrapperLeft.setVisibility(View.VISIBLE);
				}

				// For the last row the middle cell is shown only if its node exists; INVISIBLE
				// keeps the cell's space in the row.
				if (((position * 3) + 1) < mMyPaikuList.size())
				{
					holder.vMid.setVisibility(View.VISIBLE);
					paikuNode = mMyPaikuList.get((position * 3) + 1);
					holder.ivMid.setTag(paikuNode);
					if (paikuNode.paikuArtURL != null && paikuNode.paikuArtURL.length() > 0) {
						strPath = paikuNode.paikuArtURL;
						if (strPath.contains("_no_resize")) {
							strPath = strPath.replace("_no_resize", "");
						}
						if (PaikuUtils.isFileExists(strPath)) {
							holder.ivMid.loadView(strPath, strPath, R.color.clearColor);
						}
						else if (PaikuUtils.isFileExists(paikuNode.paikuArtURL)){
							holder.ivMid.loadView(paikuNode.paikuArtURL, paikuNode.paikuArtURL, R.color.clearColor);
						}
						else{
							PaikuUtils.setThumbnail(holder.ivMid, paikuNode.paikuServerThumbUrl,false);
						}	
					}else{
						PaikuUtils.setThumbnail(holder.ivMid, paikuNode.paikuServerThumbUrl,false);
					}
					if (paikuNode.paikuId != 0) {
						holder.tvUploadMid.setVisibility(View.INVISIBLE);
						holder.textViewWrapperMid.setVisibility(View.INVISIBLE);
					}
					else {
						holder.tvUploadMid.setVisibility(View.VISIBLE);
						holder.textViewWrapperMid.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					holder.vMid.setVisibility(View.INVISIBLE);
				}

				// Same rule as the middle cell, for index 3p+2.
				if (((position * 3) + 2) < mMyPaikuList.size())
				{
					holder.vRight.setVisibility(View.VISIBLE);
					paikuNode = mMyPaikuList.get((position * 3) + 2);
					holder.ivRight.setTag(paikuNode);
					if (paikuNode.paikuArtURL != null && paikuNode.paikuArtURL.length() > 0) {
						strPath = paikuNode.paikuArtURL;
						if (strPath.contains("_no_resize")) {
							strPath = strPath.replace("_no_resize", "");
						}
						if (PaikuUtils.isFileExists(strPath)) {
							holder.ivRight.loadView(strPath, strPath, R.color.clearColor);
						}
						else if (PaikuUtils.isFileExists(paikuNode.paikuArtURL)){
							holder.ivRight.loadView(paikuNode.paikuArtURL, paikuNode.paikuArtURL, R.color.clearColor);
						}
						else{
							PaikuUtils.setThumbnail(holder.ivRight, paikuNode.paikuServerThumbUrl,false);
						}	
					}else{
						PaikuUtils.setThumbnail(holder.ivRight, paikuNode.paikuServerThumbUrl,false);
					}
					if (paikuNode.paikuId != 0) {
						holder.tvUploadRight.setVisibility(View.INVISIBLE);
						holder.textViewWrapperRight.setVisibility(View.INVISIBLE);
					}
					else {
						holder.tvUploadRight.setVisibility(View.VISIBLE);
						holder.textViewWrapperRight.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					holder.vRight.setVisibility(View.INVISIBLE);
				}
			}
			return convertView;
		}
	}

	/**
	 * Header fields are filled from the user info cached in UserManager; the grid lists are loaded
	 * later, in onResume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mInflater = inflater;
		View rootView = inflater.inflate(R.layout.fragment_my_paiku, container, false);
		initView(rootView);
		refreshUserInfo();
		return rootView;
	}

	/**
	 * Reloads both lists from the database each time the fragment resumes, so items added on other
	 * screens appear.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		getMyPaikuList();
	}

	/**
	 * Receivers are registered here and removed in onDestroy, so they stay active for the
	 * fragment's whole life, not only while it is visible.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mDisplay = this.getResources().getDisplayMetrics();
		this.registerIntentUpload();	
		this.registerIntentGetUserInfo();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		this.unregisterIntentUpload();
		this.unregisterIntentGetUserInfo();
	}

	/**
	 * Redraws the header from cached user info and reloads both lists.
	 */
	public void updateView()
	{
		refreshUserInfo();
		getMyPaikuList();
	}
	public void updateList()
	{
		getMyPaikuList();
	}
	/**
	 * Called on an upload-finished broadcast: it finds the first shown node whose miID equals the
	 * database id, stores the server id, and redraws so that cell's upload label hides. Because
	 * refreshTable copies references, the matching node in mMyPaikuListUpload changes too. When
	 * favorites are shown, or no node matches, only the redraw happens.
	 */
	private void updateList(long miID, long paikuId) {
		if (mListView == null || mAdapter == null || (mMyPaikuList == null || mMyPaikuList.size() == 0) ) {
			return;
		}
		for (PaikuNode paikuNode : mMyPaikuList) {
			if (paikuNode.miID == miID) {
				paikuNode.paikuId = paikuId;
				break;
			}
		}
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * Inflates the header separately and adds it to the list before the adapter is set, so it
	 * scrolls with the grid as the list's first row.
	 */
	private void initView(View rootView)
	{
		//header view
		mHeaderView = mInflater.inflate(R.layout.fragment_my_paiku_header, null);
		mRlPreview = (RelativeLayout) mHeaderView.findViewById(R.id.my_paiku_rl_preview);
		mLayPara = mRlPreview.getLayoutParams();
		// The preview height is three quarters of the screen width; for example, 1080 px gives 810
		// px.
		mLayPara.height = mDisplay.widthPixels * 3 / 4;
		mRlPreview.setLayoutParams(mLayPara);
		mNickName = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_nickname);
		mSignature = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_signatue);
		mBackground = (HttpThumbnailView) mHeaderView.findViewById(R.id.my_paiku_iv_thumb);
		mBackground.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// The background can only be changed while logged in; otherwise the tap does
				// nothing.
				if(PaikuUtils.isLogin()){
					showBackgroundSelectionDlg();
				}
			}
		});
		mHeadIcon = (UserHeadIcon) mHeaderView.findViewById(R.id.my_paiku_iv_headicon);
		mHeadIcon.setOnTouchListener(null);
		mHeadIcon.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(),UserInfoActivity.class);
				startActivity(intent);
			}
		});
		mEditInfo = (ImageView) mHeaderView.findViewById(R.id.my_paiku_iv_edit);
		mEditInfo.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				startActivity(new Intent(getActivity(),UserEditActivity.class));
			}
		});
		mLevel = (HttpThumbnailView) mHeaderView.findViewById(R.id.my_paiku_iv_level);
		mGender = (ImageView) mHeaderView.findViewById(R.id.my_paiku_iv_gender);
		mVideoCount = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_my_movie);
		// The count and its caption both switch the grid to uploads; the favorite pair below
		// switches it to favorites.
		mVideoCount.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickedMyMovie();
			}
		});
		mVideoCountText = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_my_movie_text);
		mVideoCountText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickedMyMovie();
			}
		});
		mFavoriteCount = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_my_favorite);
		mFavoriteCount.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickedMyFavorite();
			}
		});
		mFavoriteCountText = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_my_favorite_text);
		mFavoriteCountText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				clickedMyFavorite();
			}
		});
		mFollowingCount = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_following_cnt);
		mFollowingCount.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				// The following list is opened with type 1, and the follower handler below uses 2,
				// each paired with its own title string.
				String str = getResources().getString(R.string.str_owner_following, "\u6211");
				PaikuUtils.startUserlistActivity(1,str,0, getActivity());
			}
		});
		mFollowerCount = (TextView) mHeaderView.findViewById(R.id.my_paiku_tv_follower_cnt);
		mFollowerCount.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				String str = getResources().getString(R.string.str_owner_follower, "\u6211");
				PaikuUtils.startUserlistActivity(2,str,0, getActivity());
			}
		});

		mSelectedLeft = (ImageView) mHeaderView.findViewById(R.id.my_paiku_iv_selected_left);
		mSelectedRight = (ImageView) mHeaderView.findViewById(R.id.my_paiku_iv_selected_right);
		//list view
		mListView = (ListView) rootView.findViewById(R.id.mypaiku_listView);
		mListView.addHeaderView(mHeaderView);
		mListView.setAdapter(mAdapter = new MyPaikuListAdapter());
	}

	/**
	 * The switch in onItemClick matches the same ids passed to add below, one for the camera and
	 * one for the gallery.
	 */
	private void showBackgroundSelectionDlg() {
		if(mChooseBackgroundDialog == null)
		{
			mChooseBackgroundDialog = new PaikuListDialog(getActivity(), new OnKaListClickListener(){
				@Override
				public void onItemClick(DialogItem item, AdapterView<?> parent, View view, int position, long id)
				{
					switch((int)id){
					case 40201://camera
						takePicture();
						break;
					case 40202://photo
						chooseBackground();
						break;
					}
				}

				@Override
				public void onCancel(DialogInterface dialog)
				{
				}
			});
			mChooseBackgroundDialog.setTitle(getResources().getString(R.string.str_change_background));
			mChooseBackgroundDialog.add(40201, getResources().getString(R.string.str_camera));
			mChooseBackgroundDialog.add(40202, getResources().getString(R.string.str_photo));
		}
		mChooseBackgroundDialog.show();
	}

	/**
	 * The camera writes the full image to mTakenPicUriForBg, and the result returns as
	 * TAKE_PICTURE.
	 */
	private void takePicture() {
		Intent intent = new Intent( "android.media.action.IMAGE_CAPTURE" );
		intent.putExtra( MediaStore.EXTRA_OUTPUT, mTakenPicUriForBg);
		startActivityForResult(intent,UserEditActivity.TAKE_PICTURE);
	}

	/**
	 * Accepts any image type; the picked URI comes back in the result intent's data.
	 */
	private void chooseBackground() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(intent, UserEditActivity.GET_CONTENT);
	}

	/**
	 * Request codes form one flow: GET_CONTENT (gallery) and TAKE_PICTURE (camera) both go to
	 * doCrop, whose result comes back as CROP_PICTURE. Only RESULT_OK moves on, so a cancelled step
	 * leaves the current background as it is. For CROP_PICTURE the cropped file is read from disk,
	 * so the result intent, if any, is not read.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case UserEditActivity.GET_CONTENT:
			if (resultCode == Activity.RESULT_OK){
				doCrop(data.getData());
			}
			break;
		case UserEditActivity.TAKE_PICTURE:
			if (resultCode == Activity.RESULT_OK){
				doCrop(mTakenPicUriForBg);
			}
			break;
		case UserEditActivity.CROP_PICTURE:
			if (resultCode == Activity.RESULT_OK){
				// The crop has already written the user's background file, so it is decoded and
				// shown at once, before the upload; if the upload fails, onError redraws the
				// header from cached info, which replaces this bitmap.
				UserInfoNode userInfo = UserManager.Instance().getMyInfo() ;
				if (userInfo != null) {
					mbpBackgroundUrl =  PaikuUtils.getUserBackgroundUrl(userInfo.userId);
					mbpBackground = BitmapFactory.decodeFile(mbpBackgroundUrl);
					mBackground.setImageBitmap(mbpBackground);
					uploadBackground();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks the crop activity for a square 512 by 512 crop, written to the user's background file
	 * because "return-data" is false. The result returns as request CROP_PICTURE.
	 */
	private void doCrop(Uri uri){   
		Intent intent = new Intent("com.android.camera.action.CROP");   
		intent.setDataAndType(uri, "image/*");   
		intent.putExtra("crop", "true");   
		intent.putExtra("aspectX", 1);   // aspectX aspectY 是宽高的比例   
		intent.putExtra("aspectY", 1);   
		intent.putExtra("outputX", 512);     //outputX outputY 是裁剪图片宽高   
		intent.putExtra("outputY", 512);   
		intent.putExtra("return-data", false); 
		// The target file is deleted and recreated empty before the crop starts, so the result is
		// always a fresh file; a failure to create it is only logged, and the crop still starts.
		String filePath = PaikuUtils.getUserBackgroundUrl(UserManager.Instance().getMyUserId());
		File file = new File(filePath);
		if(file != null && file.exists()){
			file.delete();
		}
		try {
			file.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, UserEditActivity.CROP_PICTURE);   
	} 

	/**
	 * The grid is rebuilt only when the type changes, so repeated taps do nothing.
	 */
	private void clickedMyMovie()
	{
		if (mUserTimeLineType != 0)
		{
			mUserTimeLineType = 0;
			refreshTable();
		}
	}

	private void clickedMyFavorite()
	{
		if (mUserTimeLineType != 1)
		{
			mUserTimeLineType = 1;
			refreshTable();
		}
	}

	/**
	 * Uses the token from UserManager, or a fixed fallback string when there is none. The new
	 * request id replaces the old one, so a reply to an earlier request no longer matches in
	 * mHttpHandler.
	 */
	private void getUserInfo()
	{
		String token = "YOUR_DEFAULT_TOKEN";
		if(UserManager.Instance().getToken() != null){
			token = UserManager.Instance().getToken();
		}
		mRequestIdGetUserInfo = -1;
		mRequestIdGetUserInfo = PaikuUserServerClient.Instance().getUserInfo(token,0,mHttpHandler);
	}

	/**
	 * Builds the upload params from the cropped file. The upload name's extension is forced to jpg
	 * unless it is already jpg or jpeg: "bg.png" is sent as "bg.jpg" while the file read stays the
	 * same. A name with no dot, or a dot only at index 0, is kept as it is.
	 */
	private void uploadBackground(){
		// get background image
		HttpParams httpParams = new HttpParams();
		if(mbpBackground != null && mbpBackgroundUrl != null && mbpBackgroundUrl.length()>0)
		{
			try {
				String name = PaikuUtils.getFileName(mbpBackgroundUrl);
				int nPos = name.lastIndexOf('.');
				if (nPos > 0) {
					String extension = name.substring(nPos+1);
					if (!extension.equals("jpg") && !extension.equals("jpeg")) {
						name = name.substring(0,nPos+1) + "jpg";
					}
				}
				if (name != null && name.length() > 0) {
					httpParams.put("file_name", name);
					httpParams.put("input_file", new FileInputStream(mbpBackgroundUrl), name);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} 
		}
		// Nothing is sent when no params were added, for example when there is no bitmap or the
		// file is missing.
		if (httpParams.getParamString().length() > 0) {
			mRequestIdUploadBg = -1;
			mRequestIdUploadBg =  PaikuUserServerClient.Instance().uploadBackground(httpParams, mHttpHandler);
		}
	}


	/**
	 * Redraws the header only from the info cached in UserManager, with no network call. Null text
	 * fields become empty, and an empty nickname falls back to the client account. With no cached
	 * info, the texts are empty and both counts show 0.
	 */
	private void refreshUserInfo()
	{
		String nickName = "";
		String signature = "";
		String gender = "";
		String headicon = "";
		String background = "";
		int level = 0;
		int iFollowing = 0;
		int iFollower = 0;
		UserInfoNode myInfo = UserManager.Instance().getMyInfo();
		if (myInfo != null) {
			nickName = myInfo.userNickName;
			if (nickName == null || nickName.length() == 0) {
				nickName = myInfo.userClientAccount;
			}
			if (nickName == null) {
				nickName = "";
			}
			signature = myInfo.userSignature;
			if (signature == null) {
				signature = "";
			}
			gender = myInfo.userGender;
			if (gender == null) {
				gender = "";
			}
			headicon = myInfo.userHeadIconUrl;
			background = myInfo.userBackgroundUrl;
			level = myInfo.userLevel;
			iFollowing = myInfo.userFriendCnt;
			iFollower = myInfo.userFollowerCnt;
		}
		if (mNickName != null) {
			mNickName.setText(nickName);
		}
		if (mSignature != null) {
			if (signature != null && signature.length() > 0) {
				mSignature.setText(signature);
				mSignature.setVisibility(View.VISIBLE);
			}
			else
			{
				mSignature.setText("");
				mSignature.setVisibility(View.GONE);
			}
		}
		if (mBackground != null) {
			PaikuUtils.setThumbnail(mBackground, background, true);
		}
		if (mHeadIcon != null) {
			PaikuUtils.setHeadIcon(mHeadIcon, R.drawable.ic_default_head_large, headicon,null);
		}
		if (mFollowingCount != null) {
			mFollowingCount.setText(getResources().getString(R.string.str_following_s,iFollowing));
		}
		if (mFollowerCount != null) {
			mFollowerCount.setText(getResources().getString(R.string.str_follower_s,iFollower));
		}
		if (mGender != null) {
			// Only "m" and "f" pick an icon; any other value, including empty, clears the gender
			// image.
			if (gender.equals("m")) {
				mGender.setImageResource(R.drawable.ic_gender_m);
			}
			else if (gender.equals("f")) {
				mGender.setImageResource(R.drawable.ic_gender_f);
			}
			else{
				mGender.setImageDrawable(null);
			}
		}
		if (mLevel != null) {
			// Level 1 and any value outside 2 to 8 show the level 1 icon.
			int resId = R.drawable.ic_level_1;
			switch(level){
				case 2:
					resId = R.drawable.ic_level_2;
					break;
				case 3:
					resId = R.drawable.ic_level_3;
					break;
				case 4:
					resId = R.drawable.ic_level_4;
					break;
				case 5:
					resId = R.drawable.ic_level_5;
					break;
				case 6:
					resId = R.drawable.ic_level_6;
					break;
				case 7:
					resId = R.drawable.ic_level_7;
					break;
				case 8:
					resId = R.drawable.ic_level_8;
					break;
				default:
					break;
			}
			mLevel.setImageResource(resId);
		}
	}

	/**
	 * Rebuilds both source lists from the database, writes their sizes into the count labels, and
	 * then calls refreshTable to redraw the grid. Each cursor is closed whether or not it returned
	 * rows.
	 */
	private void getMyPaikuList() {
		if (mMyPaikuListUpload == null) {
			mMyPaikuListUpload = new ArrayList<PaikuNode>();
		}
		else {
			mMyPaikuListUpload.clear();
		}
		if (mMyPaikuListFavorite == null) {
			mMyPaikuListFavorite = new ArrayList<PaikuNode>();
		}
		else {
			mMyPaikuListFavorite.clear();
		}

		//upload list
		Cursor cur = PaikuDBManager.getInstance().queryMyPaikuNodes();
		mMyPaikuListUpload.clear();
		if (cur != null && cur.getCount() > 0)
		{
			cur.moveToFirst();
			for (int j = 0; j < cur.getCount(); ++j)
			{
				// Each node is built from the cursor's current row, so moveToNext must follow each
				// add.
				mMyPaikuListUpload.add(new PaikuNode(cur));
				cur.moveToNext();
			}
			cur.close();
		}
		else if (cur != null)
		{
			cur.close();
		}

		//favorite list
		cur = PaikuDBManager.getInstance().queryMyFavPaikuNodes();
		mMyPaikuListFavorite.clear();
		if (cur != null && cur.getCount() > 0)
		{
			cur.moveToFirst();
			for (int j = 0; j < cur.getCount(); ++j)
			{
				mMyPaikuListFavorite.add(new PaikuNode(cur));
				cur.moveToNext();
			}
			cur.close();
		}
		else if (cur != null)
		{
			cur.close();
		}

		//count
		if (mMyPaikuListUpload != null && mMyPaikuListUpload.size() > 0) {
			mVideoCount.setText("" + mMyPaikuListUpload.size());
		}
		else {
			mVideoCount.setText("0");
		}
		if (mMyPaikuListFavorite != null && mMyPaikuListFavorite.size() > 0) {
			mFavoriteCount.setText("" + mMyPaikuListFavorite.size());
		}
		else {
			mFavoriteCount.setText("0");
		}
		this.refreshTable();
	}

	/**
	 * Needs both source lists to exist, which getMyPaikuList ensures, because addAll would throw
	 * on null. The list gets references to the same node objects, and the left or right selection
	 * mark shows which list is active.
	 */
	private void refreshTable() {
		if (mMyPaikuList == null) {
			mMyPaikuList = new ArrayList<PaikuNode>();
		}
		else {
			mMyPaikuList.clear();
		}
		if (mUserTimeLineType == 0) {
			mMyPaikuList.addAll(mMyPaikuListUpload);
			mSelectedLeft.setVisibility(View.VISIBLE);
			mSelectedRight.setVisibility(View.INVISIBLE);
		}
		else {
			mMyPaikuList.addAll(mMyPaikuListFavorite);
			mSelectedLeft.setVisibility(View.INVISIBLE);
			mSelectedRight.setVisibility(View.VISIBLE);
		}
		mAdapter.notifyDataSetChanged();
	}

	//add broadcast for upload movies
	private BroadcastReceiver mBRUploadReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action == null){
				return;
			}
			Bundle bundle = intent.getExtras();
			if(bundle == null){
				return;
			}
			long miId = bundle.getLong("key_upload_item_db_id");
			long paikuId = bundle.getLong("key_upload_item_paiku_id");
			if (action.equals("action_upload_finished"))
			{
				PaikuUtils.Toast(getActivity(), R.string.toast_upload_success, Toast.LENGTH_SHORT);
				updateList(miId,paikuId);
			}else if (action.equals("action_upload_failed")) {
				PaikuUtils.Toast(getActivity(), R.string.toast_upload_fail, Toast.LENGTH_SHORT);
			}
		}
	};
	/**
	 * These action strings must match the ones the upload side broadcasts, or the grid never
	 * learns of finished uploads.
	 */
	private void registerIntentUpload() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action_upload_finished");
		intentFilter.addAction("action_upload_failed");
		getActivity().registerReceiver(mBRUploadReceiver, intentFilter);
	}
	private void unregisterIntentUpload() {
		if(mBRUploadReceiver != null){
			getActivity().unregisterReceiver(mBRUploadReceiver);
		}
	}
	//add broadcast for update user info
	private BroadcastReceiver mBRGetUserInfoReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action == null){
				return;
			}
			if(action.equals("com.jalvebex.paiku.getuserinfo"))
			{
				getUserInfo();
			}else if(action.equals("com.jalvebex.paiku.updateuserinfo"))
			{
				refreshUserInfo();
			}
		}
	};
	private void registerIntentGetUserInfo() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvebex.paiku.getuserinfo");
		intentFilter.addAction("com.jalvebex.paiku.updateuserinfo");
		getActivity().registerReceiver(mBRGetUserInfoReceiver, intentFilter);
	}
	private void unregisterIntentGetUserInfo() {
		if(mBRGetUserInfoReceiver != null){
			getActivity().unregisterReceiver(mBRGetUserInfoReceiver);
		}
	}

	/**
	 * One handler serves both requests and routes each reply by requestId. A reply with a nonzero
	 * result code goes to onError, and so does a parse exception, because nErrorCode then stays at
	 * -1.
	 */
	private HttpHandler mHttpHandler =  new HttpHandler()
	{
		@Override
		public void onSuccess(HttpResponse response)
		{
			if (response.requestId == mRequestIdGetUserInfo)
			{
				int nErrorCode = -1;
				UserInfoNode userInfo = null;
				String strXml = response.getResponseString();
				HashMap<String, Object> map;
				try
				{
					map = XMLReader.parseToHashMap(strXml);
					nErrorCode = PaikuServerApi.getResponseCode(map);
					if (nErrorCode != 0)
					{
						this.onError(response);
						return;
					}
					// The user info is read from the "UserInfo" entry under "response"; if that is
					// not a map, userInfo stays null and nothing is updated.
					HashMap<String, Object> responseValueMap = (HashMap<String, Object>) map.get("response");
					Object objectInfo = responseValueMap.get("UserInfo");
					if (objectInfo instanceof HashMap<?, ?>)
					{
						userInfo = new UserInfoNode((HashMap<String, Object>) objectInfo);
					}
				} 
				catch (XmlPullParserException e)
				{
				}
				catch (IOException e)
				{
				}
				if(nErrorCode != 0){
					this.onError(response);
				}else if (userInfo != null)
				{
					// The info is cached before the redraw, because refreshUserInfo reads only
					// from UserManager.
					UserManager.Instance().setMyInfo(userInfo);
					refreshUserInfo();
				}
			}
			else if (response.requestId == mRequestIdUploadBg)
			{
				int nErrorCode = -1;
				String strXml = response.getResponseString();
				HashMap<String, Object> map;
				try
				{
					map = XMLReader.parseToHashMap(strXml);
					nErrorCode = PaikuServerApi.getResponseCode(map);
					if(nErrorCode != 0){
						this.onError(response);
						return;
					}
				} 
				catch (XmlPullParserException e)
				{
				}
				catch (IOException e)
				{
				}
				if(nErrorCode != 0){
					this.onError(response);
				}else{
					// After a background upload succeeds, fresh user info is requested so the
					// cached background URL updates and the header redraws from it.
					getUserInfo();
				}
			}
		}

		@Override
		public void onStart(HttpResponse response)
		{
		}

		// For a failed background upload, the header is redrawn from cached info, which replaces
		// the locally shown cropped bitmap with the stored background.
		@Override
		public void onError(HttpResponse response)
		{
			if (response.requestId == mRequestIdGetUserInfo)
			{
				PaikuUtils.Toast(MyPaikuFragment.this.getActivity(), R.string.toast_get_user_info_fail, Toast.LENGTH_SHORT);
			}else if (response.requestId == mRequestIdUploadBg)
			{
				PaikuUtils.Toast(MyPaikuFragment.this.getActivity(), R.string.toast_upload_user_background_fail, Toast.LENGTH_SHORT);
				refreshUserInfo();
			}
		}

		@Override
		public void onRetry(HttpResponse response)
		{
		}

		@Override
		public void onCancel(HttpResponse response)
		{
		}
	};
}
