/*
 * Lets the user title a recorded video, choose share targets, one act and any tags, then saves it
 * as a PaikuNode in the local database and starts the upload manager. onCreate reads the launching
 * intent's extras and picks share modes from the stored login type; setupExtraViews then builds
 * grid selectors whose listeners keep mSelectedShareMode, mSelectedAct and mSelectedTags current.
 * Publishing needs a non-blank title; addCurMoviceToDB combines those selections with the extras,
 * and for the QZONE purpose the click handler passes title and path to CallbackManager and acts on
 * its result code. Leaving by back asks for confirmation and deletes the video file.
 */
package com.jalvebex.paiku.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.UploadManager.PaikuUploadManager;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.camera.PublishPropertyGridView.OnPropertySelectionListener;
import com.jalvebex.paiku.content.ActNode;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.content.TagNode;
import com.jalvebex.paiku.db.PaikuDBManager;
import com.jalvebex.paiku.usermanger.UserManager;
import com.tencent.qqconnect.dataprovider.CallbackManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Activity for video publish options
 */
public class VideoPublishActivity extends Activity {
	private final static String TAG = VideoPublishActivity.class.getSimpleName();
	
	private CameraTopBar mTopBar; //top bar for back & title
	
	/**
	 * Stays null when the stored login type is neither 1 nor 2, in which case no share grid is
	 * built and mSelectedShareMode stays 0.
	 */
	private int[] mShareModes = null; //multi-select, each element one of the share mode flags (1, 2, 4)
	
	/**
	 * Filled from the database cursors in setupExtraViews in row order; grid indices map directly
	 * into these lists, so they must not be reordered once the grids exist.
	 */
	private ArrayList<ActNode> mActNodes = new ArrayList<ActNode>();
	private ArrayList<TagNode> mTagNodes = new ArrayList<TagNode>();
	/**
	 * Bitmask built by the share listener and stored as paikuShareMode; selecting an entry with
	 * flag x turns 0 into x, and deselecting it clears x back to 0.
	 */
	private int mSelectedShareMode = 0; //above-mentioned different share modes
	private TextView mTvTitle; //video title
	private ActNode mSelectedAct; //single-select act, set in the selection callbacks
	private ArrayList<TagNode> mSelectedTags = new ArrayList<TagNode>(); //multi-select, should init itself to be empty, no initial selected index
	/**
	 * Overwritten in onCreate from the extras; when it equals QZONE, mCalledManager is created and
	 * publishing goes through it.
	 */
	private int mVideoPurpose = PaikuNode.VideoPurpose.DEFAULT;
	
	/**
	 * Created only for the QZONE purpose, and only that branch of the publish click uses it.
	 */
	private CallbackManager mCalledManager;
	private String mMovieTitle = "";
	private String mMoviePath = "";
	private String mMovieArtPath = "";
	/*
	 * public callback methods for when one of the share modes is selected 
	 */
	private OnPropertySelectionListener mShareModeSelectListener = new OnPropertySelectionListener() {
		@Override
		public void onPropertySelected(int propertyIndex) {
			int shareMode;
			// propertyIndex follows the order of mShareModes, because the grid's names and images
			// were built in that same order.
			shareMode = mShareModes[propertyIndex];			
			mSelectedShareMode |= shareMode; //append the current selection to previous one
		}

		@Override
		public void onPropertyDeselected(int propertyIndex) {
			int shareMode;
			shareMode = mShareModes[propertyIndex];
			mSelectedShareMode &= (~shareMode); //remove the current deselection from previous one
		}

		@Override
		public void onPropertySelectReachesMax() {
			// do nothing
		}
	};
	
	/*
	 * public callback methods for when one of the activities is selected 
	 */
	private OnPropertySelectionListener mActsSelectListener = new OnPropertySelectionListener() {

		@Override
		public void onPropertySelected(int propertyIndex) {
			ActNode aNode = mActNodes.get(propertyIndex);
			// Overwrites any earlier choice, so the last act selected wins.
			mSelectedAct = aNode;
		}

		@Override
		public void onPropertyDeselected(int propertyIndex) {
			ActNode aNode = mActNodes.get(propertyIndex);
			// Clears only when the deselected act is the current one, compared by actId, so a late
			// deselect of an older item keeps a newer choice.
			if(mSelectedAct != null && mSelectedAct.actId == aNode.actId)
			{
				mSelectedAct = null;
			}
		}

		@Override
		public void onPropertySelectReachesMax() {
			// do nothing
		}
	};
	
