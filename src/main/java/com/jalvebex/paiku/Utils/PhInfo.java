/*
 * Creates one shared PhInfo on first use and keeps the channel id read through UpdateUtil, so
 * later calls reuse the first value read.
 */
package com.jalvebex.paiku.Utils;

import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.Upgrader.UpdateUtil;

/**
 * Phone and package facts sent with every request.
 */
public class PhInfo
{
	private static PhInfo mInstance = null;
	private String mApkSource = null;

	public static PhInfo getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new PhInfo();
		}
		return mInstance;
	}

	/**
	 * The channel id from the asset "code.kas", "100" when it cannot be read. The asset is read
	 * once: it can't change while the app runs.
	 */
	public String getApkSource()
	{
		if(mApkSource == null)
		{
			mApkSource = UpdateUtil.getApkSource(PaikuApplication.getContext());
		}
		return mApkSource;
	}
}
