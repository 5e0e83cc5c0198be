/*
 * Gathers values for update requests: the platform SDK string, the locale's country code, an
 * install-source code read from a bundled asset, and an MD5-based signature over query parameters;
 * it also sends a plain HTTP GET with 10-second timeouts. The methods are static and share no
 * state.
 */
package com.jalvebex.paiku.Upgrader;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class UpdateUtil
{
	public static String getSdkVersion(Context context)
	{
		String retSdk = "0";
		retSdk = Build.VERSION.SDK;
		return retSdk;
	}
	/**
	 * Returns the country part of the current configuration locale, such as "US" for en_US, and
	 * "CN" only when no context is given.
	 */
	public static String getLangCode(Context context)
	{
		String strRet = "CN";
		if (context != null)
		{
			Configuration config = context.getResources().getConfiguration();
			Locale locale = config.locale;
			strRet = locale.getCountry();
		}
		
		return strRet;
	}
	/**
	 * Returns the bytes of the asset code.kas as a string in the default charset, or "100" when
	 * there is no context, no asset manager, or opening or reading throws.
	 */
	public static String getApkSource(Context context)
	{
		//默认为100
		String strRet = "100";
		String strIniFile = "code.kas";
		byte[] buffer = null;
		if (context != null)
		{
			AssetManager mag = context.getAssets();
			if(mag != null)
			{
				InputStream in = null;
				try
				{
					in = mag.open(strIniFile);
					if (in != null)
					{
						// available() is taken as the asset's full length, so the asset is read
						// into one buffer with a single call.
						int lenght = in.available();
						buffer = new byte[lenght];
						in.read(buffer);
						in.close();
					}
				}
				catch(Exception exp)
				{
					if (in != null)
					{
						try
						{
							in.close();
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		if (buffer != null)
		{
			strRet = new String(buffer);
		}
		return strRet;
	}
	/**
	 * Pairs are split on & and =, keys are sorted case-insensitively, and the fixed value
	 * 1275753600000 and & are prefixed before MD5Digest.md5crypt is applied. For example,
	 * "b=2&A=1" becomes "1275753600000&A=1&b=2". A key without = contributes "key=null", a
	 * repeated key keeps its last value, and null input returns null.
	 */
	public static String getappsig(String param){
		if (param == null) return null;	
		String appsig = null;
		try {
			MD5Digest md5 = new MD5Digest();
			String[] kvs = param.split("&");
			HashMap<String,String> map = new HashMap<String,String>();
			for (String kv : kvs) {
				String[] paraInfo = kv.split("=");
				if (paraInfo.length > 0) {
					if (paraInfo.length > 1)
						map.put(paraInfo[0], paraInfo[1]);
					else
						map.put(paraInfo[0], null);
				}
			}
			StringBuffer converter  = new StringBuffer();
			//对key进行排序--升序
			List<String> keyList=new ArrayList<String>(map.keySet());
			Collections.sort(keyList,String.CASE_INSENSITIVE_ORDER);
			for (Iterator<String> i = keyList.iterator(); i.hasNext();) {
				String key = i.next();
				converter.append("&");
				converter.append(key);
				converter.append("=");
				converter.append(map.get(key));
			}
			String str = converter.toString();
			// 添加时间标记参数    
			long current = 1275753600000L;
			String ms = String.valueOf(current);
			converter.setLength(0);
			converter.append(ms);
			converter.append("&");
			// substring(1) drops the & written before the first sorted key.
			converter.append(str.substring(1));
			str = converter.toString();
			appsig = md5.md5crypt(str);
			if (map != null)
				map.clear();
			if (keyList != null)
				keyList.clear();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return appsig;
	}	
	/**
	 * Returns the response, or null after logging if building or executing the GET throws; connect
	 * and socket timeouts are both 10000 ms.
	 */
	public static HttpResponse Request(String url)
	{
		HttpResponse info = null;
		DefaultHttpClient client = new DefaultHttpClient();
		client.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 10000);
		client.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 10000);	
    	try
    	{	
    		HttpGet request = new HttpGet(url);
        	info = client.execute(request);
    	}	
        catch(Exception e) 
        {
        	ULog.e("HttpManage", "Update HttpManager Request Exception");
        }
    	return info;
	}
}