	OnPropertySelectionListener mTagsSelectListener = new OnPropertySelectionListener() {

		@Override
		public void onPropertySelected(int propertyIndex) {
			TagNode aNode = mTagNodes.get(propertyIndex);
			// Kept in selection order, which becomes the order of IDs in paikuTag.
			mSelectedTags.add(aNode);
		}

		@Override
		public void onPropertyDeselected(int propertyIndex) {
			TagNode aNode = mTagNodes.get(propertyIndex);
			if(mSelectedTags.contains(aNode))
			{
				mSelectedTags.remove(aNode);
			}
		}

		@Override
		public void onPropertySelectReachesMax() {	
			// Called when the tag grid refuses another selection; this listener leaves
			// mSelectedTags as it is and only shows a dismissible hint.
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(VideoPublishActivity.this);
			dlgBuilder.setCancelable(true);
			dlgBuilder.setTitle(R.string.hint);
			dlgBuilder.setMessage(R.string.tags_select_reaches_max);
			dlgBuilder.setNegativeButton(R.string.ok, null);
			dlgBuilder.show();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState); //must call default setup first
		setContentView(R.layout.activity_video_publish);
		
		//setup top bar
		mTopBar = (CameraTopBar) findViewById(R.id.camera_top_bar);
		mTopBar.setTitle(getTitle().toString());
		
		// Tapping it runs the title check, database insert and upload in
		// OnPublishBtnClickListener.
		Button rightBarBtn = new Button(this); //publish button
		rightBarBtn.setBackgroundResource(R.color.clearColor);
		rightBarBtn.setText(R.string.publish);
		rightBarBtn.setOnClickListener(new OnPublishBtnClickListener());
		mTopBar.setRightBarButton(rightBarBtn);
		
		ImageButton leftBarBtn = new ImageButton(this); //back button
		leftBarBtn.setBackgroundColor(this.getResources().getColor(R.color.clearColor));
		leftBarBtn.setImageResource(R.drawable.btn_camera_back);		
		leftBarBtn.setOnClickListener(new OnPublishBackBtnClickListener());
		mTopBar.setLeftBarButton(leftBarBtn);
		
		// The launching intent must carry extras; the keys read here, in prepareToBack and in
		// addCurMoviceToDB are what the caller has to supply.
		Bundle	bundle = getIntent().getExtras();
		// Bundle.getInt gives 0 when the key is absent.
		mVideoPurpose = bundle.getInt("paiku_node_key_video_purpose");
		
		//to show the thumbnail
		String artPath = bundle.getString("paiku_node_key_thumb_url");
		// A missing path or a file that cannot be decoded leaves the layout's own thumbnail in
		// place.
		if(artPath != null)
		{
			Bitmap bmp = BitmapFactory.decodeFile(artPath);
			if(bmp != null)
			{
				ImageView ivThumb = (ImageView) findViewById(R.id.iv_publish_video_thumb);
				ivThumb.setImageBitmap(bmp);
			}			
		}
		
		//video title
		mTvTitle = (TextView) this.findViewById(R.id.tv_publish_video_title);		
		
		//share modes depend on the login type
		int loginType = PaikuPreference.readLoginType();
		// Any other login type leaves mShareModes null.
		if(loginType == 1)
		{
			mShareModes = new int[]{PaikuNode.ShareMode.WEIBO};
		}
		else if(loginType == 2)
		{
			mShareModes = new int[]{PaikuNode.ShareMode.QZONE};
		}
		
		// Must run after mShareModes is set, because setupExtraViews reads it to decide whether to
		// build the share section.
		setupExtraViews();		
		if(mVideoPurpose == PaikuNode.VideoPurpose.QZONE)
		{
			mCalledManager = new CallbackManager(this);
		}
	}
	
