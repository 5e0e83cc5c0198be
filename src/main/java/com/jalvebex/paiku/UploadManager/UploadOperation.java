/*
 * Holds one upload job: the node, its local file if that exists, the offset of the next block and
 * the retry count. prepareUpload queries the server's upload state using this object as the
 * response handler. onSuccess stores the returned range, merges any ItemInfo into the node and
 * reports to the listener, while error replies and unreadable replies go through onFailure as a
 * prepare failure. unInit cancels both requests and drops the listener, so late replies reach no
 * one.
 */
package com.jalvebex.paiku.UploadManager;

import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.content.PaikuNode;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class UploadOperation extends TextHttpResponseHandler
{
	private static final String TAG = UploadOperation.class.getSimpleName();
	/**
	 * Read by the manager, whose post-increment test allows two retries after the first failure.
	 */
	public static final int MAX_UPLOAD_RETRY_COUNT = 2;

	public interface OnOperationPrepareListener
	{
		void onUploadPrepareSuccess(UploadOperation aOpt);
		void onUploadPrepareFailed(UploadOperation aOpt);
	}
	
	// for current upload
	public PaikuNode mPaikuNode; // the item to upload
	public File mFile; // the real file
	/**
	 * Offset of the next block, set from the server's range. The manager treats -1 as already
	 * complete.
	 */
	public int mRangeLocation = 0;
	public int mRetryCount = 0;
	private OnOperationPrepareListener mListener;

	private RequestHandle mRequestPrepare = null;
	public RequestHandle mRequestUpload = null;
	
	public UploadOperation(PaikuNode aNode)
	{
		mPaikuNode = aNode;
		mRangeLocation = 0;
		
		// mFile stays null when the path is null or the file is missing.
		if (aNode.paikuURL != null)
		{
			File file = new File(aNode.paikuURL);
			if (file.exists())
			{
				mFile = file;
			}
		}
	}
	
	public void unInit()
	{
		if(mRequestPrepare != null)
			mRequestPrepare.cancel(true);
		
		if(mRequestUpload != null)
			mRequestUpload.cancel(true);
		
		this.mListener = null;
		this.mFile = null;
	}
	
	/**
	 * The listener is stored before the request, so the reply can reach it. An earlier prepare
	 * request is cancelled first.
	 */
	public void prepareUpload(OnOperationPrepareListener listener)
	{
		mListener = listener;
		
		if(mRequestPrepare != null)
			mRequestPrepare.cancel(true);
		
		mRequestPrepare = PaikuUploadHttpClient.getInstance().getUploadStat(mPaikuNode, this);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onSuccess(int statusCode, String responseStr)
	{
		HashMap<String, Object> response = null;
		try
		{
			response = XMLReader.parseToHashMap(responseStr);
			int rc = PaikuServerApi.getResponseCode(response);
			if (rc != 0)
			{
				PaikuLog.e(TAG, "onSuccess: but RC = " + rc + "; URL: " + getRequestURI());
				onFailure(responseStr, null);
			}
			else
			{
				HashMap<String, Object> body = (HashMap<String, Object>) response.get("response");
				Object range = body.get("range");
				// A reply with no range reports a prepare failure directly, without going through
				// onFailure.
				if(range != null)
				{
					mRangeLocation = Integer.valueOf((String) range);
					
					Object itemInfo = ((HashMap<String, Object>) response.get("response")).get("ItemInfo");
					if(itemInfo != null)
						mPaikuNode.appendData((HashMap<String, Object>) itemInfo);
					
					if(mListener != null)
						mListener.onUploadPrepareSuccess(this);
				}
				else
				{
					if(mListener != null)
						mListener.onUploadPrepareFailed(this);
				}
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			onFailure(responseStr, e);
		} catch (IOException e)
		{
			e.printStackTrace();
			onFailure(responseStr, e);
		}
	}

	@Override
	public void onFailure(String strMsg, Throwable error)
	{
		PaikuLog.e(TAG, "onError: " + strMsg + "; URL: " + getRequestURI());
		// After unInit the listener is null, so a failure from a cancelled request reaches no one.
		if (mListener != null)
			mListener.onUploadPrepareFailed(this);
	}

}
