/*
 * Wraps MD5Digest so that callers get a digest string, or null, instead of handling the checked
 * NoSuchAlgorithmException.
 */
package com.jalvebex.paiku.Utils;

import com.jalvebex.paiku.Upgrader.MD5Digest;

import java.security.NoSuchAlgorithmException;

public class MD5Check
{
	/**
	 * Lower-case hex MD5 of the text, used for cache file names; null when MD5 is unavailable.
	 */
	public static String encode(String str)
	{
		String res = null;
		try
		{
			res = new MD5Digest().md5crypt(str);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return res;
	}
}
