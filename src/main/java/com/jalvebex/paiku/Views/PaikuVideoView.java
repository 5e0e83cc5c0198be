/*
 * Wraps VideoView so each non-null URI records a start time and calls LoadingIndicator.show; the
 * internal prepared listener logs the elapsed buffering time, calls LoadingIndicator.hide, then
 * forwards to the caller's listener. setOnPreparedListener stores the caller's listener and
 * re-registers the internal one, so that step always runs first.
 */
package com.jalvebex.paiku.Views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.jalvebex.paiku.logging.Logger;
import com.jalvebex.paiku.loading.LoadingIndicator;

public class PaikuVideoView extends VideoView {

	long videoStartTime = 0;

	public PaikuVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnPreparedListener(internalPreparedListener);
	}
	
	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		preparedListener = l;
		super.setOnPreparedListener(internalPreparedListener);
	}
	
	private MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {

		@Override
		public void onPrepared(MediaPlayer mp) {
			// Zero means no timed load is pending; resetting it keeps a later prepare without a
			// new URI from logging a stale duration.
			if(videoStartTime > 0) {
				long now = System.currentTimeMillis();
				Logger.debug("PaikuVideoView", "video buffering cost time: " + (now - videoStartTime) + "ms");
				videoStartTime = 0;
			}
			LoadingIndicator.hide();
			if(preparedListener != null) {
				preparedListener.onPrepared(mp);
			}
			
		}
		
	};
	
	MediaPlayer.OnPreparedListener preparedListener = null;

	@Override
	public void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
		if(uri != null) {
			videoStartTime = System.currentTimeMillis();
			LoadingIndicator.show();
		}
	}

}
