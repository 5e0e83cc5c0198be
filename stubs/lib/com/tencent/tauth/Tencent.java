/*
 * Stand-in written for this project: replaces Tencent, the QQ Connect entry point, of the QQ
 * Connect SDK (com.tencent.tauth), which no package registry serves. Only the members the app
 * calls are here.
 *
 * The QQ app and its share service are not part of this build, so nothing is sent anywhere: the
 * QZone share looks QQ up on the device, checks the share and answers the listener at once.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent
{
	private static final String QQ_PACKAGE = "com.tencent.mobileqq";
	/** The share is not what QZone takes. */
	private static final int ERROR_PARAM = -5;
	/** QQ is not installed. */
	private static final int ERROR_NO_QQ = -6;

	private final String mAppId;

	private Tencent(String appId)
	{
		mAppId = appId;
	}

	/** The entry point for the app id. */
	public static Tencent createInstance(String appId, Context context)
	{
		// The context is ignored in this stub, while the SDK uses it for its own setup.
		return new Tencent(appId);
	}

	/**
	 * Shares a link to QZone (params: req_type 1, title, summary, targetUrl, imageUrl list).
	 * listener gets onError with code -6 when QQ is not installed, -5 for a missing app id, title
	 * or target URL, else onComplete with {"ret":0,"targetUrl":...,"images":n}.
	 */
	public void shareToQzone(Activity activity, Bundle params, IUiListener listener)
	{
		try
		{
			activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			listener.onError(new UiError(ERROR_NO_QQ, "QQ is not installed", null));
			return;
		}
		String title = params.getString("title");
		String targetUrl = params.getString("targetUrl");
		if (mAppId == null || mAppId.length() == 0 || params.getInt("req_type") != 1 || title == null
				|| title.length() == 0 || targetUrl == null || targetUrl.length() == 0)
		{
			listener.onError(new UiError(ERROR_PARAM, "missing app id, title or targetUrl", null));
			return;
		}
		ArrayList<String> images = params.getStringArrayList("imageUrl");
		JSONObject result = new JSONObject();
		try
		{
			result.put("ret", 0);
			result.put("targetUrl", targetUrl);
			result.put("images", images == null ? 0 : images.size());
		}
		catch (JSONException ex)
		{
			listener.onError(new UiError(ERROR_PARAM, ex.getMessage(), null));
			return;
		}
		listener.onComplete(result);
	}
}
