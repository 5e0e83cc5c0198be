/*
 * Sends account and profile requests to the user server through one shared, lazily created client.
 * Each public method fills an HttpParams with a "method" name and its own fields, then hands it to
 * the three-argument requestHttp. That method adds the app key, device identifiers, os and apk
 * source, signs everything present, and sends a GET or POST to PaikuServerApi.USER_SERVER,
 * returning the HttpClient task id. Methods that need a session put the UserManager token when it
 * is non-null, otherwise a default string. sendMoreInfo is the exception: it builds and signs its
 * own request and posts it directly.
 */
package com.jalvebex.paiku.Utils;

import com.cr_wd.android.network.HttpClient;
import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpParams;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.usermanger.UserManager;
import com.jalvebex.paiku.usermanger.UserManagerProvider;

public class PaikuUserServerClient {
	private HttpClient mHttpClient=null;//used to request http data;
	private static PaikuUserServerClient mInstance=null;
	private static String tag ="PaikuUserServerClient";
	/**
	 * The first call creates the instance and gives it its HttpClient; every later call returns
	 * that same object, so all requests share one client.
	 */
	public static PaikuUserServerClient Instance()
	{
		if(mInstance==null) 
		{
			mInstance = new PaikuUserServerClient();
			mInstance.mHttpClient = new HttpClient();
		}
		return mInstance;
	}
	
	/**帐号登陆
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int login( final HttpHandler handler)
	{
		// No "method" field is put here, so the request carries only the common fields that
		// requestHttp adds.
		HttpParams params = new HttpParams();
		return requestHttp(params, handler);
	}
	
	/**重新上传帐号信息,完善用户信息
	 * @param params 参数包括如下:
	 * 可选 ：nickName 昵称
	 * title 头衔
	 * signature 签名
	 * gender 性别
	 * city 城市
	 * location 城市对应的位置id
	 * icon 上传头像  以http post的方式提交icon的二进制数据
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int reConfig(HttpParams params,final HttpHandler handler)
	{
		// A null argument is replaced with empty params so that the method name and token can
		// still be added.
		if (params == null) {
			params = new HttpParams();
		}
		params.put("method", "auth.reconfig");
		String token = "YOUR_DEFAULT_TOKEN";
		if (UserManager.Instance().getToken()!= null) {
			token = UserManager.Instance().getToken();
		}
		// The token is put before requestHttp runs, so it is part of the params that are signed.
		params.put("token", token);
		
		// Sent as POST because the caller's params may carry binary image data, such as the icon.
		return requestHttp(params, handler, HttpClient.Method.POST);
	}
	
	/**上传用户个性背景图片
	 * @param params 参数包括如下:
	 * 可选 ：
	 * background 背景图片  以http post的方式提交background的二进制数据
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int uploadBackground(HttpParams params,final HttpHandler handler)
	{
		if (params == null) {
			params = new HttpParams();
		}
		params.put("method", "auth.uploadbackground");
		String token = "YOUR_DEFAULT_TOKEN";
		if (UserManager.Instance().getToken()!= null) {
			token = UserManager.Instance().getToken();
		}
		params.put("token", token);
		
		return requestHttp(params, handler, HttpClient.Method.POST);
	}
	
	/**根据用户id获取详细信息
	 * token 非空时提交，user_id 非0时提交
	 * flag 固定为 1
	 * @param token
	 * @param user_id
	 * @param handler
	 * @return
	 */
	public int getUserInfo(String token, int user_id,final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "auth.getuserinfo");
		// The token is sent only when it is non-null, so an empty string is still sent; user_id is
		// sent only when it is non-zero, so negative ids are also sent.
		if (token != null) {
			params.put("token",token);
		}
		if (user_id != 0) {
			params.put("user_id", user_id);
		}
		params.put("flag", 1);
		
