/*
 * Stand-in written for this project: replaces the factory of the WeChat handle (WXAPIFactory) of
 * the WeChat open SDK (com.tencent.mm.sdk.openapi), which no package registry serves, under the
 * short name the app's code calls it by (its build was ProGuarded). Only the members the app
 * calls are here.
 *
 * a(context, appId) makes the handle b: WeChat is looked up through the PackageManager; a share
 * is checked and answered, not sent (the WeChat service is not rebuilt).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class e
{
	private static final String WECHAT_PACKAGE = "com.tencent.mm";
	private static final int TIMELINE_MIN_API = 0x21020001;
	private static final int THUMB_MAX_BYTES = 32 * 1024;

	public static b a(Context context, String appId)
	{
		return new Api(context, appId);
	}

	private static class Api implements b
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
		public boolean a(String appId)
		{
			mRegistered = appId != null && appId.length() > 0 && appId.equals(mAppId) && b();
			return mRegistered;
		}

		@Override
		public void a()
		{
			mRegistered = false;
		}

		@Override
		public boolean b()
		{
			return weChat() != null;
		}

		@Override
		public int c()
		{
			PackageInfo info = weChat();
			return info == null ? 0 : info.versionCode;
		}

		@Override
		public boolean a(d request)
		{
			if (!mRegistered || !b() || request == null || request.b == null)
			{
				return false;
			}
			WXWebpageObject page = request.b.mediaObject;
			if (page == null || page.webpageUrl == null || page.webpageUrl.length() == 0)
			{
				return false;
			}
			if (request.b.thumbData != null && request.b.thumbData.length > THUMB_MAX_BYTES)
			{
				return false;
			}
			if (request.c == 1)
			{
				return c() >= TIMELINE_MIN_API;
			}
			return request.c == 0;
		}
	}
}
