/*
 * Its one method receives the final file and the id of the song or MV it holds.
 */
package com.jalvebex.paiku.camera;

import java.io.File;

/**
 * Told by MusicDownloadProgressDlg when a song or MV is in its folder, under "<id><url suffix>".
 */
public interface DownloadCallback
{
	void onDownloaded(File mediaFile, long mediaId);
}
