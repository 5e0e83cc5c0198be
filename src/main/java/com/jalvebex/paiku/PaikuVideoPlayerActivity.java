/*
 * Plays one video full-screen, either from a local file path passed in the launching intent's
 * extras or, when that file is missing, from a URL the server returns for the paiku id. A
 * thumbnail bitmap read from disk is shown until playback starts, and its shape decides whether
 * the activity is set to landscape or portrait. Tapping the video pauses it and shows a tools
 * panel whose play button resumes it, and the video restarts each time it completes. The position
 * is saved in onPause and sought back to in onResume. A layout-change listener refits the video
 * view inside its parent, keeping its aspect ratio.
 */
package com.jalvebex.paiku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.cr_wd.android.network.HttpHandler;
import com.cr_wd.android.network.HttpResponse;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuServerApi;
import com.jalvebex.paiku.Utils.PaikuServerClient;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.Utils.XMLReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

public class PaikuVideoPlayerActivity extends Activity {
	private static final String TAG = PaikuVideoPlayerActivity.class
			.getSimpleName();
	private VideoView mVideoView;
	/**
	 * Playback position in milliseconds, written in onPause and sought back to in onResume;
	 * starting at 0, the first resume seeks to the start.
	 */
	private int mLastPlayPosition = 0;
	private long mPaikuId = 0;
	private ProgressBar loadingpsb;
	private String mPaikuFilePath;
	private String mPaikuArtPath;
	private String mPaikuWebArtPath;
	private ImageView mThumbImageView;
	private View mToolsContainer;
	private View mPlayButton;
	private OrientationEventListener mOrientationEvenListener;

	/**
	 * Id of the pending URL request, or -1 when none is pending; getPaikuUrl only sends while it
	 * is negative, and the handler drops any response whose id differs.
	 */
	private int mRequestIdGetUrl = -1;
	/**
	 * Set when the user pauses by tapping; onPrepared then leaves the video paused instead of
	 * starting it, and the play button clears it.
	 */
	private boolean bManPause = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PaikuLog.d(TAG, "onCreate");
		// requestFeature must come before setContentView, or the window rejects it.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		setContentView(R.layout.activity_video_player);

		Bundle bundle = getIntent().getExtras();
		Bitmap bm = null;
		if (bundle != null) {
			mPaikuId = bundle.getLong("com.jalvebex.paiku.paikuId");
			mPaikuFilePath = bundle.getString("com.jalvebex.paiku.paikuFilepath");
			mPaikuArtPath = bundle.getString("com.jalvebex.paiku.paikuThumbpath");
			mPaikuWebArtPath = bundle.getString("com.jalvebex.paiku.paikuWebThumbpath");
			PaikuLog.d(TAG, "mPaikuId" + mPaikuId);
			PaikuLog.d(TAG, "mPaikuFilePath" + mPaikuFilePath);
			// A local thumbnail path wins; otherwise the web thumbnail is mapped to a local path.
			// Only a strictly wider bitmap gives landscape: 640x360 is landscape, while 500x500
			// and 360x640 are portrait.
			if (mPaikuArtPath != null && mPaikuArtPath.length() > 0) {
				bm = getLoacalBitmap(mPaikuArtPath);
				if (bm != null) {
					if (bm.getWidth() > bm.getHeight()) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}

			} else if (mPaikuWebArtPath != null) {
				String path = PaikuUtils
						.getPaikuArtPathNoResize(mPaikuWebArtPath);
				bm = getLoacalBitmap(path);
				if (bm != null) {
					if (bm.getWidth() > bm.getHeight()) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
				}
			}
		}
		loadingpsb = (ProgressBar) findViewById(R.id.video_psb);

		mThumbImageView = (ImageView) findViewById(R.id.video_thumb_image_view);
		if (bm != null) {
			mThumbImageView.setImageBitmap(bm);
		}
		mToolsContainer = findViewById(R.id.player_tools_container);
		// Kept hidden until the user pauses by tapping.
		mToolsContainer.setVisibility(View.INVISIBLE);
		mVideoView = (VideoView) findViewById(R.id.video_player);
		mVideoView
				.addOnLayoutChangeListener(new OnVideoViewLayoutChangeListener());

