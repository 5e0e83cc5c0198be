package com.jalvebex.paiku.camera;

import android.media.MediaPlayer;

/**
 * Wraps the caller's listener. Every prepare seeks back to savedPosition, but the caller hears
 * only the first one.
 */
class CameraSplitControllerView$1 implements MediaPlayer.OnPreparedListener
{
	// forwarded only on the first prepare
	MediaPlayer.OnPreparedListener			pendingListener;
	final CameraSplitControllerView			view;
	final MediaPlayer.OnPreparedListener	listener;
	
	CameraSplitControllerView$1(CameraSplitControllerView controllerView, MediaPlayer.OnPreparedListener preparedListener)
	{
		view = controllerView;
		listener = preparedListener;
		pendingListener = listener;
	}
	
	@Override
	public void onPrepared(MediaPlayer player)
	{
		// VideoView reopens its player whenever its surface is recreated. Seeking here keeps
		// playback at the saved position across that.
		view.videoView.seekTo(view.savedPosition);
		
		if (pendingListener != null)
		{
			pendingListener.onPrepared(player);
			pendingListener = null;
		}
	}
}
