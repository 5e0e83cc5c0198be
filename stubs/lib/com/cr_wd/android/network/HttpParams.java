/*
 * Stand-in written for this project: replaces HttpParams of the com.cr_wd.android.network HTTP
 * library, which no package registry serves. Only the members the app calls are here.
 *
 * An ordered set of request parameters. Text values keep their insertion order; putting a key
 * again replaces its value in place. A stream value (put(key, stream, fileName)) makes a POST go
 * out as multipart/form-data. A null key or value is ignored.
 */
package com.cr_wd.android.network;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HttpParams
{
	/** A stream part of a multipart request. */
	static class FileParam
	{
		final InputStream stream;
		final String fileName;

		FileParam(InputStream stream, String fileName)
		{
			this.stream = stream;
			this.fileName = fileName;
		}
	}

	private final LinkedHashMap<String, String> mTextParams = new LinkedHashMap<String, String>();
	private final LinkedHashMap<String, FileParam> mFileParams = new LinkedHashMap<String, FileParam>();

	public HttpParams()
	{
	}

	public synchronized void put(String key, String value)
	{
		if (key == null || value == null)
		{
			return;
		}
		mFileParams.remove(key);
		mTextParams.put(key, value);
	}

	public void put(String key, int value)
	{
		put(key, Integer.toString(value));
	}

	public void put(String key, long value)
	{
		put(key, Long.toString(value));
	}

	/**
	 * Adds a stream sent as a file part named key with the given file name. The stream is read
	 * and closed when the request is sent.
	 */
	public synchronized void put(String key, InputStream stream, String fileName)
	{
		if (key == null || stream == null)
		{
			return;
		}
		mTextParams.remove(key);
		mFileParams.put(key, new FileParam(stream, fileName));
	}

	/**
	 * The text params as "k=v&k=v" in insertion order, values as put (not URL-encoded); "" when
	 * there is none. Stream params are not part of it.
	 */
	public synchronized String getParamString()
	{
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : mTextParams.entrySet())
		{
			if (sb.length() > 0)
			{
				sb.append('&');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/** A copy of the text params, in order. */
	synchronized List<Map.Entry<String, String>> textParams()
	{
		return new ArrayList<Map.Entry<String, String>>(new LinkedHashMap<String, String>(mTextParams).entrySet());
	}

	/** A copy of the stream params, in order. */
	synchronized List<Map.Entry<String, FileParam>> fileParams()
	{
		return new ArrayList<Map.Entry<String, FileParam>>(new LinkedHashMap<String, FileParam>(mFileParams).entrySet());
	}

	/** The text params URL-encoded (UTF-8) as "k=v&k=v", for a query string or a form body. */
	static String encode(List<Map.Entry<String, String>> params)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			for (Map.Entry<String, String> e : params)
			{
				if (sb.length() > 0)
				{
					sb.append('&');
				}
				sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
			}
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