	/*
	 * set up the manually-added views
	 */
	private void setupExtraViews(){
		// Appends a title TextView and a grid for each section in the order share, acts, tags; a
		// section with no entries is skipped entirely.
		LinearLayout viewContainer = (LinearLayout) this.findViewById(R.id.view_container_publish);
		ViewGroup.LayoutParams titleParams = new ViewGroup.LayoutParams
				(ViewGroup.LayoutParams.MATCH_PARENT, this.getResources().getDimensionPixelSize(R.dimen.publish_property_title_height));
		TextView title;

		//add share modes view/selector
		if(this.mShareModes != null && this.mShareModes.length > 0)
		{
			title = new TextView(this);
			title.setTextColor(this.getResources().getColor(R.color.color_kas_text_gray));
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelOffset(R.dimen.publish_property_title_text_size));
			title.setGravity(Gravity.LEFT|Gravity.BOTTOM);
			title.setPadding(this.getResources().getDimensionPixelSize(R.dimen.publish_property_title_padding_left), 
					0, 0, 
					this.getResources().getDimensionPixelSize(R.dimen.publish_property_title_padding_bottom));
			title.setText(R.string.share);
			viewContainer.addView(title, titleParams);
			
			String shareModeNames[] = new String[this.mShareModes.length];
			int shareModeImages[] = new int[this.mShareModes.length];
			for(int i = 0; i < this.mShareModes.length; i++)
			{
				switch(this.mShareModes[i])
				{
				case PaikuNode.ShareMode.WEIBO:
					shareModeNames[i] = this.getString(R.string.sina_weibo);
					shareModeImages[i] = R.drawable.selector_weibo_logo;
				break;
				case PaikuNode.ShareMode.QZONE:
					shareModeNames[i] = this.getString(R.string.q_zone);
					shareModeImages[i] = R.drawable.selector_qzone_logo;
				break;
				case PaikuNode.ShareMode.WEIXIN:
					shareModeNames[i] = this.getString(R.string.weixin_moments);
					shareModeImages[i] = R.drawable.selector_weixin_moments_logo;
				break;
				}
			}
			PublishPropertyGridView shareOptionsGridView = new PublishPropertyGridView(this, mShareModeSelectListener, 
					2, shareModeNames, shareModeImages,
					0);
			//select all by default
			shareOptionsGridView.selectAll();
			viewContainer.addView(shareOptionsGridView);
		}
		
		//add act view/selector
		Cursor actsCursor = PaikuDBManager.getInstance().queryAllActNodes();
		// A null cursor skips the loop and the close, and leaves the list empty.
		while(actsCursor != null && actsCursor.moveToNext())
		{
			// Builds the node from the cursor's current row.
			ActNode aNode = new ActNode(actsCursor);
			mActNodes.add(aNode);
		}
		// Closed after reading so the cursor is released even when it returned no rows.
		if(actsCursor != null)
		{
			actsCursor.close();
		}
		// actNames[i] pairs with mActNodes.get(i); that index is what mActsSelectListener
		// receives.
		String[] actNames = new String[mActNodes.size()];
		for(int i = 0; i < mActNodes.size(); i++)
		{
			actNames[i] = mActNodes.get(i).actTitle;
		}
		if(actNames.length > 0)
		{
			title = new TextView(this);
			title.setTextColor(this.getResources().getColor(R.color.color_kas_text_gray));
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelOffset(R.dimen.publish_property_title_text_size));
			title.setGravity(Gravity.LEFT|Gravity.BOTTOM);
			title.setPadding(this.getResources().getDimensionPixelSize(R.dimen.publish_property_title_padding_left), 
					0, 0, 
					this.getResources().getDimensionPixelSize(R.dimen.publish_property_title_padding_bottom));
			title.setText(R.string.select_events);			
			viewContainer.addView(title, titleParams);
			
