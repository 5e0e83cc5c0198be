/*
 * Holds the mutable content and user server URLs, plus static helpers for signing requests,
 * reading the response code and describing the device. setServerHost rewrites both URLs and the
 * update path together, so all three point at one host. Responses are read as XMLReader maps, and
 * getResponseCode is the check callers make before they read any payload.
 */
package com.jalvebex.paiku.Utils;

import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.cr_wd.android.network.HttpParams;
import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.Upgrader.UpdateManager;
import com.jalvebex.paiku.Upgrader.UpdateUtil;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.HashMap;

/**
 * Server addresses and the helpers every request and response goes through.
 */
public class PaikuServerApi
{
	/**
	 * Used until setServerHost runs; PaikuApplication.onCreate calls it at startup with the saved
	 * host.
	 */
	static final String DEFAULT_SERVER_HOST = "127.0.0.1:8090";
	/**
	 * Not final: setServerHost replaces them, and the clients read them at request time.
	 */
	public static String PAIKU_SERVER = "http://" + DEFAULT_SERVER_HOST + "/paiku/content";
	public static String USER_SERVER = "http://" + DEFAULT_SERVER_HOST + "/paiku/user";

	/**
	 * Points the content, user and update servers at "host:port".
	 */
	public static void setServerHost(String hostPort)
	{
		PAIKU_SERVER = "http://" + hostPort + "/paiku/content";
		USER_SERVER = "http://" + hostPort + "/paiku/user";
		UpdateManager.setUpdateServerPath(hostPort);
	}

	/**
	 * Signs the params present at this point, so appsig must be put after all others.
	 */
	public static String getAppsig(HttpParams params)
	{
		return UpdateUtil.getappsig(params.getParamString());
	}

	/**
	 * The same signature over an upload request. toString gives the "k=v&k=v" form with the
	 * values as put; a stream or file part appears as its key with the value STREAM or FILE.
	 */
	public static String getAppsig(RequestParams params)
	{
		return UpdateUtil.getappsig(params.toString());
	}

	/**
	 * The rc attribute of the root response as an int, -1 when it is absent or not a number.
	 */
	public static int getResponseCode(HashMap<String, Object> map)
	{
		// Starts at -1, so a missing rc attribute, or one that comes back as a nested map instead
		// of text, reports failure.
		int rc = -1;
		Object value = XMLReader.retrieveXMLMapForPath(map, ResponseTag.TAG_RESPONSE + "." + ResponseTag.TAG_AT_RC);
		if(value instanceof String)
		{
			try
			{
				// trim lets " 0 " count as the success code 0.
				rc = Integer.parseInt(((String) value).trim());
			}
			catch (NumberFormatException e)
			{
				rc = -1;
			}
		}
		return rc;
	}

	/**
	 * Describes the device for auth.getmoreinfo.
	 */
	public static String deviceInfoToXMLString()
	{
		DisplayMetrics dm = PaikuApplication.getContext().getResources().getDisplayMetrics();
		StringBuilder sb = new StringBuilder();
		sb.append("<mobile_device>");
		appendTag(sb, "model", Build.MODEL);
		appendTag(sb, "os_version", Build.VERSION.RELEASE);
		appendTag(sb, "imei", PaikuUtils.getIMEI(PaikuApplication.getContext()));
		appendTag(sb, "mac", PaikuUtils.getLocalMacAddress(PaikuApplication.getContext()));
		// Raw pixel width and height for the current orientation, for example 1080x1920.
		appendTag(sb, "screen", dm.widthPixels + "x" + dm.heightPixels);
		sb.append("</mobile_device>");
		return sb.toString();
	}

	private static void appendTag(StringBuilder sb, String name, String value)
	{
		sb.append("<").append(name).append(">");
		// htmlEncode escapes <, >, & and quotes, so a model name containing them still gives
		// well-formed XML; a null value gives an empty element.
		sb.append(TextUtils.htmlEncode(value == null ? "" : value));
		sb.append("</").append(name).append(">");
	}

	/**
	 * The key the upload server keeps a file's progress under. It stays the same for the same
	 * file across restarts, so an upload can resume, and changes when the file does.
	 */
	public static String getFileKey(String localFilePath)
	{
		File file = new File(localFilePath);
		// Path, length and modification time all go into the hash. A file that does not exist has
		// length 0 and time 0, so it still gets a key instead of an error.
		return MD5Check.encode(localFilePath + "_" + file.length() + "_" + file.lastModified());
	}
}
