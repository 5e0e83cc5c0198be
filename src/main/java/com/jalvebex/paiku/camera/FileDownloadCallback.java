/*
 * Connects loopj's file handler to the progress dialog. The handler writes into the cache file
 * given to the constructor. Each callback first checks whether the dialog is still showing, so
 * once the dialog is dismissed or cancelled, later events change nothing.
 */
package com.jalvebex.paiku.camera;

import android.widget.Toast;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;

/**
 * The download of MusicDownloadProgressDlg: the bytes go to the temp file, the dialog shows them
 * in KB, and a complete file is moved to the dialog's target before the dialog's callback hears
 * of it. A failed download closes the dialog, and onFinish then deletes the temp file. loopj
 * 1.4.4 sends no onFinish after a cancel, so a cancelled download leaves its temp file behind.
 */
class FileDownloadCallback extends FileAsyncHttpResponseHandler
{
	private static final String TAG = "FileDownloadCallback";

	private final MusicDownloadProgressDlg dialog;

	FileDownloadCallback(MusicDownloadProgressDlg dialog, File cacheFile)
	{
		super(cacheFile);
		this.dialog = dialog;
	}

	@Override
	public void onProgress(int bytesWritten, int totalSize)
	{
		if (dialog.isShowing())
		{
			// totalSize is -1 when the server sends no length
			if (totalSize > 0)
			{
				// Example: totalSize 2560000 bytes gives a max of 2500 KB; integer division drops
				// any partial KB.
				dialog.setMax(totalSize / 1024);
			}
			dialog.setProgress(bytesWritten / 1024);
		}
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, File file)
	{
		// A dialog that is no longer showing gets no move and no callback.
		if (!dialog.isShowing())
		{
			return;
		}
		dialog.dismiss();
		File target = dialog.targetFile;
		// Any earlier copy at the target is removed before the move.
		target.delete();
		if (!file.renameTo(target))
		{
			PaikuLog.e(TAG, "move " + file + " to " + target + " failed");
			PaikuUtils.Toast(dialog.context, R.string.toast_network_error, Toast.LENGTH_SHORT);
			return;
		}
		if (dialog.callback != null)
		{
			dialog.callback.onDownloaded(target, dialog.mediaId);
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file)
	{
		PaikuLog.w(TAG, "download failed: " + statusCode, throwable);
		if (dialog.isShowing())
		{
			dialog.dismiss();
			PaikuUtils.Toast(dialog.context, R.string.toast_network_error, Toast.LENGTH_SHORT);
		}
	}

	@Override
	public void onFinish()
	{
		if (!dialog.isShowing())
		{
			// getTargetFile is the handler's own temp file from the constructor, not the dialog's
			// targetFile. After a successful move that path no longer exists, so the delete does
			// nothing; after a failed move it removes the leftover.
			getTargetFile().delete();
		}
	}
}
