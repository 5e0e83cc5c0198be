/*
 * Shows a user's profile screen in one of two modes chosen by the launching intent's extras. Mode
 * 1 displays values handed over in the extras as they are. Mode 0, the default, shows the
 * signed-in user's cached profile from UserManager, then asks the server for a fresh copy and
 * listens for broadcasts that trigger a refetch or a redraw. Every path fills the mStr* fields
 * first, and updateView then copies them into the views, so initView must run before any
 * updateView call.
 */
package com.jalvebex.paiku.usermanger;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuUserServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.UserHeadIcon;
import com.jalvebex.paiku.content.UserInfoNode;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class UserInfoActivity  extends Activity {
	
	private String mStrNickName  = "";
	private String mStrUserHeadIcon  = "";
	private String mStrBirthday = "";
	private String mStrGender  = "";
	private String mStrLocation  = "";
	private String mStrSignature  = "";
	private String mStrLevel  = "";
	private String mStrLikedCnt  = "";
	private String mStrCommentedCnt  = "";
	
	private TextView mTvName  = null;
	private TextView mTvBirthday = null;
	private TextView mTvLocation = null;
	private TextView mTvSignature = null;
	private TextView mTvLevel = null;
	private TextView mTvLikedCnt = null;
	private TextView mTvCommentedCnt = null;
	private UserHeadIcon mIvHead = null;
	private ImageView mIvGender = null;
	
	private int userInfoType = 0;
	private int mRequestId = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userinfo);
		getActionBar().setTitle(R.string.str_user_info);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			// getInt returns 0 when the key is absent, so an intent without this extra opens the
			// own-profile mode.
			userInfoType = bundle.getInt("com.jalvebex.paiku.userInfoType");
			if (userInfoType == 1){
				mStrNickName = bundle.getString("com.jalvebex.paiku.userInfoNickname");
				mStrUserHeadIcon = bundle.getString("com.jalvebex.paiku.userInfoHeadIcon");
				mStrBirthday = bundle.getString("com.jalvebex.paiku.userInfoBirthday");
				// Gender alone gets a "" default because updateView calls equals on it directly.
				mStrGender = bundle.getString("com.jalvebex.paiku.userInfoGender", "");
				mStrLocation = bundle.getString("com.jalvebex.paiku.userInfoLocation");
				mStrSignature = bundle.getString("com.jalvebex.paiku.userInfoSignature");
				mStrLevel = bundle.getString("com.jalvebex.paiku.userInfoLevel");
				// In mode 1 the counts arrive already formatted, unlike mode 0, where initMyInfo
				// formats them.
				mStrLikedCnt = bundle.getString("com.jalvebex.paiku.userInfoLikedCount");
				mStrCommentedCnt = bundle.getString("com.jalvebex.paiku.userInfoCommentCount");
			}
		}
		initView();
		
		// Only the own profile is refreshed from the server and kept in sync by broadcasts; mode 1
		// stays static.
		if (userInfoType == 0){
			initMyInfo(UserManager.Instance().getMyInfo());
			getUserInfo();
			registerIntentGetUserInfo();
		}
		
		updateView();
	}
	@Override  
	public void onDestroy() {
		super.onDestroy();
		// Safe in both modes because the helper checks whether a receiver was ever registered.
		unregisterIntentGetUserInfo();
	}

	/**
	 * Copies a profile into the display fields; a null profile leaves the previous values in
	 * place.
	 */
	private void initMyInfo(UserInfoNode userInfo) {
		if (userInfo != null){
			mStrNickName = userInfo.userNickName;
			mStrUserHeadIcon = userInfo.userHeadIconUrl;
			mStrBirthday = userInfo.userBirthday;
			mStrGender = userInfo.userGender;
			// Prevents a NullPointerException in updateView's equals checks.
			if (mStrGender == null){
				mStrGender = "";
			}
			mStrLocation = userInfo.userCity;
			mStrSignature = userInfo.userSignature;
			mStrLevel = userInfo.userLevelName;
			// Both counters go through the str_s_times format resource, so the raw number is
			// wrapped in that template before display.
			mStrLikedCnt = getResources().getString(R.string.str_s_times, userInfo.userFavoritedCnt);
			mStrCommentedCnt = getResources().getString(R.string.str_s_times, userInfo.userCommentedCnt);
		}
		
	}

	private void initView(){
		mIvHead = (UserHeadIcon)findViewById(R.id.user_info_iv_headicon);
		mIvGender = (ImageView)findViewById(R.id.user_info_iv_gender);
		mTvName = (TextView)findViewById(R.id.user_info_tv_name);
		mTvBirthday = (TextView)findViewById(R.id.user_info_tv_birthday);
		mTvLocation = (TextView)findViewById(R.id.user_info_tv_location);
		mTvSignature = (TextView)findViewById(R.id.user_info_tv_signature);
		mTvLevel = (TextView)findViewById(R.id.user_info_tv_level);
		mTvLikedCnt = (TextView)findViewById(R.id.user_info_tv_liked);
		mTvCommentedCnt = (TextView)findViewById(R.id.user_info_tv_commented);
		ImageView ivMore = (ImageView)findViewById(R.id.user_info_iv_more);
		// The "more" arrow is hidden unless this is the own profile.
		ivMore.setVisibility(View.INVISIBLE);
		if (userInfoType == 0){
			ivMore.setVisibility(View.VISIBLE);
			mTvLevel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
		}
	}
	/**
	 * Pushes the current field values into the views; each view is null-checked, so calling this
	 * before initView draws nothing.
	 */
	private void updateView(){
		if (mIvHead != null){
			PaikuUtils.setHeadIcon(mIvHead, R.drawable.ic_default_head_large, mStrUserHeadIcon, null);
		}
		if (mTvName != null){
			mTvName.setText(mStrNickName);
		}
		if (mIvGender != null){
			// "m" and "f" pick the matching icon; any other value, including "", clears the image.
			if (mStrGender.equals("m")){
				mIvGender.setImageResource(R.drawable.ic_gender_m);
			}else{
				if (mStrGender.equals("f")){
					mIvGender.setImageResource(R.drawable.ic_gender_f);
				}else{
					mIvGender.setImageDrawable(null);
				}
			}
		}
		if (mTvBirthday != null){
			// An empty or missing birthday shows nothing instead of passing it to the date
			// helpers.
			if (mStrBirthday == null || mStrBirthday.length() == 0){
				mTvBirthday.setText("");
			}else{
				// Both helpers get the same stored string, and their results are shown joined by a
				// single space.
				mTvBirthday.setText(PaikuUtils.getAgeFromSecond(mStrBirthday)
						+ " " + PaikuUtils.getSignFromSecond(mStrBirthday));
			}
		}
		if (mTvLocation != null){
			mTvLocation.setText(mStrLocation);
		}
		if (mTvSignature != null){
			mTvSignature.setText(mStrSignature);
		}
		if (mTvLevel != null){
			mTvLevel.setText(mStrLevel);
		}
		if (mTvLikedCnt != null){
			mTvLikedCnt.setText(mStrLikedCnt);
		}
		if (mTvCommentedCnt != null){
			mTvCommentedCnt.setText(mStrCommentedCnt);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.user_info, menu);
		// Returning false keeps the menu from being shown, so the edit action is offered only on
		// the own profile.
		if (userInfoType == 0){
			return true;
		}
		return false;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
	    switch (item.getItemId()) {
	    // The action-bar up arrow simply closes this screen.
	    case android.R.id.home:  
	    	 finish(); 
             break;
	    case R.id.action_edit:
	    	Intent editIntent = new Intent(UserInfoActivity.this, UserEditActivity.class);
	    	startActivity(editIntent);
	    	break;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }    
	    return true;
	}
	/*
	 * 获取用户信息
	 */
	private void getUserInfo(){
		String token = "YOUR_DEBUG_TOKEN";
		if (UserManager.Instance().getToken() != null){
			token = UserManager.Instance().getToken();
		}
		// The new id replaces any earlier one, so replies to older requests no longer pass the
		// handler's id check.
		mRequestId = -1;
		mRequestId = PaikuUserServerClient.Instance().getUserInfo(token, 0, mHttpHandler);
	}
	/**
	 * Handles server replies for getUserInfo; each callback ignores replies whose id is not the
	 * latest mRequestId.
	 */
	private HttpHandler mHttpHandler = new HttpHandler()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(HttpResponse response)
		{
			if (response.requestId == mRequestId){
				int rc = -1;
				UserInfoNode myInfo = null;
	            HashMap<String, Object> responseMap;
				try {
					responseMap = XMLReader.parseToHashMap(response.getResponseString());
		            rc = PaikuServerApi.getResponseCode(responseMap);
		            // A nonzero server code is reported at once as a failure.
		            if(rc != 0){  
		            	onError(response);
		            	return;
		            }
		            // The profile must sit under response → UserInfo as a map; any other shape
		            // leaves myInfo null and leads to the failure toast.
		            HashMap<String, Object> responseValueMap = (HashMap<String, Object>) responseMap.get("response");
		            Object userInfoValue = responseValueMap.get("UserInfo");
		            if (userInfoValue instanceof HashMap<?, ?>){
		    			myInfo = new UserInfoNode((HashMap<String, Object>) userInfoValue);
		    		}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	            // Reached with rc still -1 when parsing threw, so a malformed reply also ends in
	            // onError.
	            if(rc != 0){  
	            	onError(response);
	            	return;
	            }
	            if (myInfo != null){
	            	// setMyInfo also persists the profile; the broadcast then reaches this
	            	// activity's own receiver, which redraws again from UserManager.
	            	UserManager.Instance().setMyInfo(myInfo);
	            	initMyInfo(myInfo);
	            	updateView();
		            Intent intent = new Intent("com.jalvebex.paiku.updateuserinfo");
		            sendBroadcast(intent);
	            }else{
	    			PaikuUtils.Toast(UserInfoActivity.this, R.string.toast_get_user_info_fail, Toast.LENGTH_SHORT);
	    		}
			}
		}
		public void onError(HttpResponse response)
		{
			if (response.requestId == mRequestId){
				PaikuUtils.Toast(UserInfoActivity.this, R.string.toast_get_user_info_fail, Toast.LENGTH_SHORT);
			}
		}
		public void onCancel(HttpResponse response)
		{
		}
		public void onRetry(HttpResponse response)
		{
		}
		public void onStart(HttpResponse response){
		}
	};
	
	private BroadcastReceiver mBRGetUserInfoReceiver = null;
	/**
	 * Listens for two actions: getuserinfo triggers a new server request, and updateuserinfo
	 * redraws from the profile cached in UserManager.
	 */
	private void registerIntentGetUserInfo()
	{
		mBRGetUserInfoReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if (action != null)
				{
					if (action.equals("com.jalvebex.paiku.getuserinfo"))
					{
						getUserInfo();
					}else if (action.equals("com.jalvebex.paiku.updateuserinfo"))
					{
						initMyInfo(UserManager.Instance().getMyInfo());
				    	updateView();
					}
				}
			}
		};
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.jalvebex.paiku.getuserinfo");
		myIntentFilter.addAction("com.jalvebex.paiku.updateuserinfo");
		registerReceiver(mBRGetUserInfoReceiver, myIntentFilter);
	}
	private void unregisterIntentGetUserInfo()
	{
		// In mode 1 no receiver is ever created, so this check avoids unregistering one that was
		// never registered.
		if (mBRGetUserInfoReceiver != null)
		{
			unregisterReceiver(mBRGetUserInfoReceiver);
		}
	}

}