		return requestHttp(params,handler);
	}
	
	/**使用第三方帐号登陆
	 * 
	 * @param weibo_source 帐号来源
	 * @param access_token 授权token
	 * @param sns_user_id 为各平台登陆后，返回的id
	 * @param handler 回调handler
	 * @return 任务id
	 */
	public int loginBySns(int weibo_source,String access_token,String sns_user_id,final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "auth.login");
		params.put("weibo_source", weibo_source);
		params.put("access_token", access_token);
		params.put("sns_user_id", sns_user_id);
		// weiboAuthType=2 is added only for the Weibo source; other sources send just the three
		// account fields.
		if (weibo_source == UserManagerProvider.SnsSourceWeibo) 
		{
			params.put("weiboAuthType", 2);
		}
			
		return requestHttp(params,handler);
	}
	
	/** 创建绑定 
	 * @param weibo_source 帐号来源
	 * @param access_token 授权token
	 * @param sns_user_id 为各平台登陆后，返回的id
	 * @param handler
	 * @return
	 */
	public int bondBySns(int weibo_source,String access_token,String sns_user_id,final HttpHandler handler)
	{
		HttpParams params = new HttpParams();
		params.put("method", "auth.bondweiboaccount");
		params.put("weibo_source", weibo_source);
		params.put("access_token", access_token);
		params.put("sns_user_id", sns_user_id);
		// Unlike loginBySns, binding also sends the current session token, so the third-party
		// account is tied to the user who is logged in.
		String token = "YOUR_DEFAULT_TOKEN";
		if (UserManager.Instance().getToken()!= null) {
			token = UserManager.Instance().getToken();
		}
		params.put("token", token);
		if (weibo_source == UserManagerProvider.SnsSourceWeibo) 
		{
			params.put("weiboAuthType", 2);
		}
			
		return requestHttp(params,handler);
	}
	
	public void sendAuthStat() {
		HttpParams params = new HttpParams();
		params.put("method", "auth.stat");
		// A stored login type of 0 sends nothing. Type 1 reads the Sina credentials and type 2
		// reads the QQ credentials. Any other value still sends a request that carries only the
		// method name.
		int type = PaikuPreference.readLoginType();
		if (type == 0) {
			return;
		} else if (type == 1) {// sina
			params.put("weibo_source", UserManagerProvider.SnsSourceWeibo);
			params.put("access_token", PaikuPreference.readSinaToken());
			params.put("sns_user_id", PaikuPreference.readSinaUserId());
		} else if (type == 2) {
			params.put("weibo_source", UserManagerProvider.SnsSourceTencent);
			params.put("access_token", PaikuPreference.readQQToken());
			params.put("sns_user_id", PaikuPreference.readQQUserId());
		}

		// The task id is discarded, and the callbacks only log the response text on error or
		// success, so callers get no result.
		requestHttp(params, new HttpHandler() {

			@Override
			public void onCancel(HttpResponse response) {
			}

			@Override
			public void onError(HttpResponse response) {
				String responseString = response.getResponseString();
				PaikuLog.i("auth.stat", responseString);
			}

			@Override
			public void onRetry(HttpResponse response) {
			}

			@Override
			public void onSuccess(HttpResponse response) {
				String responseString = response.getResponseString();
				PaikuLog.i("auth.stat", responseString);
			}

			@Override
			public void onStart(HttpResponse response) {
			}
			
		});
	}
	// 发送机器信息到自己的服务器
		public void sendMoreInfo() {
			HttpParams params = new HttpParams();
			params.put("method", "auth.getmoreinfo");
			// Built by hand instead of through requestHttp, so no imei or mac is sent.
			params.put("appkey", "YOUR_APP_KEY");
			String token = "YOUR_DEFAULT_TOKEN";
			if (UserManager.Instance().getToken()!= null) {
				token = UserManager.Instance().getToken();
			}
			params.put("token", token);
			params.put("os", Integer.toString(1));
			params.put("apksource", PhInfo.getInstance().getApkSource());

			String sig = PaikuServerApi.getAppsig(params);
			params.put("appsig", sig);

			PaikuLog.d(tag, PaikuServerApi.USER_SERVER);
			
			String xmlInfo = PaikuServerApi.deviceInfoToXMLString();
			PaikuLog.i(tag, xmlInfo);
			// mobile_device is put after appsig has been computed, so the device XML is not part
			// of the signed values.
			params.put("mobile_device", xmlInfo);
			
			mHttpClient.post(PaikuServerApi.USER_SERVER, params, new HttpHandler() {

				@Override
				public void onCancel(HttpResponse response) {
				}

				@Override
				public void onError(HttpResponse response) {
					String responseString = response.getResponseString();
					PaikuLog.i("auth.getmoreinfo", "onError " + responseString);
				}

				@Override
				public void onRetry(HttpResponse response) {
				}

				@Override
				public void onSuccess(HttpResponse response) {
					String responseString = response.getResponseString();
					PaikuLog.i("auth.getmoreinfo", "onSuccess " + responseString);
				}

				@Override
				public void onStart(HttpResponse response) {
				}
				
			});
		}
		
	private int requestHttp(HttpParams params,final HttpHandler handler,HttpClient.Method method )
	{
		if (params == null) {
			params = new HttpParams();
		}
		params.put("appkey", "YOUR_APP_KEY");
		params.put("imei", PaikuUtils.getIMEI(PaikuApplication.getContext()));
		params.put("mac", PaikuUtils.getLocalMacAddress(PaikuApplication.getContext()));
		params.put("os", Integer.toString(1));
		params.put("apksource", PhInfo.getInstance().getApkSource());
		// The signature is computed after every common field is in place; anything put into params
		// after this line is not signed.
		String sig = PaikuServerApi.getAppsig(params);
		params.put("appsig", sig);

		PaikuLog.d(tag, PaikuServerApi.USER_SERVER);
		
		// Only Method.GET uses get; any other value, including null, is sent with post.
		if (method == HttpClient.Method.GET) {
			return mHttpClient.get(PaikuServerApi.USER_SERVER, params, handler);
		} else {
			return mHttpClient.post(PaikuServerApi.USER_SERVER, params, handler);
		}
	}
	
	private int requestHttp(HttpParams params, final HttpHandler handler) 
	{
		// Defaults to GET for every caller that does not upload data.
		return requestHttp(params, handler, HttpClient.Method.GET);
	}
}
