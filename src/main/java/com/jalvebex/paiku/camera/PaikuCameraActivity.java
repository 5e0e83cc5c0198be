/*
 * Records a short, square video from the camera and microphone while the user holds a finger on
 * the preview, one segment per press, and then hands the result to VideoPreviewActivity. The first
 * touch calls prepareForRecord, which picks the output file, creates a PaikuFFmpeg recorder and
 * locks the video orientation and size; later touches resume and pause segments. Preview frames
 * from CameraPreviewCallback and audio from RecordThread go to the recorder only while the
 * volatile mIsRecording flag is set. Their timestamps are built from mLastSegmentDuration plus the
 * open segment's time, scaled by the shot mode. Recording ends at 30 s of output time or on the
 * finish button, and onMuxFinished then launches the preview with the file path and size.
 */
package com.jalvebex.paiku.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jalvebex.paiku.R;
import com.jalvebex.paiku.Utils.PaikuGlobalDef;
import com.jalvebex.paiku.Utils.PaikuLog;
import com.jalvebex.paiku.Utils.PaikuPreference;
import com.jalvebex.paiku.Utils.PaikuUtils;
import com.jalvebex.paiku.content.PaikuNode;
import com.jalvebex.paiku.ffmpeg.PaikuFFmpeg;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Serves as both the muxer's listener and the camera helper's callback: PaikuFFmpeg calls
 * onMuxFinished and onMuxProgressUpdate, and CameraHelper calls onCameraInitFinish.
 */