		// Null, empty or nonexistent paths go to the server, and the URI is then set later in
		// mHttpHandler.onSuccess.
		if (mPaikuFilePath == null || mPaikuFilePath.length() <= 0
				|| !new File(mPaikuFilePath).exists()) {
			getPaikuUrl();
		} else {
			mVideoView.setVideoPath(mPaikuFilePath);
		}

		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaplayer) {
				PaikuLog.d(TAG, "onCompletion");
				// Restarting here makes the video loop.
				mVideoView.start();
			}
		});
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mediaplayer) {
				PaikuLog.d(TAG, "setOnPreparedListener");
				loadingpsb.setVisibility(View.INVISIBLE);
				// The thumbnail stays over the video when the user has paused, so only a resumed
				// or unpaused start reveals the video.
				if (bManPause) {
					mVideoView.pause();
				} else {
					mThumbImageView.setVisibility(View.INVISIBLE);
					mVideoView.start();
				}
			}
		});

		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Only the finger lift pauses; returning true consumes every touch event on the
				// view.
				case MotionEvent.ACTION_UP:
					mVideoView.pause();
					bManPause = true;
					mToolsContainer.setVisibility(View.VISIBLE);
					break;
				}
				return true;
			}
		});

		mPlayButton = findViewById(R.id.play_button);
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mVideoView.start();
				bManPause = false;
				mThumbImageView.setVisibility(View.INVISIBLE);
				mToolsContainer.setVisibility(View.INVISIBLE);
			}

		});

		// The callback does nothing; the listener is enabled only if the sensor can detect
		// orientation and is disabled in onDestroy.
		mOrientationEvenListener = new OrientationEventListener(this) {
			@Override
			public void onOrientationChanged(int rotation) {
			}
		};
		if (mOrientationEvenListener.canDetectOrientation())
			mOrientationEvenListener.enable();
	}

	@Override
	protected void onResume() {
		PaikuLog.d(TAG, "onResume");
		super.onResume();
		mVideoView.seekTo(mLastPlayPosition);
	}

	@Override
	protected void onPause() {
		PaikuLog.d(TAG, "onPause");
		super.onPause();
		mLastPlayPosition = mVideoView.getCurrentPosition();
		// Showing the tools panel on pause gives the user the play button on return, since the
		// video stays paused.
		mToolsContainer.setVisibility(View.VISIBLE);
		mVideoView.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mOrientationEvenListener.disable();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		PaikuLog.d(TAG, "onConfigurationChanged");
	}

	/**
	 * Decodes the file at the given path, returning null when it cannot be opened or read, or when
	 * the decoder returns no bitmap.
	 */
	public static Bitmap getLoacalBitmap(String url) {
		Bitmap bitmap = null;
		try {
			FileInputStream fis = new FileInputStream(url);
			bitmap = BitmapFactory.decodeStream(fis);
			fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	private void getPaikuUrl(){
		// The negative-id guard stops a second request while one is in flight; the returned id is
		// later matched against responses.
		if (mRequestIdGetUrl < 0) {
			mRequestIdGetUrl = -1;
			mRequestIdGetUrl = PaikuServerClient.Instance().getPaikuPlayerUrl(mPaikuId,  mHttpHandler);
		}
	}
	private HttpHandler mHttpHandler = new HttpHandler() {

		@Override
		public void onError(HttpResponse response) {
			// Responses for any other request id are ignored.
			if (response.requestId != mRequestIdGetUrl)
				return;
			PaikuUtils.Toast(PaikuVideoPlayerActivity.this, R.string.get_url_error, Toast.LENGTH_SHORT);
			mRequestIdGetUrl = -1;
		}

		@Override
		public void onSuccess(HttpResponse response) {
			if (response.requestId != mRequestIdGetUrl)
				return;
			mRequestIdGetUrl = -1;
			HashMap<String, Object> map = null;
			try {
				map = XMLReader.parseToHashMap(response.getResponseString());
				// A nonzero code shows the server's response.msg, or the default error text when
				// that is blank, in a dialog whose only button finishes the activity.
				int result = PaikuServerApi.getResponseCode(map);
				String msg = null;
				if (result != 0)
				{
					msg = (String) XMLReader.retrieveXMLMapForPath(map, "response.msg");
					
					if (msg == null || msg.trim().length() == 0)
					{
						msg = getString(R.string.get_url_error);
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(PaikuVideoPlayerActivity.this);
					builder.setTitle(R.string.hint);
					builder.setMessage(msg);
					builder.setPositiveButton(R.string.quit,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									PaikuVideoPlayerActivity.this.finish();
								}
							});
					builder.show();
				}
				else
				{
					// The expected shape is response.PlayUrlList.PlayUrl; when PlayUrl is a single
					// map, its item_url becomes the playback URL.
					Object value = ((HashMap<String, Object>) map.get("response")).get("PlayUrlList");
					if (value instanceof HashMap<?, ?>) {
						value = ((HashMap<String, Object>) value).get("PlayUrl");
						if (value instanceof ArrayList<?>) {
							for (Object item : ((ArrayList<?>) value)) {
								if (item instanceof HashMap<?, ?>) {
								}
							}
						} else if (value instanceof HashMap<?, ?>){
							Object urlvalue = ((HashMap<String, Object>) value).get("item_url");
							
							mPaikuFilePath = urlvalue != null ? urlvalue.toString() : null;
							if(mPaikuFilePath != null && mPaikuFilePath.length() > 0){
								PaikuLog.d(TAG, mPaikuFilePath);
								Uri uri = Uri.parse(mPaikuFilePath);
								// Setting the URI starts preparation, and onPrepared then hides
								// the spinner and plays unless the user has paused.
								mVideoView.setVideoURI(uri);
								mVideoView.requestFocus();
							} else {
								PaikuUtils.Toast(PaikuVideoPlayerActivity.this, R.string.get_url_error, Toast.LENGTH_SHORT);
							}
						}
					}
				}
			} catch (XmlPullParserException e) {
				// Unparseable XML and read failures both end in the same error toast.
				e.printStackTrace();
				PaikuUtils.Toast(PaikuVideoPlayerActivity.this, R.string.get_url_error, Toast.LENGTH_SHORT);
			} catch (IOException e) {
				e.printStackTrace();
				PaikuUtils.Toast(PaikuVideoPlayerActivity.this, R.string.get_url_error, Toast.LENGTH_SHORT);
			}
		}

		@Override
		public void onCancel(HttpResponse response) {
		}

		@Override
		public void onStart(HttpResponse response) {
		}

		@Override
		public void onRetry(HttpResponse response) {
		}
	};
	/**
	 * Refits the video view whenever its bounds change, keeping the current bounds' aspect ratio
	 * and centring it within the parent.
	 */
	private class OnVideoViewLayoutChangeListener implements View.OnLayoutChangeListener {

		@Override
		public void onLayoutChange(View v, int left, int top, int right,
				int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			PaikuLog.d(TAG, left + ", " + top + ", " + right + ", " + bottom
					+ ", " + oldLeft + ", " + oldTop + ", " + oldRight + ", "
					+ oldBottom);
			// Unchanged bounds return at once; with the check at the end, this keeps the call to
			// layout from re-entering endlessly.
			if (left == oldLeft && top == oldTop && right == oldRight
					&& bottom == oldBottom) {
				return;
			}

			int parentWidth = ((View) v.getParent()).getWidth();
			int parentHeight = ((View) v.getParent()).getHeight();
			int videoWidth = right - left;
			int videoHeight = bottom - top;
			// The ratio comes from the view's current bounds, not from the video's own dimensions.
			float videoAR = (float) videoWidth / videoHeight;
			float parentAR = (float) parentWidth / parentHeight;

			int realWidth;
			int realHeight;
			int newLeft;
			int newTop;
			int newRight;
			int newBottom;
			// Fit the video inside the parent, keeping its aspect ratio and centring it
			if (videoAR > parentAR) {
				// Wider than the parent: fill the width and centre vertically. Parent 1080x1920
				// and view 1080x720 (1.5 > 0.5625) give height 720, top (1920-720)/2 = 600 and
				// bottom 1320.
				realWidth = parentWidth;
				realHeight = (int) (realWidth / videoAR);

				newLeft = 0;
				newRight = parentWidth;
				newTop = (parentHeight - realHeight) / 2;
				newBottom = (parentHeight + realHeight) / 2;
			} else {
				// Otherwise fill the height and centre horizontally. Parent 1920x1080 and view
				// 720x1080 (0.667 < 1.778) give width 720, left 600 and right 1320.
				realHeight = parentHeight;
				realWidth = (int) (realHeight * videoAR);

				newTop = 0;
				newBottom = parentHeight;
				newLeft = (parentWidth - realWidth) / 2;
				newRight = (parentWidth + realWidth) / 2;
			}

			// Layout is only redone when the fitted bounds differ, so an already fitted view is
			// left alone.
			if (left != newLeft || top != newTop || right != newRight
					|| bottom != newBottom) {
				mVideoView.layout(newLeft, newTop, newRight, newBottom);
			}
		}
	}
}
