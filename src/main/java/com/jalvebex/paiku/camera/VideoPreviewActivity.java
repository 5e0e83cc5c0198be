/*
 * Shows a just-recorded video in a square preview, lets the user play and pause it, pick a
 * thumbnail frame, and record a spoken narration over a muted replay. It then either deletes
 * everything and reopens the camera, or saves thumbnails, merges any narration into a new mp4 on a
 * background thread and hands the result to the publish screen. Two volatile flags,
 * mNarrationRecording and mNarrationRecordFinished, coordinate the main thread with
 * NarrationRecordThread, which writes raw samples to a temp file, and NarrationPlayThread, which
 * streams that file to the audio track while the video plays. onResume prepares recording or
 * playback depending on whether the record button is selected, and onPause releases both. The
 * narration file path is derived from the video path, so every caller reaches the same file.
 */
package com.jalvebex.paiku.camera;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.VideoView;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.MD5Check;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.ffmpeg.PaikuFFmpeg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoPreviewActivity extends Activity {
    private static final String TAG = VideoPreviewActivity.class.getSimpleName();
    private CameraTopBar mTopBar;
    private PreviewVideoView mVideoView;
    private View mPlayButton;
    /**
     * Playback position in milliseconds restored by onResume; the code treats position 1 as
     * "rewound to the start", and the play button checks for exactly 1 before starting narration
     * playback.
     */
    private int mLastPlayPosition = 1;

    private MediaMetadataRetriever mMediaMetadataRetriever;
    private View mCaptureThumbButton;
    private View mToolsContainer;
    private Bitmap mThumbBitmap;
    private ImageView mThumbImageView;
    private String mVideoFilePath;

    private AudioHelper mAudioHelper;
    private ImageButton mAudioRecordBtn;
    /**
     * Set when a narration take ends, whether by button release, video completion or leaving the
     * screen. It ends the record thread's loop and allows playback; it is cleared only when the
     * narration is deleted.
     */
    private volatile boolean mNarrationRecordFinished = false;

    /**
     * Kept so startAudioRecording can tell whether a writer thread is still alive and avoid
     * starting a second one on the same file.
     */
    private NarrationRecordThread mNarrationRecordingThread;
    /**
     * True only while a take is running; the record thread reads from the recorder only while this
     * is set, and it is volatile because worker threads poll it.
     */
    private volatile boolean mNarrationRecording = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);

        // Forces the preview container to a square the width of the screen, e.g. a 1080 px wide
        // display gives a 1080 x 1080 area.
        FrameLayout layout = (FrameLayout)findViewById(R.id.preview_content);
        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        DisplayMetrics display = getResources().getDisplayMetrics();
        layoutParams.width = display.widthPixels;
        layoutParams.height = display.widthPixels;
        layout.setLayoutParams(layoutParams);

        // This path feeds the metadata retriever, the video view, the narration file name and the
        // thumbnail file names, and it requires the launching intent to carry extras.
        mVideoFilePath = getIntent().getExtras().getString("paiku_node_key_video_url");

        mTopBar = (CameraTopBar) findViewById(R.id.camera_top_bar);
        mTopBar.setTitle(getResources().getString(R.string.video_preview));

        Button rightBarBtn = new Button(this);
        rightBarBtn.setBackgroundResource(R.color.clearColor);
        rightBarBtn.setText(R.string.complete);
        rightBarBtn.setOnClickListener(new OnFinishPreviewBtnClickListener());
        mTopBar.setRightBarButton(rightBarBtn);

        ImageButton leftBarBtn = new ImageButton(this);
        leftBarBtn.setBackgroundColor(getResources().getColor(R.color.clearColor));
        leftBarBtn.setImageResource(R.drawable.btn_camera_back);
        leftBarBtn.setOnClickListener(new OnPreviewBackBtnClickListener());
        mTopBar.setLeftBarButton(leftBarBtn);

        mToolsContainer = findViewById(R.id.preview_tools_container);

        // Opened on the same file as the video view so thumbnail frames can be grabbed at the
        // current playback position.
        mMediaMetadataRetriever = new MediaMetadataRetriever();
        mMediaMetadataRetriever.setDataSource(mVideoFilePath);

        // setup video view
        mVideoView = (PreviewVideoView) findViewById(R.id.preview_video_view);
        mVideoView.addOnLayoutChangeListener(new OnVideoViewLayoutChangeListener());

        mVideoView.setVideoPath(mVideoFilePath);
        // Returning false from onError means MediaPlayer goes on to call the completion listener,
        // which rewinds the video and shows the tools again.
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                        VideoPreviewActivity.this);
                builder.setTitle(R.string.sorry);
                builder.setMessage(R.string.str_we_changed_the_quality_to_low);
                builder.setPositiveButton(R.string.ok, null);
                builder.show();

                // set to low profile
                PaikuPreference.writeEncodeProfile(1);

                mVideoView.pause();

                return false;
            }
        });
        // If a take was running when the video ended, the take is closed here exactly as a button
        // release would close it, so the record thread stops; the video is rewound to 1 ms either
        // way.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if(mNarrationRecording){
                    mNarrationRecording = false;
                    mNarrationRecordFinished = true;
                    mLastPlayPosition = 1;
                    mVideoView.pause();
                    mVideoView.seekTo(mLastPlayPosition);
                }

                mVideoView.seekTo(1);
                mToolsContainer.setVisibility(View.VISIBLE);
            }
        });
        // Outside a take, lifting a finger on the video pauses it and brings back the tools;
        // during a take it returns false so touches cannot interrupt the recording.
        mVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(!mNarrationRecording){
                    switch (event.getAction()){
                        case MotionEvent.ACTION_UP:
                            mVideoView.pause();
                            mToolsContainer.setVisibility(View.VISIBLE);

                            break;

                        default:
                            break;
                    }

                    return true;
                }

                return false;
            }
        });

        // setup play button.
        mPlayButton = findViewById(R.id.preview_play_button);
        // The narration thread is started only from the rewound position so the audio lines up
        // with the video's start; it idles until the video reports playing, so starting it before
        // start() is harmless.
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mVideoView.getCurrentPosition() == 1 && mNarrationRecordFinished){
                    Thread playThread = new NarrationPlayThread(NarrationPlayThread.class.getSimpleName());
                    playThread.start();
                }

                mVideoView.start();

                mToolsContainer.setVisibility(View.GONE);
            }
        });

        // setup capture thumb button
        mCaptureThumbButton = findViewById(R.id.preview_capture_thumb_button);
        mCaptureThumbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getFrameAtTime expects microseconds while the position is in milliseconds, so
                // 2500 ms becomes 2,500,000 µs; OPTION_CLOSEST_SYNC takes the nearest key frame,
                // so the picture may differ slightly from the paused frame.
                Bitmap thumb = mMediaMetadataRetriever.getFrameAtTime(mVideoView.getCurrentPosition() * 1000,
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // A null frame keeps the previous thumbnail; a new frame replaces it and the old
                // bitmap is recycled first.
                if(thumb != null){
                    if(mThumbBitmap != null){
                        mThumbBitmap.recycle();
                        mThumbBitmap = null;
                    }

                    mThumbBitmap = thumb;

                    mThumbImageView.setImageBitmap(thumb);
                }
            }
        });

        mThumbImageView = (ImageView) findViewById(R.id.preview_thumb_image_view);

        // audio parameters
        mAudioHelper = AudioHelper.getInstance();

        // setup record audio button
        mAudioRecordBtn = (ImageButton) findViewById(R.id.preview_audio_record_btn);
        // The button works as a toggle whose selected state means "a narration exists". Pressing
        // it while unselected starts a take, releasing it ends the take, and releasing it while
        // selected deletes the narration.
        mAudioRecordBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setPressed(true);

                        if(!v.isSelected()){
                            PaikuLog.w(TAG, "start record audio");

                            // play video muted
                            mVideoView.mute();
                            // Rewinding to 1 ms before starting keeps the recorded audio aligned
                            // with the video from its first frame.
                            mVideoView.seekTo(1);
                            mVideoView.start();

                            mToolsContainer.setVisibility(View.GONE);

                            // start record audio.
                            mNarrationRecording = true;
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        v.setPressed(false);

                        // Cleared before either branch so the record thread stops reading at once,
                        // including when the narration is being deleted.
                        mNarrationRecording = false;

                        if(!v.isSelected()){
                            PaikuLog.w(TAG, "stop record audio");
                            // stop record audio.
                            mNarrationRecordFinished = true;
                            mLastPlayPosition = 1;
                            mVideoView.pause();
                            mVideoView.seekTo(mLastPlayPosition);

                            mToolsContainer.setVisibility(View.VISIBLE);

                            v.setSelected(true);

                            // Releasing the recorder also ends the record thread's loop, which
                            // closes the file before the playback track is created.
                            releaseAudioRecordAndTrack();

                            createAudioTrack();
                        }else{
                            PaikuLog.w(TAG, "delete recorded audio");

                            // Must be cleared before createAudioRecord, or the new record thread
                            // would see the finished flag and exit at once.
                            mNarrationRecordFinished = false;

                            File file = new File(getNarrationRawFilePath());
                            if(file.exists()){
                                file.delete();
                            }

                            mVideoView.unmute();

                            v.setSelected(false);

                            releaseAudioRecordAndTrack();

                            createAudioRecord();
                        }

                        break;

                    default:
                        break;
                }

                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause resets the saved position to 1, so coming back always shows the start of the
        // video.
        mVideoView.seekTo(mLastPlayPosition);

        // A narration that leaving the screen ended is kept, as a release of the button keeps it.
        if(mNarrationRecordFinished){
            mAudioRecordBtn.setSelected(true);
        }

        if(mAudioRecordBtn.isSelected()){
            // narration recorded, prepare playback
            createAudioTrack();
        }else{
            // no narration yet, prepare recording
            createAudioRecord();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mLastPlayPosition = mVideoView.getCurrentPosition();
        mToolsContainer.setVisibility(View.VISIBLE);

        // A take cut short by leaving the screen is ended here, so the record thread stops and
        // onResume treats the narration as kept.
        if(mNarrationRecording){
            mNarrationRecording = false;
            mNarrationRecordFinished = true;
        }

        mLastPlayPosition = 1;

        // Releasing both lets the worker threads' null checks end their loops while the screen is
        // hidden.
        releaseAudioRecordAndTrack();
    }

    @Override
    public void onBackPressed() {
        prepareToBack();
    }

    /**
     * Keeps the MediaPlayer handed over in onPrepared so volume can be changed, and remembers the
     * mute state so it can be reapplied whenever the player is prepared again.
     */
    private static class PreviewVideoView extends VideoView implements MediaPlayer.OnPreparedListener {
        private MediaPlayer mediaPlayer;
        private boolean mIsMute = false;

        public PreviewVideoView(Context context) {
            super(context);
            setOnPreparedListener(this);
        }

        public PreviewVideoView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOnPreparedListener(this);
        }

        public PreviewVideoView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setOnPreparedListener(this);
        }

        /**
         * Reapplies the remembered mute state each time a player is prepared, so a replay started
         * during a take stays silent.
         */
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            this.mediaPlayer = mediaPlayer;

            if(mIsMute){
                mute();
            }else{
                unmute();
            }
        }

        public void mute(){
            mIsMute = true;
            setVolume(0);
        }

        public void unmute(){
            mIsMute = false;
            setVolume(100);
        }

        /**
         * Maps a 0–100 amount to a logarithmic gain of 1 - ln(100 - amount) / ln(100). At 100 the
         * log term is skipped, giving 1.0; at 0 it gives 0.0; at 50 it gives about 1 - 3.912 /
         * 4.605 ≈ 0.15.
         */
        private void setVolume(int amount) {
            float volume = (float) (1.0 - ((100 - amount > 0) ? Math.log(100 - amount) : 0.0) / Math
                    .log(100.0));
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * Re-lays the video view so it fits inside its parent with its own aspect ratio kept and is
     * centered on the other axis.
     */
    private class OnVideoViewLayoutChangeListener implements View.OnLayoutChangeListener {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            PaikuLog.d(TAG, left + ", " + top + ", " + right +
                    ", " + bottom + ", " + oldLeft + ", " + oldTop +
                    ", " + oldRight + ", " + oldBottom);

            if(left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom){
                int parentWidth = ((View) v.getParent()).getWidth();
                int parentHeight = ((View) v.getParent()).getHeight();

                int width = right - left;
                int height = bottom - top;

                float aspectRation = (float)width / height;
                float parentAspectR = (float)parentWidth / parentHeight;

                int newLeft, newTop, newRight, newBottom;
                // A view wider than its parent fills the width and is centered vertically. For
                // example, a 1080 x 608 view in a 1080 x 1080 parent (1.776 > 1.0) gives a height
                // of 1080 / 1.776 ≈ 608, so top = 236 and bottom = 844.
                if(aspectRation > parentAspectR){
                    newLeft = 0;
                    newRight = parentWidth;

                    int newHeight = (int) (newRight / aspectRation);
                    newTop = (parentHeight - newHeight) / 2;
                    newBottom = (parentHeight + newHeight) / 2;
                }else{
                    newTop = 0;
                    newBottom = parentHeight;

                    int newWidth = (int) (newBottom * aspectRation);
                    newLeft = (parentWidth - newWidth) / 2;
                    newRight = (parentWidth + newWidth) / 2;
                }

                // Calling layout() fires this listener again; this check stops that second pass
                // once the bounds already match the fitted ones.
                if(left != newLeft || top != newTop || right != newRight || bottom != newBottom){
                    mVideoView.layout(newLeft, newTop, newRight, newBottom);
                }
            }
        }
    }

    private class OnPreviewBackBtnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            prepareToBack();
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside, so the user must choose: re-record
     * deletes the video and narration files and reopens the camera, while cancel keeps this screen
     * as it is.
     */
    private void prepareToBack() {
        android.app.AlertDialog.Builder dlgBuilder = new android.app.AlertDialog.Builder(this);

        dlgBuilder.setCancelable(false);
        dlgBuilder.setTitle(R.string.hint);
        dlgBuilder.setMessage(R.string.would_re_record);
        dlgBuilder.setPositiveButton(R.string.re_record, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // delete video file
                File videoFile = new File(mVideoFilePath);
                if(videoFile.exists()){
                    videoFile.delete();
                }

                // delete narration file
                File rawAudioFile = new File(getNarrationRawFilePath());
                if(rawAudioFile.exists()){
                    rawAudioFile.delete();
                }

                // go back to the camera
                restartCamera();

                // Finishing after starting the camera removes this preview from the back stack.
                finish();
            }
        });
        dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });

        dlgBuilder.show();
    }

    private void restartCamera() {
        startActivity(new Intent(this, PaikuCameraActivity.class));
    }

    /**
     * Saves the chosen or default thumbnail, then either publishes the video directly or, when a
     * narration exists, merges it into a new file first and publishes that.
     */
    private class OnFinishPreviewBtnClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(mThumbBitmap == null){
                // With no frame picked by the user, the frame at 1000 µs (1 ms) is used as the
                // thumbnail.
                Bitmap thumb = mMediaMetadataRetriever.getFrameAtTime(1000L);
                if(thumb != null){
                    if(mThumbBitmap != null){
                        mThumbBitmap.recycle();
                        mThumbBitmap = null;
                    }

                    mThumbBitmap = thumb;
                }
            }

            String thumbFilePath = null;
            if(mThumbBitmap != null){
                // store thumb bitmap
                thumbFilePath = PaikuGlobalDef.PAIKU_MY_VIDEO_THUMB_PATH + MD5Check.encode(mVideoFilePath) + ".kaj";

                // The small thumbnail's longest side is 240 px on HD devices and 160 px otherwise;
                // both files are named from the MD5 of the video path.
                int w = 240,h = 240;
                if(!PaikuUtils.misHD) {
                    w = 160;
                    h = 160;
                }
                Bitmap newBitmap = PaikuUtils.resizeBitmap(mThumbBitmap, Math.max(w, h));
                if(newBitmap != null){
                    PaikuUtils.saveBitmaptoPNGFile(newBitmap, thumbFilePath);
                }

                // store full screen thumb.
                thumbFilePath = PaikuGlobalDef.PAIKU_MY_VIDEO_THUMB_PATH + MD5Check.encode(mVideoFilePath) + "_no_resize.kaj";
                PaikuUtils.saveBitmaptoPNGFile(mThumbBitmap, thumbFilePath);
            }

            // Final copy for the inner classes; by this point it holds the unresized "_no_resize"
            // path, or null if no frame could be read.
            final String theThumbFilePath = thumbFilePath;

            if(mAudioRecordBtn.isSelected() && mVideoFilePath != null){
                // start process video file, merge the narration with video file.
                final int last = mVideoFilePath.lastIndexOf(".mp4");
                if(last >= 0) {
                    // final path
                    final String outputFilePath = mVideoFilePath.substring(0, last) + "_n" + ".mp4";

                    final ProgressDialog waitingDialog = new ProgressDialog(VideoPreviewActivity.this);
                    waitingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    waitingDialog.setMax(100);
                    waitingDialog.setCancelable(false);

                    // Created on the main thread, so callbacks from the merge thread are handled
                    // on the UI thread. Message 0 carries the percentage in arg1, and message 1
                    // means the merge is done.
                    final Handler ffmpegHandler = new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            switch(msg.what){
                                case 1:    // mux finished
                                    if(waitingDialog != null && waitingDialog.isShowing()){
                                        waitingDialog.dismiss();
                                    }

                                    // delete the raw narration file
                                    File file = new File(getNarrationRawFilePath());
                                    if(file.exists()){
                                        file.delete();
                                    }

                                    // The merged file replaces the original video path in the
                                    // extras passed to the publish screen.
                                    gotoPublish(outputFilePath, theThumbFilePath);

                                    break;

                                case 0:    // mux progress
                                    if(waitingDialog != null && waitingDialog.isShowing()){
                                        waitingDialog.setProgress(msg.arg1);
                                    }

                                    break;

                                default:
                                    break;
                            }
                        }
                    };

                    final PaikuFFmpeg paikuFFmpeg = new PaikuFFmpeg();
                    paikuFFmpeg.setOnMuxFinishedListener(new PaikuFFmpeg.OnMuxFinishedListener() {
                        @Override
                        public void onMuxProgressUpdate(int percent) {
                            ffmpegHandler.sendMessage(ffmpegHandler.obtainMessage(0, percent, 0));
                        }

                        @Override
                        public void onMuxFinished() {
                            ffmpegHandler.sendEmptyMessage(1);
                        }
                    });
                    // The merge runs off the main thread so the progress dialog can keep updating
                    // while it works.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            paikuFFmpeg.addNarrationAudio(mVideoFilePath, getNarrationRawFilePath(), outputFilePath);
                        }
                    }).start();

                    waitingDialog.show();
                }
            }else{
                // goto publish
                gotoPublish(null, theThumbFilePath);
            }
        }
    }

    private void createAudioRecord(){
        // The argument 0 is passed straight to the helper; creating the recorder also starts the
        // capture path so a take can begin as soon as the button is pressed.
        mAudioHelper.createAudioRecord(0);
        startAudioRecording();
    }

    private void createAudioTrack(){
        mAudioHelper.createAudioTrack();
    }

    private void releaseAudioRecordAndTrack(){
        if(mAudioHelper != null){
            mAudioHelper.releaseAudioRecord();
            mAudioHelper.releaseAudioTrack();
        }
    }

    private void startAudioRecording(){
        // A new writer thread is started only when none is alive, so repeated onResume calls do
        // not open the narration file twice.
        if(mNarrationRecordingThread == null || !mNarrationRecordingThread.isAlive()){
            mNarrationRecordingThread = new NarrationRecordThread(NarrationRecordThread.class.getSimpleName());
            mNarrationRecordingThread.start();
        }

        mAudioHelper.startAudioRecording();
    }

    /**
     * Copies raw bytes from the recorder into the narration file for as long as no take has
     * finished and the recorder exists; between takes it loops without reading.
     */
    private class NarrationRecordThread extends Thread{
        public NarrationRecordThread(String simpleName) {
            super(simpleName);
        }

        @Override
        public void run() {
            FileOutputStream fos = null;
            try {
                // Opening the stream truncates any earlier narration file. If opening fails,
                // samples are still read but discarded.
                fos = new FileOutputStream(getNarrationRawFilePath());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            byte[] tmpBuf = new byte[mAudioHelper.getRecordBufferSize()];

            // The recorder is looked up once a turn: releasing the button clears it on the main
            // thread.
            AudioRecord audioRecord;
            while (!mNarrationRecordFinished && (audioRecord = mAudioHelper.getAudioRecord()) != null) {
                if(mNarrationRecording){
                    int numSampleRead = audioRecord.read(tmpBuf, 0, tmpBuf.length);
                    if (numSampleRead > 0 && fos != null) {
                        // write to file.
                        try {
                            fos.write(tmpBuf, 0, numSampleRead);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Closing happens only after the loop exits, so the file is complete once the finished
            // flag is set or the recorder has been released.
            if(fos != null){
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reuses the incoming extras so every original key reaches the publish screen, overriding the
     * video path only when a merged file exists and the thumbnail path only when one was saved.
     */
    private void gotoPublish(String updatedVideoPath, String thumbPath) {
        Intent intent = new Intent(this, VideoPublishActivity.class);
        Bundle bundle = getIntent().getExtras();
        if(updatedVideoPath != null){
            bundle.putString("paiku_node_key_video_url", updatedVideoPath);
        }
        if(thumbPath != null){
            bundle.putString("paiku_node_key_thumb_url", thumbPath);
        }
        intent.putExtras(bundle);
        // For the QZONE purpose the original intent's data URI is forwarded as well.
        if(bundle.getInt("paiku_node_key_video_purpose") == PaikuNode.VideoPurpose.QZONE){
            intent.setData(getIntent().getData());
        }
        startActivity(intent);

        // Finishing means back from the publish screen does not return to this preview.
        finish();
    }

    /**
     * Streams the raw narration file to the audio track in chunks of the play buffer size while
     * the video is playing, and stops at end of file or when the track is released.
     */
    private class NarrationPlayThread extends Thread{
        public NarrationPlayThread(String simpleName) {
            super(simpleName);
        }

        @Override
        public void run() {
            if(mNarrationRecordFinished){
                byte[] tmpBuf = new byte[mAudioHelper.getPlayBufferSize()];

                String fileName = getNarrationRawFilePath();
                File dstFile = new File(fileName);
                if(dstFile.exists()){
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(fileName);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    mAudioHelper.startAudioPlay();

                    while(fis != null && mAudioHelper.getAudioTrack() != null){
                        // Waiting here while the video is paused holds the narration at the same
                        // point as the picture.
                        if(!mVideoView.isPlaying()){
                            continue;
                        }

                        int readNum = 0;
                        try {
                            readNum = fis.read(tmpBuf);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        // looked up once: leaving the screen clears it on the main thread
                        AudioTrack audioTrack = mAudioHelper.getAudioTrack();
                        if(readNum > 0 && audioTrack != null){
                            // start play audio
                            audioTrack.write(tmpBuf, 0, readNum);
                        }else{
                            // A read of zero or -1 (end of file) or a released track ends
                            // playback.
                            break;
                        }
                    }

                    if(fis != null){
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Creates the temp directory if needed and names the file from the absolute hash of the video
     * path, so the record thread, the play thread, the merge and the delete paths all reach the
     * same file for a given video.
     */
    private String getNarrationRawFilePath(){
        // get raw file path.
        String pathName = PaikuGlobalDef.PAIKU_TMP_PATH;
        File dstPath = new File(pathName);
        dstPath.mkdirs();
        File dstFile = new File(pathName, "narration_" +
                Math.abs(mVideoFilePath.hashCode()) + ".raw");
        return dstFile.getAbsolutePath();
    }
}
