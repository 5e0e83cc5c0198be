package com.jalvebex.paiku.Upgrader;

import android.util.Log;

/**
 * Log类
 */
public class ULog {
	public static boolean bLog = false;
	public static void d(String tag, String msg)
	{
		if(bLog)
		{
			Log.d(tag, msg);
		}
	}
	public static void i(String tag, String msg)
	{
		if(bLog)
		{
			Log.i(tag, msg);
		}
	}	
	public static void e(String tag, String msg)
	{
		if(bLog)
		{
			Log.e(tag, msg);
		}
	}
}
