/*
 * Activity that lets the signed-in user edit their profile: it shows the cached info from
 * UserManager at once, fetches fresh info from the server, and fills the form from mMyInfo. A new
 * head icon comes from the camera or the gallery, goes through the system crop activity, and is
 * saved to a file under the user's id. On commit, submitInfo sends only the fields that differ
 * from mMyInfo. After a successful update the profile is fetched again, and isReConfig tells that
 * fetch to close the activity. Both requests share mHttpHandler, which tells their replies apart
 * by the stored request ids.
 */
package com.jalvebex.paiku.usermanger;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpParams;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuUserServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.Views.PaikuDatePickerFragment;
import com.jalvebex.paiku.Views.PaikuListDialog;
import com.jalvebex.paiku.Views.UserHeadIcon;
import com.jalvebex.paiku.content.UserInfoNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class UserEditActivity extends FragmentActivity
{
	/**
	 * Shown when the stored birthday is empty, and used as the date picker's start date when
	 * mStrBirth is null or empty.
	 */
	public static final String DEFAULT_BIRTH = "1990-01-01";
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so they must
	 * stay distinct.
	 */
	public static final int GET_CONTENT = 3001;			//通过SD卡，选取图片 
	public static final int TAKE_PICTURE = 3002;			//通过拍照，选取图片
	public static final int CROP_PICTURE = 3003;			//图片裁切
	private UserHeadIcon mIvHead = null;
	private EditText mEtName = null;
	private TextView mTvBirthday = null;
	private TextView mTvSign = null;
	private TextView mTvLocation = null;
	private EditText mEtSignature = null;
	private TextView mTvGenderM	= null;
	private TextView mTvGenderF = null;
	/**
	 * Last known profile: the baseline that submitInfo compares each field with. It is replaced on
	 * every successful user info reply.
	 */
	private UserInfoNode mMyInfo = null;
	/**
	 * Formatted birthday from formatTime or from the date picker; submitInfo turns it back into
	 * server form with unFormatTime.
	 */
	private String mStrBirth = null;
	private String mStrGender = "";
	/**
	 * Request ids are -1 until a request is issued; the handler compares them with
	 * response.requestId to know which request replied.
	 */
	private int mRequestIdUserInfo = -1;
	private int mRequestIdReConfig = -1;
	/**
	 * Set after a successful update so that the following user info reply, success or failure,
	 * finishes the activity.
	 */
	private boolean isReConfig = false;
	/**
	 * Non-null only after a crop result in this session; submitInfo uploads an icon only in that
	 * case.
	 */
	private Bitmap	mbpHeadIcon	= null;								//头像
	private Bitmap mbpHeadIconCircle = null;
	private String	mbpHeadIconUrl = "";
	private PaikuListDialog mChooseHeadIconDialog	= null;				//修改头像
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useredit);
		getActionBar().setTitle(R.string.str_user_edit);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// Cached info is shown straight away; the server reply to getUserInfo later replaces it
		// and calls updateView again.
		mMyInfo = UserManager.Instance().getMyInfo();
		initView();
		isReConfig = false;
		getUserInfo();
		updateView();
	}
	protected void onActivityResult(int requestCode,int resultCode,Intent data) 
	{ 
        super.onActivityResult(requestCode,resultCode,data);  
        switch (requestCode) 
        {  
        case GET_CONTENT:
        {  
            if (resultCode == RESULT_OK) 
            {  
                // The gallery Uri goes to the crop activity, whose result returns under
                // CROP_PICTURE.
                doCrop(data.getData());
            }  
            break;  
        }  
        case TAKE_PICTURE: 
        {  
            if (resultCode == RESULT_OK) 
            {  
                // The camera intent carries no output Uri, so the photo arrives as a bitmap in the
                // "data" extra and may be null.
                Bitmap photo = data.getParcelableExtra("data");
                if(photo!=null)
                {
                	doCrop(photo);
                }
            }  
            break;  
        }  
        case CROP_PICTURE:			//图片裁切
        {
        	if (resultCode == RESULT_OK) 
            {
        		Bundle extras = data.getExtras();  
        		if((mMyInfo!=null)&&(extras!=null))
        		{
        			// Because the crop intent sets return-data, the cropped bitmap comes back in
        			// the "data" extra rather than as a file.
        			mbpHeadIcon = extras.getParcelable("data");
                    if(mbpHeadIcon!=null)
                    {
                    	mbpHeadIconCircle = PaikuUtils.getCroppedBitmap(mbpHeadIcon);
                    }
                    // The path depends only on the user id, so a new crop overwrites the same
                    // file; any earlier file there is deleted before the bitmap is written.
                    mbpHeadIconUrl = PaikuUtils.getUserHeadUrl(mMyInfo.userId);
        	    	File file = new File(mbpHeadIconUrl);
        	    	if((file!=null)&&(file.exists())) 
        	    	{  
        	    		file.delete();  
        	    	} 
        	    	// The view shows the bitmap from getCroppedBitmap, while the bitmap as
        	    	// returned by the crop is what gets saved and later uploaded.
        	    	mIvHead.setImageBitmap(mbpHeadIconCircle);
        	    	PaikuUtils.saveBitmaptoPNGFile(mbpHeadIcon, mbpHeadIconUrl);
        		}
        	}
        	break;
        }
        }
	}    
	private void doCrop(Uri uri)
	{
        // Asks for a square crop (aspect 1:1) scaled to 128 by 128 pixels.
        Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");  
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 128); 
        intent.putExtra("outputY", 128);
        intent.putExtra("return-data", true);
        
        startActivityForResult(intent, CROP_PICTURE);
	}
    /**
     * Same crop request, but the source is a bitmap passed in the "data" extra instead of a Uri.
     */
    private void doCrop(Bitmap data)
    {
    	Intent intent = new Intent("com.android.camera.action.CROP");  
        intent.setType("image/*");  
        intent.putExtra("data", data);  
        intent.putExtra("crop", "true");  
        intent.putExtra("aspectX", 1);  
        intent.putExtra("aspectY", 1);  
        intent.putExtra("outputX", 128);  
        intent.putExtra("outputY", 128);  
        intent.putExtra("return-data", true);  
        startActivityForResult(intent, CROP_PICTURE);  
    }
	private void initView()
	{
		// The top row and the icon itself both open the same selection dialog.
		findViewById(R.id.user_edit_rl_top).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showHeadIconSelectionDlg();
			}
		});
		mIvHead = (UserHeadIcon) findViewById(R.id.user_edit_iv_headicon);
		mIvHead.setOnTouchListener(null);
		mIvHead.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showHeadIconSelectionDlg();
			}
		});
        mEtName = (EditText) findViewById(R.id.user_edit_et_nickname); 
        mTvBirthday = (TextView) findViewById(R.id.user_edit_tv_birthday);  
        mTvBirthday.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				showDatePickerDialog(mStrBirth);
			}
		});
        mTvSign =  (TextView) findViewById(R.id.user_edit_tv_sign);   
        mTvLocation =  (TextView) findViewById(R.id.user_edit_tv_location); 
        mEtSignature =  (EditText) findViewById(R.id.user_edit_et_signature); 
        mTvGenderM = (TextView) findViewById(R.id.user_edit_tv_m);  
        mTvGenderM.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				setGenderState("m");
			}
		});
        mTvGenderF = (TextView) findViewById(R.id.user_edit_tv_f);
        mTvGenderF.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				setGenderState("f");
			}
		});
	}
	private void showHeadIconSelectionDlg()
	{
		// The dialog is built once and reused, so its two items are added only on first use and
		// never duplicated.
		if(mChooseHeadIconDialog == null)
		{
			mChooseHeadIconDialog = new PaikuListDialog(this, new PaikuListDialog.OnKaListClickListener()
			{
				@Override
				public void onItemClick(PaikuListDialog.DialogItem item, AdapterView<?> parent, View view, int position, long id)
				{
					// The ids are the ones given to add() below: 40201 is the camera item, 40202
					// the gallery item.
					switch((int)id)
					{
						case 40201:				//拍摄图片
						{
							takePicture();
							break;
						}
						case 40202:			//选择图片
						{
							chooseHeadIcon();
							break;
						}
						default:
							break;
					}
				}
				@Override
				public void onCancel(DialogInterface dialog)
				{
					
				}
			});
			mChooseHeadIconDialog.setTitle(getResources().getString(R.string.str_change_head_icon));
			mChooseHeadIconDialog.add(40201, getResources().getString(R.string.str_camera));
			mChooseHeadIconDialog.add(40202, getResources().getString(R.string.str_photo));
		}
		mChooseHeadIconDialog.show();
	}
	private void takePicture()
	{
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);  
		startActivityForResult(intent, TAKE_PICTURE);
	}
	private void chooseHeadIcon()
	{
    	Intent intent = new Intent();   
        intent.setType("image/*");  
        intent.setAction(Intent.ACTION_GET_CONTENT);   
        startActivityForResult(intent, GET_CONTENT);   
	}
	private void getUserInfo()
	{
		String token = "YOUR_DEFAULT_TOKEN";
		// The token from UserManager is used when it is non-null; otherwise the fallback string is
		// sent.
		if(UserManager.Instance().getToken() != null)
		{
			token = UserManager.Instance().getToken();
		}
		mRequestIdUserInfo = -1;
		// The new id replaces the old one, so a reply to an earlier user info request no longer
		// matches mRequestIdUserInfo.
		mRequestIdUserInfo = PaikuUserServerClient.Instance().getUserInfo(token,0,mHttpHandler);
	}
	private void showDatePickerDialog(String birth)
	{
		if((birth==null)||(birth.length()==0))
			birth = DEFAULT_BIRTH;
	    PaikuDatePickerFragment datePickerFragment = new PaikuDatePickerFragment(birth);
	    datePickerFragment.setDateChangedListener(new PaikuDatePickerFragment.DateChangedListener()
	    {
			@Override
			public void onDateChanged(String newDate)
			{
				// Storing the picked date in mStrBirth is what lets submitInfo see the change; the
				// label alone is not read back.
				mStrBirth = newDate;
				mTvBirthday.setText(mStrBirth);
			}

			@Override
			public void onSignChanged(String newSign)
			{
				mTvSign.setText(newSign);
			}
		});
	    datePickerFragment.show(getSupportFragmentManager(), "datePicker"); 
	}
	private void updateView()
	{
		// With no info the form keeps its layout defaults.
		if(mMyInfo!=null)
		{
			if(mIvHead!=null)
			{
				PaikuUtils.setHeadIcon(mIvHead, R.drawable.ic_default_head_mid,mMyInfo.userHeadIconUrl,null);
			}
			if(mEtName!=null)
			{
				mEtName.setText(mMyInfo.userNickName);
			}
			setGenderState(mMyInfo.userGender);
			if((mTvBirthday!=null)&&(mTvSign!=null))
			{
				// If formatting yields nothing, the label shows DEFAULT_BIRTH and the sign is
				// cleared, but mStrBirth keeps the null or empty value.
				mStrBirth = PaikuUtils.formatTime(mMyInfo.userBirthday);
				if((mStrBirth!=null)&&(mStrBirth.length()!=0))
				{
					mTvBirthday.setText(mStrBirth);
					mTvSign.setText(PaikuUtils.getSignFromSecond(mMyInfo.userBirthday));
				}
				else
				{
					mTvBirthday.setText(DEFAULT_BIRTH);
					mTvSign.setText("");
				}
			}
			if(mTvLocation!=null)
			{
				mTvLocation.setText(mMyInfo.userCity);
			}
			if(mEtSignature!=null)
			{
				mEtSignature.setText(mMyInfo.userSignature);
			}
		}
	}
	
	private void setGenderState(String gender)
	{
		// The value is stored even when null or unknown. "m" or "f" highlights one option; any
		// other value leaves both unselected.
		mStrGender = gender;
		if(gender!=null)
		{
			if(gender.equals("m"))
			{
				mTvGenderM.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_gender_m_p, 0, 0, 0);
				mTvGenderF.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_gender_f_n, 0, 0, 0);
			}
			else if(gender.equals("f"))
			{
				mTvGenderM.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_gender_m_n, 0, 0, 0);
				mTvGenderF.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_gender_f_p, 0, 0, 0);
			}
			else
			{
				mTvGenderM.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_gender_m_n, 0, 0, 0);
				mTvGenderF.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_gender_f_n, 0, 0, 0);
			}
		}
		else
		{
			mTvGenderM.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_gender_m_n, 0, 0, 0);
			mTvGenderF.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_gender_f_n, 0, 0, 0);
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.user_edit, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only home and commit are handled here; other items go to the superclass, whose result is
		// returned.
		boolean ret = true;
		switch (item.getItemId())
		{
			case android.R.id.home:				//back
			{
				finish();
				break;
			}
			case R.id.action_commit:			//提交
			{
				submitInfo();
				break;
			}
			default:
			{
				ret = super.onOptionsItemSelected(item);
				break;	
			}
		}
		return ret;
	}
	private void submitInfo()
	{
		// The nickname is trimmed and must then be 1 to 30 characters; for example "  Bob  "
		// becomes "Bob" (3) and passes, and all spaces gives 0 and is rejected.
		String strNickName = mEtName.getText().toString();
		if(strNickName != null)
		{
			strNickName = strNickName.trim();
		}
		if((strNickName==null)||(strNickName.length()==0)||(strNickName.length()>30))
		{
			PaikuUtils.Toast(UserEditActivity.this, R.string.toast_nickname_format_error, Toast.LENGTH_SHORT);
			return ;
		}
		String strSignature = mEtSignature.getText().toString();
		if(strSignature != null)
		{
			strSignature = strSignature.trim();
		}
		// The trimmed signature may be empty but not longer than 70 characters.
		if(strSignature.length()>70)
		{
			PaikuUtils.Toast(UserEditActivity.this, R.string.toast_signature_format_error, Toast.LENGTH_SHORT);
			return ;
		}
		// Without the user info there is nothing to compare the fields with.
		if(mMyInfo == null)
		{
			PaikuUtils.Toast(UserEditActivity.this, R.string.toast_get_user_info_fail, Toast.LENGTH_SHORT);
			return ;
		}
		// Collects only changed fields. If none are added, the activity finishes without sending a
		// request.
		HttpParams httpParams = new HttpParams();
		//先判断用户昵称是否有改变
		if((strNickName!=null)&&(strNickName.length()>0)&&(!strNickName.equals(mMyInfo.userNickName)))
		{
			httpParams.put("nickname", strNickName);
		}
		//先判断用户简介是否有改变
		if(strSignature == null && strSignature.length()==0)
		{
			strSignature = "";
		}
		if((strSignature!=null)&&(!strSignature.equals(mMyInfo.userSignature)))
		{
			httpParams.put("user_signature", strSignature);
		}
		//先判断用户性别是否有改变
		if((mStrGender!=null)&&(mStrGender.length()>0)&&(!mStrGender.equals(mMyInfo.userGender)))
		{
			httpParams.put("user_gender", mStrGender);
		}
		//先判断用户生日是否有改变
		String strBirthday = PaikuUtils.unFormatTime(mStrBirth);
		if((strBirthday!=null)&&(strBirthday.length()>0)&&(!strBirthday.equals(mMyInfo.userBirthday)))
		{
			httpParams.put("user_birthday", strBirthday);
		}
		//先判断图片是否有改变
		if((mbpHeadIcon!=null)&&(mbpHeadIconUrl!=null)&&(mbpHeadIconUrl.length()>0))
		{
			try
			{
				String fileName = PaikuUtils.getFileName(mbpHeadIconUrl);
				// The upload name always ends in jpg: "12.png" becomes "12.jpg", "12.jpeg" stays,
				// and a name with no dot or only a leading dot is kept as is.
				int index = fileName.lastIndexOf('.');
				if(index>0)
				{
					String fileExt = fileName.substring(index+1);
					if(!fileExt.equals("jpg")&&!fileExt.equals("jpeg"))
					{
						fileName = fileName.substring(0,index+1)+"jpg";
					}
				}
				if((fileName!=null)&&(fileName.length()>0))
				{
					httpParams.put("file_name", fileName);
					
					// The stream reads the file saved in onActivityResult. If it cannot be opened,
					// the stack trace is printed and the other fields are still submitted, with
					// file_name already added.
					httpParams.put("input_file", new FileInputStream(mbpHeadIconUrl),fileName);
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		if(httpParams.getParamString().length()>0)				//判断属性是否发生变化，如果发生变化，则提交
		{
			mRequestIdReConfig = -1;
			// The reply arrives in mHttpHandler, where a success triggers a fresh user info
			// request.
			mRequestIdReConfig = PaikuUserServerClient.Instance().reConfig(httpParams,mHttpHandler);
		}
		else
		{
			finish();
		}
	}

	/**
	 * One handler serves both requests. Errors and non-zero server codes go to requestFailed, and
	 * successes branch on the request id.
	 */
	private HttpHandler mHttpHandler = new HttpHandler()
	{
		@Override
		public void onStart(HttpResponse response)
		{
		}
		@Override
		public void onError(HttpResponse response)
		{
			requestFailed(response.requestId,-1,null);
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
		public void onSuccess(HttpResponse response)
		{
			int responseCode = -1;
			HashMap<String, Object> hashMap = null;
			try
			{
				// The reply is XML parsed into nested maps. A null map returns at once with no
				// message; a parse exception leaves the map null and is reported below.
				hashMap = XMLReader.parseToHashMap(response.getResponseString());
				if(hashMap == null)
				{
					return ;
				}
				responseCode = PaikuServerApi.getResponseCode(hashMap);
				// A non-zero code counts as a failure, and the server's response.msg is shown with
				// it.
				if(responseCode != 0)
				{
					String strMsg = (String) XMLReader.retrieveXMLMapForPath(hashMap, "response.msg");
					requestFailed(response.requestId,responseCode,strMsg);
					return ;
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
			// An unreadable reply is reported as a failed request.
			if(hashMap == null)
			{
				requestFailed(response.requestId,-1,null);
				return ;
			}
			if(response.requestId == mRequestIdUserInfo)
			{
				// The profile sits under response.UserInfo. It is rebuilt, stored in UserManager
				// and redrawn only when that entry is a map.
				HashMap<String, Object> responseValueMap = (HashMap<String, Object>) hashMap.get("response");
				Object userObj = responseValueMap.get("UserInfo");
				if(userObj instanceof HashMap<?,?>)
				{
					mMyInfo = new UserInfoNode((HashMap<String, Object>) userObj);
					UserManager.Instance().setMyInfo(mMyInfo);
					updateView();
				}
				//发送广播刷新界面
				Intent intent = new Intent("com.jalvebex.paiku.updateuserinfo");
            	sendBroadcast(intent);
            	// Only a refresh that follows an update closes the activity; the first load from
            	// onCreate leaves it open.
            	if(isReConfig)
            	{
            		isReConfig = false;
            		finish();
            	}
			}
			else if(response.requestId == mRequestIdReConfig)
			{
				// After an update the profile is fetched again, so that UserManager and the
				// broadcast carry the server's values; the flag makes that fetch close the
				// activity.
				isReConfig = true;
				getUserInfo();
			}
		}
		private void requestFailed(int requestId,int responseCode,String strMsg)
		{
			// A negative code comes from onError or an unreadable reply, which pass -1, so it is
			// reported as a network error. Server codes other than 0 go to the per-request messages
			// below.
			if(responseCode<0)
			{
				PaikuUtils.Toast(UserEditActivity.this, R.string.toast_network_error, Toast.LENGTH_SHORT);
			}
			else
			{
				// A failed refresh after a successful update still closes the activity, but it
				// broadcasts a different action than the success path.
				if(requestId == mRequestIdUserInfo)
				{
					PaikuUtils.Toast(UserEditActivity.this, getString(R.string.toast_get_user_info_fail)+"\n"+strMsg, Toast.LENGTH_SHORT);
					if(isReConfig)
					{
						isReConfig = false;
						Intent intent = new Intent("com.jalvebex.paiku.getuserinfo");
		            	sendBroadcast(intent);
		            	finish();
					}
				}
				else if(requestId == mRequestIdReConfig)
				{
					// A failed update keeps the activity open with its edits, so the user can
					// commit again.
					PaikuUtils.Toast(UserEditActivity.this, getString(R.string.toast_re_config_user_info_fail)+"\n"+strMsg, Toast.LENGTH_SHORT);
				}
			}
		}
	};
}
