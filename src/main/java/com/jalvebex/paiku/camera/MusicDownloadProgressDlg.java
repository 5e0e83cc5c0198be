/*
 * Shows a horizontal progress dialog that downloads a song or MV by id. show() first asks the
 * server for a play URL; the reply handler in apiCallback picks the media directory, makes sure
 * that directory and the temp directory exist, and starts an AsyncHttpClient download into
 * "<id>.tmp", passing this dialog to FileDownloadCallback. The final path "<id><url suffix>" is
 * kept in targetFile. Cancelling the dialog stops both the play-URL request and the file download.
 */
package com.jalvebex.paiku.camera;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;
import com.jalvebex.paiku.common.ContentType;
import com.loopj.android.http.AsyncHttpClient;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class MusicDownloadProgressDlg extends ProgressDialog
{
	long mediaId;
	/**
	 * The constructor overwrites this; only Song and Mv send a request in show().
	 */
	ContentType mediaKind = ContentType.Song;
	Context context;
	AsyncHttpClient downloader;
	DownloadCallback callback;
	
	File targetFile;
	
	/**
	 * Id of the pending play-URL request, or -1; it is reset once the download starts, so a later
	 * cancel only stops the downloader.
	 */
	int requestId = -1;
	
	private HttpHandler apiCallback = new HttpHandler()
	{
		@Override
		public void onRetry(HttpResponse reply) {}
		
		@Override
		public void onStart(HttpResponse reply) {}
		
		@Override
		public void onCancel(HttpResponse reply)
		{
			requestId = -1;
		}
		
		@Override
		public void onError(HttpResponse reply)
		{
			// Stale or cancelled replies are dropped; otherwise the user gets a toast and the
			// dialog closes.
			if (reply.requestId != requestId) return;
			PaikuUtils.Toast(context, R.string.str_request_play_url_failed, Toast.LENGTH_LONG);
			requestId = -1;
			dismiss();
		}
		
		@Override
		public void onSuccess(HttpResponse reply)
		{
			if (reply.requestId != requestId) return;

			HashMap responseMap = null;
			int code = -1;
			try
			{
				responseMap = XMLReader.parseToHashMap(reply.getResponseString());
				code = PaikuServerApi.getResponseCode(responseMap);
			}
			catch (XmlPullParserException e) {}
			catch (IOException e) {}
			
			// Also covers a body that failed to parse, where code stays -1.
			if (code != 0)
			{
				onError(reply);
				return;
			}
			
			String url = null;
			if (responseMap != null)
			{
				url = (String) XMLReader.retrieveXMLMapForPath(responseMap, "response.PlayUrlList.PlayUrl.item_url");
				if (url == null || url.length() <= 0)
				{
					onError(reply);
					return;
				}
				
				String suffix = url.substring(url.lastIndexOf("."));
				File dir = null;
				if (mediaKind == ContentType.Song)
				{
					dir = new File(PaikuGlobalDef.PAIKU_MUSIC_PATH);
				}
				else if (mediaKind == ContentType.Mv)
				{
					dir = new File(PaikuGlobalDef.PAIKU_MV_PATH);
				}
				if (dir == null)
				{
					onError(reply);
					return;
				}
				if (!dir.exists())
				{
		    		dir.mkdirs();
				}

				// keep downloaded media out of the system media scanner
				File file = new File(dir, ".nomedia");
				if (!file.exists())
				{
					boolean result = false;
					try
					{
						result = file.createNewFile();
						if (result)
						{
							PaikuLog.i("MusicDownloadProgressDlg", "create nomedia file success");
						}
						else
						{
							PaikuLog.e("MusicDownloadProgressDlg", "create nomedia file failed");
						}
					}
					catch (IOException e)
					{
						PaikuLog.e("MusicDownloadProgressDlg", "create nomedia file failed");
					}
				}

				File cache = new File(PaikuGlobalDef.PAIKU_TMP_PATH);
				if (!cache.exists())
				{
					cache.mkdirs();
				}

				targetFile = new File(dir, mediaId + suffix);
				File cacheFile = new File(cache, mediaId + ".tmp");
				// FileDownloadCallback receives the dialog and the temp file.
				downloader.get(context, url, new FileDownloadCallback(MusicDownloadProgressDlg.this, cacheFile));
				requestId = -1;
				return;
			}
			onError(reply);
		}
	};
	
	public MusicDownloadProgressDlg(Context context, long mediaId, ContentType mediaKind)
	{
		super(context);
		this.context = context;
		this.mediaId = mediaId;
		this.mediaKind = mediaKind;
		
		downloader = new AsyncHttpClient();
		// The timeout is given in milliseconds: 30 s.
		downloader.setTimeout(30 * 1000);
		
		setProgressStyle(STYLE_HORIZONTAL);
		// The two counters are the progress and the maximum, shown as KB.
		setProgressNumberFormat("%1d KB / %2d KB");
		setCanceledOnTouchOutside(false);
		
		setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// cancel(), unlike dismiss(), also fires the OnCancelListener below, which stops
				// the network work.
				MusicDownloadProgressDlg.this.cancel();
			}
		});
		
		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
		     @Override
		     public void onCancel(DialogInterface dialog)
		     {
		    	 if (requestId >= 0)
		    	 {
		    		 PaikuServerClient.Instance().cancelRequest(requestId, apiCallback);
		    	 }
		    	 requestId = -1;
		    	 // The true argument also interrupts a transfer that is already running for this
		    	 // context.
		    	 downloader.cancelRequests(context, true);
		     }
		});
	}

	public void setCallback(DownloadCallback callback)
	{
		this.callback = callback;
	}
	
	@Override
	public void show()
	{
		super.show();
		// For any other kind no request is sent and the dialog stays open until cancelled.
		if (this.mediaKind == ContentType.Song)
		{
			this.requestId = PaikuServerClient.Instance().getSongPlayUrl(mediaId, apiCallback);
		}
		else if (this.mediaKind == ContentType.Mv)
		{
			this.requestId = PaikuServerClient.Instance().getMvPlayUrl(mediaId, apiCallback);
		}
	}
}