			PublishPropertyGridView actsGridView = new PublishPropertyGridView(this, mActsSelectListener, 
					2, actNames, null,
					1); //default to have no selected
			viewContainer.addView(actsGridView);
		}
		
		//add tag view/selector
		Cursor tagsCursor = PaikuDBManager.getInstance().queryAllTagNodes();
		// Same pattern as the acts: a null cursor skips the loop and the close and leaves
		// mTagNodes empty.
		while(tagsCursor != null && tagsCursor.moveToNext())
		{
			TagNode aNode = new TagNode(tagsCursor);
			mTagNodes.add(aNode);
		}
		if(tagsCursor != null)
		{
			tagsCursor.close();
		}
		String[] tagNames = new String[mTagNodes.size()];
		for(int i = 0; i < mTagNodes.size(); i++)
		{
			// tagNames[i] pairs with mTagNodes.get(i), the index mTagsSelectListener receives.
			tagNames[i] = mTagNodes.get(i).tagTitle;
		}
		if(tagNames.length > 0)
		{
			title = new TextView(this);
			title.setTextColor(this.getResources().getColor(R.color.color_kas_text_gray));
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimensionPixelOffset(R.dimen.publish_property_title_text_size));
			title.setGravity(Gravity.LEFT|Gravity.BOTTOM);
			title.setPadding(this.getResources().getDimensionPixelSize(R.dimen.publish_property_title_padding_left), 
					0, 0, 
					this.getResources().getDimensionPixelSize(R.dimen.publish_property_title_padding_bottom));
			title.setText(R.string.select_tags);
			viewContainer.addView(title, titleParams);
			
			PublishPropertyGridView tagsGridView = new PublishPropertyGridView(this, mTagsSelectListener, 
					3, tagNames, null,
					3); //default to have no selected
			viewContainer.addView(tagsGridView);
		}
	}
	
	/*
	 * override methods
	 */	
	@Override
	public void onBackPressed() {
		// Replaces the default finish so leaving always passes through the confirmation dialog.
		prepareToBack();
	}
	
	/*
	 * private methods
	 */
	private void prepareToBack()
	{
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(VideoPublishActivity.this);
		// Not cancelable, so the user must pick quit or cancel.
		dlgBuilder.setCancelable(false);
		dlgBuilder.setTitle(R.string.hint);
		dlgBuilder.setMessage(R.string.would_quit_publish);
		dlgBuilder.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				//remove current video file
				Bundle bundle = VideoPublishActivity.this.getIntent().getExtras();
				// The path is read from the extras again, because mMoviePath is only filled during
				// a publish.
				String videoPath = bundle.getString("paiku_node_key_video_url");
				File videoFile = new File(videoPath);
				if(videoFile.exists())
				{
					videoFile.delete();
				}
				// Finishes whether or not the file existed or was deleted.
				VideoPublishActivity.this.finish();
			}
			
		});
		dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only closes the dialog; the activity and the video file stay.
				dialog.cancel();
			}
			
		});
		dlgBuilder.show();
	}
	
	/**
	 * Returns false only when insertPaikuNode returns a negative id; on that result the publish
	 * click skips the upload and stays on screen.
	 */
	private boolean addCurMoviceToDB()
	{
		boolean result = true;
		Bundle	bundle = this.getIntent().getExtras();
		PaikuNode aNode = new PaikuNode();
		aNode.paikuURL = bundle.getString("paiku_node_key_video_url");
		aNode.paikuArtURL = bundle.getString("paiku_node_key_thumb_url");
		// The publish click has already written the trimmed title back to this view.
		String title = mTvTitle.getText().toString();
		aNode.paikuTitle = title;
		// mMovieTitle and mMoviePath are filled only for purpose 1. The publish click reads them only
		// in that case.
		if(mVideoPurpose == PaikuNode.VideoPurpose.QZONE)
		{
			mMovieTitle = title;
			mMoviePath = aNode.paikuURL;
		}
		//set event id
		if(mSelectedAct != null)
		{
			aNode.paikuActTitle = mSelectedAct.actTitle;
			aNode.paikuActID = mSelectedAct.actId;
			PaikuLog.i(TAG, "publish event: " + aNode.paikuActTitle);
		}
		//set tags as comma-separated tag IDs, ex: id1,id2,id3
		aNode.paikuTag = "";
		// Example: tags with IDs 3, 7, 9 selected in that order give "3", then "3,7", then
		// "3,7,9"; no selected tags leave the empty string.
		for(int i = 0; i < mSelectedTags.size(); i++)
		{
			TagNode tagNode = mSelectedTags.get(i);
			if(aNode.paikuTag.length() == 0)
			{
				aNode.paikuTag = aNode.paikuTag + (tagNode.tagId);
			}
			else
			{
				aNode.paikuTag = aNode.paikuTag + ("," + tagNode.tagId);
			}				
			PaikuLog.i(TAG, "publish TAG: " + tagNode.tagTitle);
		}
		PaikuLog.i(TAG, "publish TAG IDs: " + aNode.paikuTag);
		
		// Missing keys read as 0 here, like the other getInt calls.
		int width = bundle.getInt("paiku_node_key_video_width");
		int height = bundle.getInt("paiku_node_key_video_height");
		aNode.paikuHeight = height;
		aNode.paikuWidth = width;
		aNode.paikuDuration = bundle.getInt("paiku_node_key_video_duration");
		aNode.paikuShotMode = bundle.getInt("paiku_node_key_shot_mode");
		aNode.paikuShareMode = mSelectedShareMode;
		PaikuLog.i(TAG, "publish share: " + aNode.paikuShareMode);
		// Taker and owner are both the current user.
		aNode.paikuTakenUserId = UserManager.Instance().getMyUserId();
		aNode.paikuOwnerUserId = UserManager.Instance().getMyUserId();
		// Milliseconds since the epoch.
		aNode.paikuTakenTime = System.currentTimeMillis();	
		int id = PaikuDBManager.getInstance().insertPaikuNode(aNode);
		// Zero counts as a successful id; only negative values fail.
		if(id < 0)
		{
			result = false;
		}
		return result;
	}
	
	/**
	 * 0 finishes the activity; any other code, including the -1 used for an empty path, is only
	 * logged and the activity stays open, though the node was already inserted and the upload
	 * started.
	 */
	private void handleError(int error) {
		switch(error) {
		case 0:
			this.finish();
			break;
		default:
			PaikuLog.d(TAG, Integer.toString(error));
		}
	}
	/*
	 * module inner class
	 */
	private class OnPublishBackBtnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Same confirmation path as the system back key.
			prepareToBack();
		}
	}
	private class OnPublishBtnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// A missing view or text leaves title null, which is treated like an empty title
			// below.
			String title = null;
			if(mTvTitle != null && mTvTitle.getText() != null)
			{
				title = mTvTitle.getText().toString().trim();
			}
			if(title == null || title.length() == 0)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(VideoPublishActivity.this);
				builder.setTitle(R.string.hint);
				builder.setMessage(R.string.please_input_title);
				builder.setPositiveButton(R.string.ok, null);
				builder.create().show();
				return;
			}
			else
			{
				// Writes the trimmed title back so addCurMoviceToDB stores it without surrounding
				// spaces.
				mTvTitle.setText(title);							
				boolean preparationResult = VideoPublishActivity.this.addCurMoviceToDB();
				if(preparationResult)
				{
					// The upload starts only after a successful insert.
					PaikuUploadManager.getInstance().startUpload();
					if(mVideoPurpose == PaikuNode.VideoPurpose.QZONE)
					{
						// mMoviePath was just set in addCurMoviceToDB from the video path extra,
						// so it is null or empty only when that extra was.
						if(mMoviePath != null && mMoviePath.length() > 0)
						{
							int errorCode = mCalledManager.sendTextAndVideoPath(mMovieTitle, mMoviePath);
							VideoPublishActivity.this.handleError(errorCode);
						}
						else
						{
							VideoPublishActivity.this.handleError(-1);
						}
					}
					else
					{
						// Other purposes finish as soon as the upload has started.
						VideoPublishActivity.this.finish();
					}
				}
				else
				{
					// No dialog is shown and the activity stays open, so another tap runs the
					// insert again.
					PaikuLog.e(TAG, "failed to write to DB");
				}
			}	
		}
	}
}
