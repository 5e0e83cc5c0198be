/*
 * Keeps the signed-in user's profile, token and login mode in one process-wide instance, created
 * on first call to Instance. Every setter writes through to PaikuPreference, and
 * loadFromPreferences reads all three back, so it must run before the getters return stored values
 * after a restart.
 */
package com.jalvebex.paiku.usermanger;

import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.content.SnsInfoNode;
import com.jalvebex.paiku.content.UserInfoNode;

import java.util.ArrayList;

public class UserManager {

	public static final int LOGIN_FAILED  = 0;
	public static final int LOGIN_VISITOR = 1;
	public static final int LOGIN_USER    = 2;

	private static UserManager mInstance = null;
	
	private UserInfoNode mMyInfo = null;
	private String mToken;
	private int mLoginModel = LOGIN_FAILED;

	public static UserManager Instance() {
		if (mInstance == null) {
			mInstance = new UserManager();
		}
		return mInstance;
	}

	private UserManager() {

	}

	public void setMyInfo(UserInfoNode userInfoNode) {
		// A null profile is ignored, so the cached and saved profile stay as they were.
		if (userInfoNode != null) {
			mMyInfo = userInfoNode;
			PaikuPreference.saveUserInfo(mMyInfo);
		}
	}
	
	public UserInfoNode getMyInfo() {
		return mMyInfo;
	}

	public long getMyUserId() {
		// Returns 0 when no profile has been set or loaded.
		return mMyInfo != null ? mMyInfo.userId : 0;
	}

	public void setToken(String token) {
		mToken = token;
		PaikuPreference.writePaikuToken(token);
	}

	public String getToken( ) {
		return mToken;
	}


	public void setLoginModel( int loginModel) {
		this.mLoginModel = loginModel;
		PaikuPreference.writeLoginModel(loginModel);
	}

	public int getLoginModel() {
		return mLoginModel;
	}

	public void setSnsInfo( ArrayList<SnsInfoNode> array ) {
		// A null or empty list is ignored, leaving any previously saved list untouched.
		if (array == null || array.size() == 0){
			return;
		}else{
			PaikuPreference.saveSnsInfo(array);
		}
	}

	public void loadFromPreferences() {
		mToken = PaikuPreference.readPaikuToken();
		mLoginModel = PaikuPreference.readLoginModel();
		mMyInfo = PaikuPreference.readUserInfo();
	}
}
