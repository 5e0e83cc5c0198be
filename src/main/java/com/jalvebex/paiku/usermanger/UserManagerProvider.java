/*
 * Sends SNS login and bind requests through PaikuUserServerClient and handles both replies in one
 * shared handler. The handler tells them apart by comparing the reply's id with the last id stored
 * for each kind. A successful login stores token, profile, login mode and SNS list in UserManager
 * and broadcasts loginsuccess; a failed login broadcasts loginfail. A successful bind updates only
 * token and profile, with no broadcast.
 */
package com.jalvebex.paiku.usermanger;

import android.content.Context;
import android.content.Intent;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuUserServerClient;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.content.SnsInfoNode;
import com.jalvebex.paiku.content.UserInfoNode;
import com.jalvebex.paiku.db.PaikuDBManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class UserManagerProvider {

	/**
	 * Source codes passed straight through to the server client as SnsSource.
	 */
	public final static int SnsInvalid  = 0;
	public final static int SnsSourceWeibo = 1;
	public final static int SnsSourceTencent = 2;

	/**
	 * Ids of the latest login and bind requests; a newer call overwrites them, so replies to
	 * earlier calls match neither branch.
	 */
	private int requestIdLogin;
	private int requestIdBond;

	private Context mContext = null;

	public UserManagerProvider(Context context) {
		mContext = context;
	}

	public void loginBySns(int SnsSource, String accessToken , String snsUserID) {
		requestIdLogin = PaikuUserServerClient.Instance().loginBySns(SnsSource, accessToken, snsUserID, mHttpHandler);
	}

	public void bondBySns(int SnsSource, String accessToken , String snsUserID) {
		requestIdBond = PaikuUserServerClient.Instance().bondBySns(SnsSource, accessToken, snsUserID, mHttpHandler);
	}

	private HttpHandler mHttpHandler = new HttpHandler(){
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(HttpResponse response){
			if (requestIdLogin == response.requestId){
				int rc = -1;
				String token = null;
				UserInfoNode myInfo = null;
				HashMap<String, Object> responseMap;
				try {
					responseMap = XMLReader.parseToHashMap(response.getResponseString());
		            rc = PaikuServerApi.getResponseCode(responseMap);
		            // A nonzero server code ends the login here, and onError broadcasts loginfail.
		            if( rc != 0){  
		            	onError(response);
		            	return;
		            }
		            HashMap<String, Object> responseValueMap = (HashMap<String, Object>) responseMap.get("response");
		            // The token is optional in the reply; only a non-empty one is stored later, so
		            // an existing token is kept otherwise.
		            if (responseValueMap.get("token") != null)
		            	token = responseValueMap.get("token").toString();
		            Object userInfoValue = responseValueMap.get("UserInfo");
		            if (userInfoValue instanceof HashMap<?, ?>){
						myInfo = new UserInfoNode((HashMap<String, Object>) userInfoValue);
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	            // Reached with rc still -1 when parsing threw, which also turns into a loginfail
	            // broadcast.
	            if( rc != 0){  
	            	onError(response);
	            }else{
		            if (token != null && token.length() > 0){
		            	UserManager.Instance().setToken(token);
		            }
		            if (myInfo != null){
		    			// Local tables are cleared only when a different user replaces a known
		    			// one; a first login with no cached profile clears nothing.
		    			if (UserManager.Instance().getMyInfo() != null
		    					&& UserManager.Instance().getMyInfo().userId != myInfo.userId){
		    				PaikuDBManager.getInstance().deleteTable();
		    			}
		    			UserManager.Instance().setMyInfo(myInfo);
		    			// The login mode becomes LOGIN_USER only when the reply carried a profile.
		    			UserManager.Instance().setLoginModel(UserManager.LOGIN_USER);
		    			ArrayList<SnsInfoNode> array = myInfo.snsInfoArray;
		    			if (array != null && array.size()>=0)
		    				UserManager.Instance().setSnsInfo(array);
		    		}
		            // Sent whenever the code is 0, even if the reply held no profile.
		            Intent intent = new Intent("com.jalvebex.paiku.loginsuccess");
		            mContext.sendBroadcast(intent);
	            }
			}else if (response.requestId == requestIdBond){
				int rc = -1;
				String token = null;
				UserInfoNode myInfo = null;
				HashMap<String, Object> responseMap;
				try {
					responseMap = XMLReader.parseToHashMap(response.getResponseString());
		            rc = PaikuServerApi.getResponseCode(responseMap);
		            if( rc != 0){  
		            	onError(response);
		            	return;
		            }
		            HashMap<String, Object> responseValueMap = (HashMap<String, Object>) responseMap.get("response");
		            if (responseValueMap.get("token") != null)
		            	token = responseValueMap.get("token").toString();
		            Object userInfoValue = responseValueMap.get("UserInfo");
		            if (userInfoValue instanceof HashMap<?, ?>){
						myInfo = new UserInfoNode((HashMap<String, Object>) userInfoValue);
					}
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	            // onError reacts only to the login id, so a failed bind produces no broadcast.
	            if( rc != 0){  
	            	onError(response);
	            }else{
		            if (token != null && token.length() > 0){
		            	UserManager.Instance().setToken(token);
		            }
		            // Unlike login, a bind leaves the login mode, SNS list and local tables
		            // unchanged.
		            if (myInfo != null){
		    			UserManager.Instance().setMyInfo(myInfo);
		    		}
	            }
			}
			
		}
		public void onError(HttpResponse response){
			if (requestIdLogin == response.requestId){
				Intent intent = new Intent("com.jalvebex.paiku.loginfail");
				mContext.sendBroadcast(intent);
			}else if (response.requestId == requestIdBond){
				
			}
		}
		public void onCancel(HttpResponse response){
		}
		public void onRetry(HttpResponse response){
		}
		public void onStart(HttpResponse response){
		}
	};

}
