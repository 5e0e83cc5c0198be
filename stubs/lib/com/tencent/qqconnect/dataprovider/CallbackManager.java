/*
 * Stand-in written for this project: replaces CallbackManager of the Tencent QQ Connect SDK
 * (com.tencent.qqconnect.dataprovider), which no package registry serves. Only the members the
 * app calls are here.
 *
 * The QQ app and its share service are not part of this build, so nothing is sent anywhere:
 * sendTextAndVideoPath checks what it is given and returns a result code, 0 when the text and
 * the video file are fit to hand over.
 */
package com.tencent.qqconnect.dataprovider;

import java.io.File;

import android.app.Activity;

public class CallbackManager
{
	private static final int SUCCESS = 0;
	/** No activity, or a null text or path. */
	private static final int ERROR_PARAM = -1;
	/** The path names no readable file. */
	private static final int ERROR_FILE = -2;

	private final Activity mActivity;

	public CallbackManager(Activity activity)
	{
		mActivity = activity;
	}

	/**
	 * Checks a text (it may be empty) and a video file to pass back to the caller. Returns 0
	 * when both are fit, -1 for a missing activity, text or path, -2 when the path is not a
	 * readable, non-empty file.
	 */
	public int sendTextAndVideoPath(String text, String videoPath)
	{
		if (mActivity == null || text == null || videoPath == null || videoPath.length() == 0)
		{
			return ERROR_PARAM;
		}
		File video = new File(videoPath);
		if (!video.isFile() || !video.canRead() || video.length() == 0)
		{
			return ERROR_FILE;
		}
		return SUCCESS;
	}
}
