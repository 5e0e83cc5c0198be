package com.jalvebex.paiku.Utils;

import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.Upgrader.UpdateUtil;

/**
 * Phone and package facts sent with every request.
 */
public class PhInfo
{
	private static PhInfo mInstance = null;

	public static PhInfo getInstance()
	{
		if(mInstance == null)
		{
			mInstance = new PhInfo();
		}
		return mInstance;
	}

	/**
	 * The channel id from the asset "code.kas", "100" when it cannot be read.
	 */
	public String getApkSource()
	{
		return UpdateUtil.getApkSource(PaikuApplication.getContext());
	}
}
