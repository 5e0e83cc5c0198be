/*
 * Uploads the user's locally created items one at a time, through a singleton that holds at most
 * one UploadOperation. startUpload takes the first database row that has no server id (paikuid <=
 * 0) and is not marked FAILED, and asks that operation for its upload state. The reply comes back
 * through onUploadPrepareSuccess, and blocks are then sent through mUploadHttpHandler until the
 * server returns ItemInfo. Either outcome writes the node back to the database, broadcasts
 * ACTION_UPLOAD_FINISHED or ACTION_UPLOAD_FAILED, clears the operation and calls startUpload again
 * for the next row. setPause and the connectivity receiver gate this loop.
 */
package com.jalvebex.paiku.UploadManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.db.PaikuDBManager;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class PaikuUploadManager implements UploadOperation.OnOperationPrepareListener
{
	private static final String TAG = PaikuUploadManager.class.getSimpleName();
	
	public static final String ACTION_UPLOAD_FAILED = "action_upload_failed";
	public static final String ACTION_UPLOAD_FINISHED = "action_upload_finished";
	public static final String KEY_UPLOAD_ITEM_DB_ID = "key_upload_item_db_id";
	public static final String KEY_UPLOAD_ITEM_PAIKU_ID = "key_upload_item_paiku_id";
	
	/**
	 * The single operation in flight. While it is non-null, startUpload returns at once, and the
	 * callbacks compare against it so that replies for an older operation are ignored.
	 */
	private UploadOperation currentUploadOperation;
	/**
	 * While true, startUpload cancels any current operation and starts nothing.
	 */
	private boolean isPause;
	
	private static PaikuUploadManager sInstance = null;
	/**
	 * Creates the instance lazily, unpaused, and registers the connectivity receiver only on this
	 * first call.
	 */
	public static PaikuUploadManager getInstance()
	{
		if( sInstance == null)
		{
			sInstance = new PaikuUploadManager();
			sInstance.setPause(false);
			PaikuApplication.getContext().registerReceiver(sInstance.mNetworkChangeReceiver, sInstance.mNetworkChangeIntentFilter);
		}
		return sInstance;
	}
	
	/**
	 * Pausing cancels and drops the current operation. Unpausing does not resume by itself; a
	 * later startUpload or startAllUploadTask call is needed.
	 */
	public void setPause(boolean isPause)
	{
		this.isPause = isPause;
		
		if(isPause)
			resetCurrentOperation();
	}
	
	private void resetCurrentOperation()
	{
		if(currentUploadOperation != null)
			currentUploadOperation.unInit();
		
		currentUploadOperation = null;
	}
	
	/**
	 * Returns early with no network, or on cellular when the preference forbids cellular uploads.
	 * Otherwise each FAILED row is reset to DEFAULT so that startUpload will pick it up again.
	 */
	public void startAllUploadTask()
	{
		if(!PaikuUtils.isNetworkAvailable())
			return ;
		
		if(!PaikuUtils.isWifiAvailable() && !PaikuPreference.readUploadAllowedViaCellular())
			return ;
		
		Cursor cursor = PaikuDBManager.getInstance().queryMyPaikuNodes();
		if(cursor != null)
		{
			while(cursor.moveToNext())
			{
				int indexPaikuId = cursor.getColumnIndex("paikuid");
				int indexUploadStatus = cursor.getColumnIndex("paikuuploadstatus");
				int paikuId = cursor.getInt(indexPaikuId);
				int uploadStatus = cursor.getInt(indexUploadStatus);
				// Only items not yet on the server (paikuid <= 0) that previously failed are reset
				// here.
				if(paikuId <= 0 && uploadStatus == PaikuNode.UploadStatus.FAILED)
				{
					PaikuNode aNode = new PaikuNode(cursor);
					
					aNode.paikuUploadStatus = PaikuNode.UploadStatus.DEFAULT;
					PaikuDBManager.getInstance().updatePaikuNode(aNode);
					
					// Broadcast so that listeners refresh the row's shown status after the reset.
					Intent intent = new Intent(ACTION_UPLOAD_FAILED);
					intent.putExtra(KEY_UPLOAD_ITEM_DB_ID, aNode.miID);
					PaikuApplication.getContext().sendBroadcast(intent);
				}
			}
			cursor.close();
			startUpload();
		}
	}
	
	/**
	 * Starts the next pending upload unless paused, already busy, or barred by the network rules,
	 * in which case the manager pauses itself.
	 */
	public void startUpload()
	{
		if(isPause)
		{
			resetCurrentOperation();
			return ;
		}
		
		if(currentUploadOperation != null)
			return ;
		
		// Pausing here stops the loop; only the connectivity receiver unpauses it again.
		if(!PaikuUtils.isNetworkAvailable())
		{
			setPause(true);
			return ;
		}
		else if(!PaikuUtils.isWifiAvailable() && !PaikuPreference.readUploadAllowedViaCellular())
		{
			setPause(true);
			return ;
		}
		
		Cursor cursor = PaikuDBManager.getInstance().queryMyPaikuNodes();
		if(cursor != null)
		{
			while(cursor.moveToNext())
			{
				int indexPaikuId = cursor.getColumnIndex("paikuid");
				int indexUploadStatus = cursor.getColumnIndex("paikuuploadstatus");
				int paikuId = cursor.getInt(indexPaikuId);
				int uploadStatus = cursor.getInt(indexUploadStatus);
				// FAILED rows are skipped so one bad item cannot block the queue. The break keeps
				// this to one operation, and if no row matches, the loop stays idle.
				if(paikuId <= 0 && uploadStatus != PaikuNode.UploadStatus.FAILED)
				{
					PaikuNode aNode = new PaikuNode(cursor);
					currentUploadOperation = new UploadOperation(aNode);
					currentUploadOperation.prepareUpload(this);
					break;
				}
			}
			cursor.close();
		}
	}
	
	
	/**
	 * The prepare reply's range picks the step. For example, "0" sends the first block, -1 means
	 * the server already has the whole item so it finishes without sending data, and any other
	 * negative value fails.
	 */
	@Override
	public void onUploadPrepareSuccess(UploadOperation aOpt)
	{
		// A reply from an operation that is no longer current is only logged.
		if(aOpt == currentUploadOperation)
		{
			if(aOpt.mRangeLocation >= 0)
				uploadNextBlock();
			else if(aOpt.mRangeLocation == -1)
				uploadSuccess();
			else
				uploadFailed();
		}
		else
			PaikuLog.e(TAG, "onUploadPrepareSuccess() opt not equal");
	}
	
	@Override
	public void onUploadPrepareFailed(UploadOperation aOpt)
	{
		if(aOpt == currentUploadOperation)
			uploadFailed();
		else
			PaikuLog.e(TAG, "onUploadPrepareFailed() opt not equal");
	}
	
	/**
	 * Sends the block at opt.mRangeLocation. The handle is kept so that unInit can cancel it, and
	 * a null handle counts as a failure.
	 */
	private void uploadNextBlock()
	{
		UploadOperation opt = currentUploadOperation;
		RequestHandle requestUpload = PaikuUploadHttpClient.getInstance().uploadItem(opt, mUploadHttpHandler);
		if(requestUpload != null)
			opt.mRequestUpload = requestUpload;
		else
			uploadFailed();
	}
	
	/**
	 * Marks the node DEFAULT, sends the share requests selected by its share-mode bits, saves it,
	 * broadcasts, and moves on. The share replies are handled only by mSharePaikuHttpHandler and
	 * do not hold up the queue.
	 */
	private void uploadSuccess()
	{
		PaikuLog.i(TAG, "Paiku upload success: " + currentUploadOperation.mPaikuNode.paikuTitle);
		PaikuNode currentNode = currentUploadOperation.mPaikuNode;
		currentNode.paikuUploadStatus = PaikuNode.UploadStatus.DEFAULT;

		if(currentNode.paikuShareMode > 0)
		{
			// The bits are tested separately, so both shares can be sent for one item. Each share
			// is sent only when its stored token and user id are both non-null.
			if((currentNode.paikuShareMode&PaikuNode.ShareMode.WEIBO)>0)
			{
				int snsSourceID = 1;
				String token = PaikuPreference.readSinaToken();
				String userId = PaikuPreference.readSinaUserId();
				if ((token != null)&&(userId!=null))//accesstoken
				{
					PaikuServerClient.Instance().sharePaiku(currentNode.paikuId, 0,
							currentNode.paikuTitle, snsSourceID,
							0, token, userId, mSharePaikuHttpHandler);
				}
			}
			if((currentNode.paikuShareMode&PaikuNode.ShareMode.QZONE)>0)
			{
				int snsSourceID = 2;
				String token = PaikuPreference.readQQToken();
				String userId = PaikuPreference.readQQUserId();
				if ((token != null)&&(userId!=null))//accesstoken
				{
					PaikuServerClient.Instance().sharePaiku(currentNode.paikuId, 0,
							currentNode.paikuTitle, snsSourceID,
							2, token, userId, mSharePaikuHttpHandler);
				}
			}
		}
		
		// updating database after uploading...
		PaikuDBManager.getInstance().updatePaikuNode(currentNode);
		
		Intent intent = new Intent(ACTION_UPLOAD_FINISHED);
		intent.putExtra(KEY_UPLOAD_ITEM_DB_ID, currentNode.miID);
		intent.putExtra(KEY_UPLOAD_ITEM_PAIKU_ID, currentNode.paikuId);
		PaikuApplication.getContext().sendBroadcast(intent);
		
		// The reset must come first; otherwise startUpload would see a non-null operation and
		// return without starting the next row.
		resetCurrentOperation();
		startUpload();
	}
	
	/**
	 * Marking the node FAILED makes startUpload skip it until startAllUploadTask resets it. With
	 * no current operation, this only moves on to the next row.
	 */
	private void uploadFailed()
	{
		if(currentUploadOperation != null)
		{
			PaikuNode currentNode = currentUploadOperation.mPaikuNode;
			currentNode.paikuUploadStatus = PaikuNode.UploadStatus.FAILED;
			
			// updating database after uploading...
			PaikuDBManager.getInstance().updatePaikuNode(currentNode);
			
			Intent intent = new Intent(ACTION_UPLOAD_FAILED);
			intent.putExtra(KEY_UPLOAD_ITEM_DB_ID, currentNode.miID);
			PaikuApplication.getContext().sendBroadcast(intent);
		}
		
		resetCurrentOperation();
		startUpload();
	}
	
	/**
	 * One handler serves every block request. It acts on currentUploadOperation, not on the
	 * request that produced the reply.
	 */
	private TextHttpResponseHandler mUploadHttpHandler = new TextHttpResponseHandler()
	{
		@SuppressWarnings("unchecked")
		@Override
		public void onSuccess(int statusCode, String responseStr)
		{
			PaikuLog.i(TAG, "UPLOAD onSuccess");
			HashMap<String, Object> response = null;
			try
			{
				response = XMLReader.parseToHashMap(responseStr);
				int rc = PaikuServerApi.getResponseCode(response);
				// A non-zero code goes through the retry path in onFailure; for code 8015 the
				// retry restarts from offset 0.
				if (rc != 0)
				{
					PaikuLog.e(TAG, "upload item RC: " + rc);
					if(rc == 8015)
						currentUploadOperation.mRangeLocation = 0;
					
					onFailure(responseStr, null);
				}
				else
				{
					HashMap<String, Object> body = (HashMap<String, Object>) response.get("response");
					
					String strUrl = null;
					HashMap<String, Object> shareMap = (HashMap<String, Object>) body.get("ShareInfo");
					if(shareMap != null)
					{
						Object url = shareMap.get("share_url");
						if(url != null)
							strUrl = (String) url;
					}
					
					HashMap<String, Object> itemInfo = (HashMap<String, Object>) body.get("ItemInfo");
					Object range = body.get("range");
					// ItemInfo marks a finished upload: the node takes the server fields and the
					// share URL, which may be null. A range alone gives the next block's offset,
					// and neither one fails the item.
					if(itemInfo != null && currentUploadOperation != null)
					{
						PaikuNode currentNode = currentUploadOperation.mPaikuNode;
						currentNode.appendData(itemInfo);
						currentNode.paikuShareURL = strUrl;
						uploadSuccess();
					}
					else if(range != null && currentUploadOperation != null)
					{
						if(currentUploadOperation != null)
							currentUploadOperation.mRangeLocation = Integer.parseInt((String) range);
						uploadNextBlock();
					}
					else
					{
						uploadFailed();
					}
				}
			}
			catch (XmlPullParserException e)
			{
				PaikuLog.e(TAG, e.getLocalizedMessage());
				// a reply that cannot be read counts against the retry limit, as a server error does
				onFailure(responseStr, e);
			} catch (IOException e)
			{
				PaikuLog.e(TAG, e.getLocalizedMessage());
				onFailure(responseStr, e);
			}
		}
		
		@Override
		public void onFailure(String strMsg, Throwable error)
		{
			PaikuLog.i(TAG, "UPLOAD onError: " + strMsg);
			if (currentUploadOperation != null && (currentUploadOperation.mRetryCount++ < UploadOperation.MAX_UPLOAD_RETRY_COUNT))
			{
				uploadNextBlock();
			}
			else
			{
				uploadFailed();
			}
		}
	};
	
	
	private IntentFilter mNetworkChangeIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
	/**
	 * Wi-Fi resumes and retries everything, cellular resumes only when the preference allows it,
	 * and no network pauses. startAllUploadTask also resets FAILED rows each time it runs.
	 */
	private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			PaikuLog.d(TAG, "Network status changed when uploading.");
			if (PaikuUtils.isWifiAvailable())
			{
				setPause(false);
				startAllUploadTask();
			}
			else if (PaikuUtils.isNetworkAvailable())
			{
				// wifi disconnected
				if (!PaikuPreference.readUploadAllowedViaCellular())
					setPause(true);
				else
				{
					setPause(false);
					startAllUploadTask();
				}
			}
			else
				setPause(true);
		}
	};
	
	/**
	 * Only these specific reply codes set the login-required flag; every other reply, and any
	 * parse error, is ignored apart from logging.
	 */
	private HttpHandler mSharePaikuHttpHandler = new HttpHandler()
	{
		
		@Override
		public void onSuccess(HttpResponse response)
		{
			PaikuLog.i(TAG, "share onSuccess after upload");
			try
			{
				HashMap<String, Object> resp = XMLReader.parseToHashMap(response.getResponseString());
				int rc = PaikuServerApi.getResponseCode(resp);
				if (rc == 6101
						|| rc == 6106
						|| rc == 6124
						|| rc == 6127
						|| rc == 6129)
				{
					PaikuPreference.writeLoginRequired(true);
					PaikuLog.e(TAG, "share paiku RC: " + rc);
				}
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		@Override
		public void onStart(HttpResponse response)
		{
		}
		
		@Override
		public void onRetry(HttpResponse response)
		{
		}
		
		@Override
		public void onError(HttpResponse response)
		{
			PaikuLog.i(TAG, "share onError after upload: " + response.getResponseString());
		}
		
		@Override
		public void onCancel(HttpResponse response)
		{
		}
	};
}
