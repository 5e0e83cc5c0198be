/*
 * Routes log calls to android.util.Log through one static switch, so calling enableLog(false)
 * silences i, d, v, e and both w overloads for every caller at once.
 */
package com.jalvebex.paiku.Utils;

import android.util.Log;

public class PaikuLog 
{
	/**
	 * Defaults to true, so logging is on until enableLog(false) is called.
	 */
	private static boolean mbLog = true;
	public static void enableLog( boolean enable )
	{
		mbLog = enable;
	}
	
	public static boolean isLogEnalbed()
	{
		return mbLog;
	}
	
	/**
	 * Returns its argument unchanged; the result works as a tag string.
	 */
	public static String registerMod( String mod )
	{
		return mod;
	}
	
	public static void i( String tag, String msg )
	{
		if( true == mbLog )
		{
			Log.i( tag, msg );
		}	
	}
	
	public static void d( String tag, String msg )
	{
		if( true == mbLog )
		{
			Log.d( tag, msg );
		}
	}
	
	public static void v( String tag, String msg )
	{
		if( true == mbLog )
		{
			Log.v( tag, msg );
		}
	}
	
	public static void e( String tag, String msg )
	{
		if( true == mbLog )
		{
			Log.e( tag, msg );
		}
	}
	
	public static void w( String tag, String msg )
	{
		if( true == mbLog )
		{
			Log.w( tag, msg );
		}
	}
	
	public static void w( String tag, String msg, Throwable tr )
	{
		if( true == mbLog )
		{
			Log.w( tag, msg, tr );
		}
	}
	
}
