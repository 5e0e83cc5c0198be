/*
 * Stand-in written for this project: replaces WXAPIFactory, the factory of the WeChat handle, of
 * the WeChat open SDK (com.tencent.mm.sdk.openapi), which no package registry serves. Only the
 * members the app calls are here.
 *
 * createWXAPI(context, appId) makes the IWXAPI handle: WeChat is looked up through the
 * PackageManager; a share is checked and answered, not sent (the WeChat service is not rebuilt).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class WXAPIFactory
{
	private static final String WECHAT_PACKAGE = "com.tencent.mm";
	private static final int TIMELINE_MIN_API = 0x21020001;
	private static final int THUMB_MAX_BYTES = 32 * 1024;

	public static IWXAPI createWXAPI(Context context, String appId)
	{
		return new Api(context, appId);
	}

	private static class Api implements IWXAPI
	{
		private final Context mContext;
		private final String mAppId;
		private boolean mRegistered = false;

		Api(Context context, String appId)
		{
			mContext = context;
			mAppId = appId;
		}

		private PackageInfo weChat()
		{
			try
			{
				return mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
			}
			catch (PackageManager.NameNotFoundException ex)
			{
				return null;
			}
		}

		@Override
		public boolean registerApp(String appId)
		{
			mRegistered = appId != null && appId.length() > 0 && appId.equals(mAppId) && isWXAppInstalled();
			return mRegistered;
		}

		@Override
		public void unregisterApp()
		{
			mRegistered = false;
		}

		@Override
		public boolean isWXAppInstalled()
		{
			return weChat() != null;
		}

		@Override
		public int getWXAppSupportAPI()
		{
			PackageInfo info = weChat();
			return info == null ? 0 : info.versionCode;
		}

		@Override
		public boolean sendReq(SendMessageToWX.Req request)
		{
			if (!mRegistered || !isWXAppInstalled() || request == null || request.message == null)
			{
				return false;
			}
			WXWebpageObject page = request.message.mediaObject;
			if (page == null || page.webpageUrl == null || page.webpageUrl.length() == 0)
			{
				return false;
			}
			if (request.message.thumbData != null && request.message.thumbData.length > THUMB_MAX_BYTES)
			{
				return false;
			}
			if (request.scene == SendMessageToWX.Req.WXSceneTimeline)
			{
				return getWXAppSupportAPI() >= TIMELINE_MIN_API;
			}
			return request.scene == SendMessageToWX.Req.WXSceneSession;
		}
	}
}