public class PaikuCameraActivity extends Activity implements PaikuFFmpeg.OnMuxFinishedListener,
        CameraHelper.CameraHelperCallback
{
    private final static String TAG = PaikuCameraActivity.class.getSimpleName();

    private static final boolean USE_HARDWARE_ENCODING = false;
    private static final int STREAM_FRAME_RATE = 25;
    /**
     * The limit is in output time, not wall time: getDurationOfCurrentSegmentSoFar scales by mode,
     * so slow mode reaches it after 10 s of holding and fast mode after 90 s. It is also the
     * progress bar's maximum.
     */
    private static final long MAX_DURATION_MILLIS = 30 * 1000;// 30s
    /**
     * The same factor scales segment timestamps and sets how many silent audio chunks are offered
     * per read in slow and fast modes.
     */
    private static final int SPEED_FAST_AND_SLOW_MODE = 3;

    private MediaCodec mMediaCodec;
    private int mLastFrameIndexForHardwareEncoding = -1;

    private CameraHelper mCameraHelper;
    private AudioHelper mAudioHelper;
    private CameraPreview mPreview;

    private PaikuFFmpeg mPaikuFFmpeg;
    private int mVideoWidth;
    private int mVideoHeight;

    private File mSavedVideoFile;

    private OrientationEventListener mOrientationEvenListener;

    private CameraTopBar mTopBar;
    private ImageView mGuideImageView;
    private View mCameraGuideLayout;
    private ProgressBar mRecordingProgressBar;

    private Button mBtnNormalMode;
    private Button mBtnFastMode;
    private Button mBtnSlowMode;
    private Button mBtnBackwardMode;
    private RecordThread mAudioRecordingThread;

    private ArrayList<View> mViewsShouldRotate = new ArrayList<View>();

    /**
     * Set on the UI thread by touch handling and read by the audio thread and the frame callback;
     * volatile so the reader thread sees each change.
     */
    private volatile boolean mIsRecording = false;

    /**
     * Sum of the mode-scaled lengths of all closed segments, in ms; prepareForRecord zeroes it and
     * pauseRecord grows it.
     */
    private long mLastSegmentDuration;
    /**
     * Wall-clock start of the open segment; 0 means no segment clock runs, and
     * getDurationOfCurrentSegmentSoFar starts one on first use.
     */
    private long mCurrentSegmentStartTime;

    /**
     * Latest rounded device orientation from the listener, always 0, 90, 180 or 270.
     */
    private int mDeviceOrientation = 0;
    /**
     * Copied from mDeviceOrientation once per recording in prepareForRecord, so turning the device
     * mid-recording doesn't change the video's shape.
     */
    private int mVideoOrientation = 0;
    /**
     * Degrees passed with each frame to offerRawFrame, recomputed on every resumeRecord from the
     * camera's mounting and mVideoOrientation.
     */
    private int mPreviewDataShouldRotate = 0;

    /**
     * Chunk length in samples for the audio thread; each chunk is twice this many bytes.
     */
    private int mAudioSamplesNum = 0;

    private ProgressDialog mWaitingDialog;

    // 0: normal, 1: shared from a Tencent intent
    private int mVideoPurpose = PaikuNode.VideoPurpose.DEFAULT;

    private int mCameraMode = PaikuCameraShotMode.NORMAL; // select the first
                                                          // mode by default
    private boolean mDestroyed = false;

    /**
     * Values stored in mCameraMode; the timing code, the audio thread and the frame callback
     * branch on them.
     */
    public class PaikuCameraShotMode
    {
        public static final int NORMAL = 0;
        public static final int BACKWARD = 1;
        public static final int SLOW = 2;
        public static final int FAST = 3;
        public static final int MUSIC = 4;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Every native library is loaded before setContentView and before any PaikuFFmpeg is
        // created; a missing library makes loadLibrary throw, so onCreate fails.
        loadLibs();
        setContentView(R.layout.activity_camera);

        // When launched from a URI with the expected prefix, the video's purpose is changed so
        // that onMuxFinished forwards the launching intent.
        if (getTencentIntentData()) {
            mVideoPurpose = PaikuNode.VideoPurpose.QZONE;
        }

        mCameraHelper = CameraHelper.getInstance(this);
        mAudioHelper = AudioHelper.getInstance();

        mTopBar = (CameraTopBar) findViewById(R.id.camera_top_bar);
        mTopBar.setTitle(getResources().getString(R.string.title_activity_paiku_camera));

        // Custom Right bar button
        Button rightBarBtn = new Button(this);
        rightBarBtn.setBackgroundResource(R.color.clearColor);
        rightBarBtn.setText(R.string.video_preview);
        rightBarBtn.setOnClickListener(new OnFinishRecordingBtnClickListener());

        mTopBar.setRightBarButton(rightBarBtn);

        ImageButton leftBarBtn = new ImageButton(this);
        leftBarBtn.setBackgroundColor(getResources().getColor(R.color.clearColor));
        leftBarBtn.setImageResource(R.drawable.btn_camera_quit);
        leftBarBtn.setOnClickListener(new OnQuitRecordingBtnClickListener());

        mTopBar.setLeftBarButton(leftBarBtn);

        mGuideImageView = (ImageView) findViewById(R.id.iv_camera_guide);
        AnimationDrawable textAnim = (AnimationDrawable) mGuideImageView.getDrawable();
        textAnim.start();

        mRecordingProgressBar = (ProgressBar) findViewById(R.id.recording_progressBar);
        // Progress is kept in ms of output time, so the bar's max is the 30 s limit, and
        // finishRecord and onMuxFinished read the recorded length back from it.
        mRecordingProgressBar.setMax((int) MAX_DURATION_MILLIS);
        mRecordingProgressBar.setProgress(0);

        mCameraGuideLayout = findViewById(R.id.camera_guide_layout);
        mViewsShouldRotate.add(mCameraGuideLayout);

        Button cameraBtnSwitch = (Button) findViewById(R.id.camera_tool_btn_switch);
        mViewsShouldRotate.add(cameraBtnSwitch);
        cameraBtnSwitch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                // The camera can't be switched during a segment, but between segments it can.
                if (!mIsRecording) {
                    mCameraHelper.switchCamera();
                }
            }
        });

        // Setup Mode Buttons
        mBtnNormalMode = (Button) findViewById(R.id.btn_normal_mode);
        mBtnFastMode = (Button) findViewById(R.id.btn_fast_mode);
        mBtnSlowMode = (Button) findViewById(R.id.btn_slow_mode);
        mBtnBackwardMode = (Button) findViewById(R.id.btn_invert_mode);

        mBtnNormalMode.setOnClickListener(mCameraModeBtnClickListener);
        mBtnFastMode.setOnClickListener(mCameraModeBtnClickListener);
        mBtnSlowMode.setOnClickListener(mCameraModeBtnClickListener);
        mBtnBackwardMode.setOnClickListener(mCameraModeBtnClickListener);

        // Runs the mode listener once, so the normal button is selected and the title set earlier
        // is replaced by the normal mode's title.
        mBtnNormalMode.performClick();

        FrameLayout layout = (FrameLayout) findViewById(R.id.camera_preview);
        DisplayMetrics display = getResources().getDisplayMetrics();

        ViewGroup.LayoutParams layoutParams = layout.getLayoutParams();
        // The preview area is square, with the screen's width on each side; CameraPreview then
        // scales the surface inside it.
        layoutParams.width = display.widthPixels;
        layoutParams.height = display.widthPixels;
        layout.setLayoutParams(layoutParams);

        layout.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hold to record: touch-down opens or resumes a segment, and lifting, cancelling
                // or leaving closes it.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        PaikuLog.w(TAG, "recording resume");
                        resumeRecord();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE: {
                        if (!isFinishing() && !mDestroyed) {
                            PaikuLog.w(TAG, "recording pause");
                            pauseRecord();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // Consuming the down event is what lets this view receive the matching up or
                // cancel event.
                return true;

            }
        });

        mTopBar.bringToFront();

        // The device orientation, rounded to a right angle, that prepareForRecord fixes for each
        // recording. Lying flat (unknown) keeps the last one.
        mOrientationEvenListener = new OrientationEventListener(this)
        {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    // Rounds to the nearest right angle: 44 gives 0, 46 gives 90, 314 gives 270,
                    // and 315 gives 360, which % 360 turns into 0.
                    mDeviceOrientation = (orientation + 45) / 90 * 90 % 360;
                }
            }
        };
        mOrientationEvenListener.enable();
    }

    @Override
    protected void onDestroy() {
        // disable the o-listener on destroyed
        if (mOrientationEvenListener != null) {
            mOrientationEvenListener.disable();
            mOrientationEvenListener = null;
        }

        mPaikuFFmpeg = null;
        PaikuLog.d(TAG, "onDestroy");

        // Checked by the touch handler and finishRecord before pausing or showing a dialog.
        mDestroyed = true;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Camera and microphone are given up while in the background, and onResume reopens both.
        mCameraHelper.releaseCamera();

        if (mAudioHelper != null && mAudioHelper.getAudioRecord() != null) {
            releaseAudioRecord();
        }

        if (mPaikuFFmpeg != null) {
            // Muxing is suspended, not ended, so an unfinished recording can go on after onResume.
            mPaikuFFmpeg.suspendMuxThread();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mCameraHelper.initDefaultCamera();

        if (mAudioHelper != null && mAudioHelper.getAudioRecord() == null) {
            // Creating the recorder also starts the audio reader thread.
            createAudioRecord();
        }

        if (mPaikuFFmpeg != null) {
            mPaikuFFmpeg.resumeMuxThread();
        }
    }

    @Override
    public void onBackPressed() {
        // Once a recording exists, the user must confirm before it is discarded; otherwise the
        // screen closes at once.
        if (mPaikuFFmpeg != null) {
            prepareToQuitRecording();
        } else {
            abandonRecord();
            super.onBackPressed();
        }
    }

    private class OnQuitRecordingBtnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            if (mPaikuFFmpeg != null) {
                prepareToQuitRecording();
            } else {
                abandonRecord();
                finish();
            }
        }
    }

    private class OnFinishRecordingBtnClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v) {
            PaikuLog.d(TAG, "finish recording clicked");
            // pauseRecord first closes any open segment, so its length counts toward the 2000 ms
            // minimum and, in backward mode, the segment is handed over before the recording ends.
            pauseRecord();
            finishRecord();
        }
    }

    private View.OnClickListener mCameraModeBtnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // Clicks are ignored while a segment runs; between segments the mode can change, and
            // each segment's times scale by the mode in force while it runs.
            if (!mIsRecording) {
                switch (v.getId()) {
                    case R.id.btn_normal_mode: {
                        mCameraMode = PaikuCameraShotMode.NORMAL;
                        mBtnNormalMode.setSelected(true);
                        mBtnFastMode.setSelected(false);
                        mBtnSlowMode.setSelected(false);
                        mBtnBackwardMode.setSelected(false);

                        mTopBar.setTitle(getString(R.string.str_camera_mode_normal));
                        break;
                    }
                    case R.id.btn_invert_mode: {
                        mCameraMode = PaikuCameraShotMode.BACKWARD;
                        mBtnNormalMode.setSelected(false);
                        mBtnFastMode.setSelected(false);
                        mBtnSlowMode.setSelected(false);
                        mBtnBackwardMode.setSelected(true);

                        mTopBar.setTitle(getString(R.string.str_camera_mode_inverse));
                        break;
                    }

                    case R.id.btn_slow_mode: {
                        mCameraMode = PaikuCameraShotMode.SLOW;
                        mBtnNormalMode.setSelected(false);
                        mBtnFastMode.setSelected(false);
                        mBtnSlowMode.setSelected(true);
                        mBtnBackwardMode.setSelected(false);

                        mTopBar.setTitle(getString(R.string.str_camera_mode_slow));
                        break;
                    }

                    case R.id.btn_fast_mode: {
                        mCameraMode = PaikuCameraShotMode.FAST;
                        mBtnNormalMode.setSelected(false);
                        mBtnFastMode.setSelected(true);
                        mBtnSlowMode.setSelected(false);
                        mBtnBackwardMode.setSelected(false);

                        mTopBar.setTitle(getString(R.string.str_camera_mode_fast));
                        break;
                    }

                    // Any other id falls back to normal mode.
                    default:
                        mCameraMode = PaikuCameraShotMode.NORMAL;
                        mBtnNormalMode.setSelected(true);
                        mBtnFastMode.setSelected(false);
                        mBtnSlowMode.setSelected(false);
                        mBtnBackwardMode.setSelected(false);

                        mTopBar.setTitle(getString(R.string.str_camera_mode_normal));
                        break;
                }
            }

        }
    };

    @Override
    public void onCameraInitFinish() {
        // Each call replaces the previous preview view with a fresh one bound to the current
        // camera helper.
        FrameLayout layout = (FrameLayout) findViewById(R.id.camera_preview);
        if (mPreview != null) {
            layout.removeView(mPreview);
        }

        mPreview = new CameraPreview(this, mCameraHelper);
        layout.addView(mPreview);
    }

    /**
     * Holds one SurfaceView and lays it out to keep the camera's aspect ratio inside this view,
     * restarting the preview whenever the surface changes.
     */
    public class CameraPreview extends ViewGroup implements SurfaceHolder.Callback
    {
        private final static String TAG = "CameraPreview";
        private SurfaceHolder mHolder;
        private SurfaceView mSurfaceView;
        private CameraHelper mCameraHelper;

        public CameraPreview(Context context, CameraHelper camera) {
            super(context);

            mCameraHelper = camera;

            mSurfaceView = new SurfaceView(context);
            addView(mSurfaceView);

            mHolder = mSurfaceView.getHolder();
            if (mHolder != null) {
                mHolder.addCallback(this);
            }
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            PaikuLog.d(TAG, "src layout changed: " + changed + " - " + l + ", " + t + ", " + r + ", " + b);

            if (changed && getChildCount() != 0) {
                final View surfaceView = getChildAt(0);

                final Camera.Size previewSize = mCameraHelper.getPreviewSize();
                if (previewSize != null) {
                    // Width and height are swapped because the preview is shown turned a quarter,
                    // so a 640x480 camera size is laid out as 480 wide and 640 high.
                    final int previewWidth = previewSize.height;
                    final int previewHeight = previewSize.width;
                    final int width = r - l;
                    final int height = b - t;

                    int layoutLeft;
                    int layoutTop;
                    int layoutRight;
                    int layoutBottom;

                    // Aspect ratios are compared by cross-multiplying. Example: a 1080x1080 view
                    // and a 480x640 preview give 691200 >= 518400, so the width is filled,
                    // scaledHeight = 640*1080/480 = 1440, and the surface spans -180 to 1260,
                    // overflowing equally at top and bottom.
                    if (width * previewHeight >= height * previewWidth) {
                        // fill the width, center vertically
                        final int scaledHeight = previewHeight * width / previewWidth;
                        layoutLeft = 0;
                        layoutTop = (height - scaledHeight) / 2;
                        layoutRight = width;
                        layoutBottom = (height + scaledHeight) / 2;

                        PaikuLog.d(TAG,
                                "1dst layout: " + layoutLeft + ", " + layoutTop + ", " + layoutRight + ", "
                                        + layoutBottom);
                    } else {
                        // fill the height, center horizontally
                        final int scaledWidth = previewWidth * height / previewHeight;
                        layoutLeft = (width - scaledWidth) / 2;
                        layoutTop = 0;
                        layoutRight = (width + scaledWidth) / 2;
                        layoutBottom = height;

                        PaikuLog.d(TAG,
                                "2dst layout: " + layoutLeft + ", " + layoutTop + ", " + layoutRight + ", "
                                        + layoutBottom);
                    }

                    PaikuLog.d(TAG, "preview layout update");
                    surfaceView.layout(layoutLeft, layoutTop, layoutRight, layoutBottom);
                }
            }
        }

        public void surfaceCreated(SurfaceHolder holder) {
            PaikuLog.d(TAG, "surfaceCreated");
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            PaikuLog.d(TAG, "surfaceDestroyed");

            // Only the preview stops here; the camera itself is released in onPause.
            if (mCameraHelper != null) {
                mCameraHelper.stopPreview();
            }
        }

        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            PaikuLog.d(TAG, "surfaceChanged");

            if (mHolder.getSurface() == null) {
                /*
                 * preview surface does not exist
                 */
                return;
            }

            // The callback and surface are set between stop and start, so the restarted preview
            // draws to the new surface and delivers frames to a new CameraPreviewCallback.
            mCameraHelper.stopPreview();
            mCameraHelper.setupCameraPreview(holder, new CameraPreviewCallback());
            mCameraHelper.startPreview();
        }
    }

    private class CameraPreviewCallback implements Camera.PreviewCallback
    {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {

            // Frames keep arriving between segments but are offered to the recorder only while a
            // segment is open.
            if (mIsRecording) {
                // Output time since the recording began: closed segments plus the scaled time of
                // the open one, so paused gaps leave no hole in the video.
                long currentTS = mLastSegmentDuration + getDurationOfCurrentSegmentSoFar();

                mRecordingProgressBar.setProgress((int) currentTS);

                // Past 30000 ms the recording ends here, and the frame that crossed the limit is
                // not offered.
                if (currentTS > MAX_DURATION_MILLIS) {
                    pauseRecord();
                    finishRecord();
                } else {

                    // In backward mode a flag goes with each frame, and pauseRecord later calls
                    // inverseSegmentFinished.
                    boolean inverseMode = mCameraMode == PaikuCameraShotMode.BACKWARD;

                    mPaikuFFmpeg.offerRawFrame(data, currentTS, mPreviewDataShouldRotate, inverseMode);
                }
            }

            // Hands the buffer back to the camera for the next frame, whether or not this one was
            // used.
            camera.addCallbackBuffer(data);
        }
    }

    private void loadLibs() {
        System.loadLibrary("avutil-52");
        System.loadLibrary("avcodec-55");
        System.loadLibrary("avformat-55");
        System.loadLibrary("swscale-2");
        System.loadLibrary("swresample-0");
        System.loadLibrary("NativeFFmpeg");
    }

    /**
     * Runs on the first touch of a recording. Returns true only once startRecording has been
     * called; with no output file it shows a toast and returns false, so resumeRecord opens no
     * segment.
     */
    private boolean prepareForRecord() {
        boolean recorded = false;

        mSavedVideoFile = getOutputMediaFile();

        if (mSavedVideoFile == null) {
            PaikuUtils.Toast(this, R.string.toast_insert_sdcard, Toast.LENGTH_LONG);
        } else {
            mPaikuFFmpeg = new PaikuFFmpeg();
            mPaikuFFmpeg.setOnMuxFinishedListener(this);

            mVideoOrientation = mDeviceOrientation;

            final Camera.Size previewSize = mCameraHelper.getPreviewSize();
            if (previewSize != null) {
                mVideoWidth = previewSize.width;
                mVideoHeight = previewSize.height;

                // Upright recordings at 0 or 180 degrees swap the sides: a 640x480 preview gives a
                // 480x640 video, while at 90 or 270 it stays 640x480.
                if (mVideoOrientation % 180 == 0) {
                    mVideoWidth = previewSize.height;
                    mVideoHeight = previewSize.width;
                }

                final int encodeProfile = PaikuPreference.readEncodeProfile();

                mPaikuFFmpeg.startRecording(mSavedVideoFile.getAbsolutePath(), mVideoWidth, mVideoHeight, encodeProfile);

                // Fresh timing for the new recording: no closed segments and no running clock.
                mLastSegmentDuration = 0;
                mCurrentSegmentStartTime = 0;

                recorded = true;
            }

        }

        return recorded;
    }

    private void createAudioRecord() {
        // Takes the recorder's chunk length when a recording exists, and 1024 otherwise.
        mAudioSamplesNum = mPaikuFFmpeg != null ? mPaikuFFmpeg.getAudioSrcSamplesNum() : 1024;

        mAudioHelper.createAudioRecord(mAudioSamplesNum);

        PaikuLog.w(TAG, "create: " + mAudioSamplesNum);

        startAudioRecording();
    }

    private void startAudioRecording() {
        // Starts a reader thread only when none is alive, so repeated resumes can't stack readers.
        if ((mAudioRecordingThread == null) || !mAudioRecordingThread.isAlive()) {
            mAudioRecordingThread = new RecordThread(RecordThread.class.getSimpleName());
            mAudioRecordingThread.start();
        }

        mAudioHelper.startAudioRecording();
    }

    private void releaseAudioRecord() {
        if (mAudioHelper != null) {
            mAudioHelper.releaseAudioRecord();
        }
    }

    /**
     * Reads microphone data in a loop and offers it to the recorder in chunks of mAudioSamplesNum
     * * 2 bytes, with the chunk count scaled by the shot mode.
     */
    private class RecordThread extends Thread {
        /**
         * Chunks left over between reads in fast mode, so the one-in-three ratio holds across
         * reads.
         */
        int groupNumNotProcess = 0;

        public RecordThread(String threadName) {
            super(threadName);
        }

        @Override
        public void run() {
            // The buffer is sized once, from the helper's buffer size when the thread starts.
            byte[] audioData = new byte[mAudioHelper.getRecordBufferSize()];

            // The thread exits only when getAudioRecord() returns null. Reads continue while
            // paused, and the data is dropped unless mIsRecording is set. The recorder is looked up
            // once a turn, as onPause clears it on the main thread.
            AudioRecord audioRecord;
            while ((audioRecord = mAudioHelper.getAudioRecord()) != null) {
                int numSampleRead = audioRecord.read(audioData, 0, audioData.length);

                if (numSampleRead > 0 && mIsRecording) {
                    // A new chunk on each read; for 1024 samples it is 2048 bytes.
                    byte[] chunk = new byte[mAudioSamplesNum * 2];

                    // Normal mode cuts the whole read buffer into consecutive chunks and offers
                    // each in order, then goes back to reading.
                    if (mCameraMode == PaikuCameraShotMode.NORMAL) {
                        int offset = 0;
                        while (offset < audioData.length) {
                            System.arraycopy(audioData, offset, chunk, 0, chunk.length);
                            offset += chunk.length;
                            mPaikuFFmpeg.offerRawAudio(chunk);
                        }
                        continue;
                    }

                    // other modes offer silent chunks, scaled by the speed
                    int groupNum = (int) Math.ceil((double) numSampleRead / (mAudioSamplesNum * 2));

                    int newGroupNum = groupNum;

                    // Slow mode offers three chunks for each one, so 3 becomes 9. Fast mode offers
                    // one for every three and carries the rest: reads of 2, 2 and 2 give 0, 1 and
                    // 1 chunks, leaving 2, 1 and 0 pending.
                    if (mCameraMode == PaikuCameraShotMode.SLOW) {
                        newGroupNum = groupNum * SPEED_FAST_AND_SLOW_MODE;
                    } else if (mCameraMode == PaikuCameraShotMode.FAST) {
                        newGroupNum = (groupNumNotProcess + groupNum) / SPEED_FAST_AND_SLOW_MODE;
                        groupNumNotProcess = (groupNumNotProcess + groupNum) % SPEED_FAST_AND_SLOW_MODE;
                    }

                    for (int i = 0; i < newGroupNum; i++) {
                        mPaikuFFmpeg.offerRawAudio(chunk);
                    }
                }

            }
        }
    }

    /**
     * Output-time length of the open segment in ms, starting its clock if none runs. Fast divides
     * wall time by 3 (9000 ms gives 3000), slow multiplies by 3 (2000 ms gives 6000), and other
     * modes pass it through.
     */
    private long getDurationOfCurrentSegmentSoFar() {
        if (mCurrentSegmentStartTime == 0) {
            mCurrentSegmentStartTime = System.currentTimeMillis();
        }

        final long duration = System.currentTimeMillis() - mCurrentSegmentStartTime;

        switch (mCameraMode) {
            case PaikuCameraShotMode.FAST:
                return duration / SPEED_FAST_AND_SLOW_MODE;

            case PaikuCameraShotMode.SLOW:
                return duration * SPEED_FAST_AND_SLOW_MODE;

            default:
                return duration;
        }
    }

    /**
     * Opens a segment, preparing the recording first on the first touch. It fixes the frame
     * rotation for this segment and only then sets mIsRecording.
     */
    private void resumeRecord() {
        if (mPaikuFFmpeg == null) {
            if (!prepareForRecord()) {
                return;
            }
        }

        // Starts the segment clock at touch time rather than at the first frame.
        if (mCurrentSegmentStartTime == 0) {
            mCurrentSegmentStartTime = System.currentTimeMillis();
        }

        // If closed segments already pass the limit, the recording ends instead of opening another
        // segment.
        if (mLastSegmentDuration > MAX_DURATION_MILLIS) {
            pauseRecord();
            finishRecord();
        } else {
            Camera.CameraInfo cameraInfo = mCameraHelper.getCameraInfo();

            // Rotation from the sensor's mounting to the locked video orientation. Front, 270 and
            // 90: (270 - 90) gives 180. Front, 90 and 270: -180, because Java's % keeps the sign,
            // then +360 gives 180. Back, 90 and 90: (90 + 90 + 360) % 360 gives 180.
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                mPreviewDataShouldRotate = (cameraInfo.orientation - mVideoOrientation) % 360;
                mPreviewDataShouldRotate = (mPreviewDataShouldRotate + 360) % 360;
            } else { // back-facing
                mPreviewDataShouldRotate = (cameraInfo.orientation + mVideoOrientation + 360) % 360;
            }

            // Set after the rotation is ready, because the frame callback reads both.
            mIsRecording = true;

            mCameraGuideLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Closes the open segment; nothing happens when none is open, so calling it twice is harmless.
     */
    private void pauseRecord() {
        if (mIsRecording) {

            mCameraGuideLayout.setVisibility(View.VISIBLE);

            mIsRecording = false;

            // The scaled length is added and the clock reset, so the next resume times a new
            // segment from zero.
            mLastSegmentDuration += getDurationOfCurrentSegmentSoFar();
            mCurrentSegmentStartTime = 0;

            if (mCameraMode == PaikuCameraShotMode.BACKWARD && mPaikuFFmpeg != null) {
                // Backward recordings are handed to the recorder one segment at a time.
                mPaikuFFmpeg.inverseSegmentFinished();
            }
        }
    }

    /**
     * Ends the recording and waits for muxing, or explains why it can't end yet; the recording
     * stays open after either toast.
     */
    private void finishRecord() {
        if (mPaikuFFmpeg == null) {
            PaikuUtils.Toast(this, R.string.record_nothind, Toast.LENGTH_LONG);
        } else if (mRecordingProgressBar.getProgress() < 2000) {
            PaikuUtils.Toast(this, R.string.record_more, Toast.LENGTH_LONG);
        } else {
            mIsRecording = false;
            // The microphone is released before muxing is awaited.
            releaseAudioRecord();

            if (!mPaikuFFmpeg.isMuxAccomplished()) {
                // A non-cancellable dialog from 0 to 100, fed by onMuxProgressUpdate and dismissed
                // in onMuxFinished.
                mWaitingDialog = new ProgressDialog(this);

                mWaitingDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mWaitingDialog.setMax(100);
                mWaitingDialog.setCancelable(false);

                if (!isFinishing() && !mDestroyed) {
                    mWaitingDialog.show();
                }
            } else {
                onMuxFinished();
            }

            // Ended only now: the muxer calls onMuxFinished from its own thread, which could
            // otherwise come before the check above and open the preview twice.
            mPaikuFFmpeg.endRecording();
        }
    }

    /**
     * Asks before throwing a recording away: Quit discards it and closes the screen, and Cancel
     * leaves everything as it was.
     */
    private void prepareToQuitRecording() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setCancelable(false);
        dlgBuilder.setTitle(R.string.hint);
        dlgBuilder.setMessage(R.string.would_quit_recording);

        dlgBuilder.setPositiveButton(R.string.quit, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                abandonRecord();
                finish();
            }
        });

        dlgBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        dlgBuilder.show();

    }

    /**
     * The listener is detached first, so a mux that completes later won't open the preview; then
     * the recorder and microphone stop and the output file is deleted if it was written.
     */
    private void abandonRecord() {
        mIsRecording = false;

        if (mPaikuFFmpeg != null) {
            mPaikuFFmpeg.setOnMuxFinishedListener(null);
            mPaikuFFmpeg.abandonRecording();
        }

        releaseAudioRecord();

        if (mSavedVideoFile != null && mSavedVideoFile.exists()) {
            mSavedVideoFile.delete();
            mSavedVideoFile = null;
        }
    }

    /**
     * Opens VideoPreviewActivity with the file path, duration and size, then closes this screen.
     */
    @Override
    public void onMuxFinished() {
        if (mWaitingDialog != null) {
            mWaitingDialog.dismiss();
        }

        Intent intent = new Intent(this, VideoPreviewActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("paiku_node_key_video_url", mSavedVideoFile.getAbsolutePath());
        bundle.putInt("paiku_node_key_shot_mode", 0);
        // Whole seconds of output time from the progress bar: 12500 ms gives 12.
        bundle.putInt("paiku_node_key_video_duration", mRecordingProgressBar.getProgress() / 1000);
        bundle.putInt("paiku_node_key_video_width", mVideoWidth);
        bundle.putInt("paiku_node_key_video_height", mVideoHeight);
        bundle.putInt("paiku_node_key_video_purpose", mVideoPurpose);
        intent.putExtras(bundle);

        // For the alternate purpose, the launching intent's extras and URI are passed on as well.
        if (mVideoPurpose == PaikuNode.VideoPurpose.QZONE) {
            intent.putExtras(getIntent());
            intent.setData(getIntent().getData());
        }

        startActivity(intent);
        finish();
    }

    @Override
    public void onMuxProgressUpdate(int progress) {
        // Only a showing dialog is updated; progress reported before finishRecord shows one is
        // dropped.
        if ((mWaitingDialog != null) && mWaitingDialog.isShowing()) {
            mWaitingDialog.setProgress(progress);
        }
    }

    /**
     * True when the launch URI starts with the fixed prefix; false when there is no URI.
     */
    private boolean getTencentIntentData() {
        boolean isThirdLogin = false;

        Uri uri = getIntent().getData();
        if (uri != null) {
            isThirdLogin = uri.toString().startsWith("tencentYOUR_APP_ID");
        }

        return isThirdLogin;
    }

    /** Create a File for saving an image or video */
    private File getOutputMediaFile() {
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(PaikuGlobalDef.PAIKU_MY_VIDEO_PATH);
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists() || !mediaStorageDir.isDirectory()) {
            // Returns null when the folder can't be made, and prepareForRecord turns that into a
            // toast.
            if (!mediaStorageDir.mkdirs()) {
                PaikuLog.d(TAG, "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // Only the path is built here; abandonRecord deletes the file only if it exists.
        File mediaFile = new File(mediaStorageDir, timeStamp + ".mp4");

        return mediaFile;
    }

    @TargetApi(16)
    private boolean prepareMediaCodec() {
        try {
            int kEncoderCount = MediaCodecList.getCodecCount();
            for (int i = 0; i < kEncoderCount; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (info.isEncoder()) {
                    String codecName = info.getName();

                    PaikuLog.i(TAG, "<<<<<<<<<<<<<<<<<<<\n");
                    PaikuLog.i(TAG, i + ". codecName:" + codecName);

                    String[] types = info.getSupportedTypes();
                    for (int j = 0; j < types.length; j++) {
                        PaikuLog.i(TAG, i + "." + j + ". type: " + types[j]);
                        MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(types[j]);

                        int[] colorFmts = cap.colorFormats;
                        String strColorFmts = "ColorFormats: ";
                        for (int k = 0; k < colorFmts.length; k++) {
                            strColorFmts += colorFmts[k] + ", ";
                        }
                        PaikuLog.i(TAG, "\t" + strColorFmts);

                        MediaCodecInfo.CodecProfileLevel[] profileLevels = cap.profileLevels;
                        for (int k = 0; k < profileLevels.length; k++) {
                            MediaCodecInfo.CodecProfileLevel aProgileLevel = profileLevels[k];
                            String profileText = "Profile: " + aProgileLevel.profile + ", Level: " + aProgileLevel.level;
                            PaikuLog.i(TAG, "\t" + profileText);
                        }
                    }
                    PaikuLog.i(TAG, ">>>>>>>>>>>>>>>>>>>\n");
                }
            }

            mMediaCodec = MediaCodec.createEncoderByType("video/avc");

            MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", 640, 480);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, 1000000);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, STREAM_FRAME_RATE);
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);

            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            mMediaCodec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            mMediaCodec.start();

            return true;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows any throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    @TargetApi(16)
    private void releaseMediaCodec() {
        if (mMediaCodec != null) {
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    /**
     * Logs the supported types, color formats and profile levels of the
     * current encoder.
     */
    @TargetApi(18)
    private void printCodecInfo(MediaCodec mediaCodec) {
        MediaCodecInfo info = mMediaCodec.getCodecInfo();

        String codecName = info.getName();
        PaikuLog.i(TAG, "<<<<<<<<<<<<<<<<<<<\n");
        PaikuLog.i(TAG, "codecName:" + codecName);

        String[] types = info.getSupportedTypes();
        for (int j = 0; j < types.length; j++) {
            PaikuLog.i(TAG, j + ". type: " + types[j]);
            MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(types[j]);

            int[] colorFmts = cap.colorFormats;
            String strColorFmts = "ColorFormats: ";
            for (int k = 0; k < colorFmts.length; k++) {
                strColorFmts += colorFmts[k] + ", ";
            }
            PaikuLog.i(TAG, "\t" + strColorFmts);

            MediaCodecInfo.CodecProfileLevel[] profileLevels = cap.profileLevels;
            for (int k = 0; k < profileLevels.length; k++) {
                MediaCodecInfo.CodecProfileLevel aProgileLevel = profileLevels[k];
                String profileText = "Profile: " + aProgileLevel.profile + ", Level: " + aProgileLevel.level;
                PaikuLog.i(TAG, "\t" + profileText);
            }
        }
        PaikuLog.i(TAG, ">>>>>>>>>>>>>>>>>>>\n");
    }

    @TargetApi(16)
    private void offerEncoder(byte[] input, boolean stopped) {
        if (mMediaCodec == null) {
            prepareMediaCodec();
        }

        ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
        ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();

        boolean encodeFinished = false;

        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];

            inputBuffer.clear();

            byte[] theData = new byte[input.length];
            YV12toYUV420PackedSemiPlanar(input, theData, 640, 480);

            inputBuffer.put(theData);

            int flags = 0;
            if (stopped) {
                flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                encodeFinished = true;
            }

            PaikuLog.d(TAG, "enqueue to MediaCodec");
            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, input.length, 0, flags);
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            PaikuLog.w(TAG, "output buffer index: INFO_OUTPUT_BUFFERS_CHANGED");
            outputBuffers = mMediaCodec.getOutputBuffers();
        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = mMediaCodec.getOutputFormat();
            PaikuLog.w(TAG, "output buffer index: INFO_OUTPUT_FORMAT_CHANGED. new format: " + format.toString());
        }

        while (outputBufferIndex >= 0 || encodeFinished) {

            if (outputBufferIndex < 0) {
                outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
                continue;
            }

            ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
            byte[] outData = new byte[bufferInfo.size];

            outputBuffer.get(outData);

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0) {
                mPaikuFFmpeg.offerEncodedFrame(outData);
            }

            mMediaCodec.releaseOutputBuffer(outputBufferIndex, false);

            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                releaseMediaCodec();
                break;
            }

            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
    }

    /**
     * Converts YVU420 Planar data into YUV420 Packed Semi Planar.
     */
    private static byte[] YV12toYUV420PackedSemiPlanar(final byte[] input, byte[] output, final int width,
            final int height) {
        /*
         * COLOR_TI_FormatYUV420PackedSemiPlanar is NV12 We convert by putting
         * the corresponding U and V bytes together (interleaved).
         */
        if (input == null || input.length == 0) {
            return output;
        }

        // For 640x480, frameSize is 307200 luma bytes and each chroma plane holds qFrameSize =
        // 76800 bytes.
        final int frameSize = width * height;
        final int qFrameSize = frameSize / 4;

        System.arraycopy(input, 0, output, 0, frameSize); // Y

        // The input holds the V plane and then the U plane after Y; the output interleaves them as
        // U,V pairs, so i = 0 takes input[384000] and then input[307200].
        for (int i = 0; i < qFrameSize; i++) {
            output[frameSize + i * 2] = input[frameSize + i + qFrameSize]; // Cb
                                                                           // (U)
            output[frameSize + i * 2 + 1] = input[frameSize + i]; // Cr (V)
        }
        return output;
    }

}
