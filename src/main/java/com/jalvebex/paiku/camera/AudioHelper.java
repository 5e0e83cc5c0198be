/*
 * Holds one shared AudioRecord and one AudioTrack, both set to 44.1 kHz mono 16-bit PCM, and runs
 * their create, start, stop and release steps. Creating either object first releases any existing
 * one, so callers can recreate it at will, and the start and stop calls do nothing while the
 * object is absent. Releasing stops the object, clears the field at once, and leaves the release
 * call to a short-lived thread that starts 100 ms later through a Handler. The record buffer can
 * be sized to a whole number of ffmpeg frames.
 */
package com.jalvebex.paiku.camera;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;

public class AudioHelper{
    /**
     * Created lazily with no locking, so the first getInstance call should come from one thread.
     */
    private static AudioHelper helperInstance;

    private AudioRecord mAudioRecord;
    private AudioTrack mAudioTrack;

    /**
     * Both directions share these settings, so recorded PCM can be played back through the track
     * without conversion.
     */
    private static int sSampleRateInHz = 44100;
    private static int sChannelConfig = AudioFormat.CHANNEL_IN_MONO;
    private static int sChannelConfigOut = AudioFormat.CHANNEL_OUT_MONO;
    private static int sAudioFormat = AudioFormat.ENCODING_PCM_16BIT;

    private int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC; // 1

    /**
     * Holds 0 until the matching create method runs, and keeps its last value after a release.
     */
    private int mRecordBufferSize = 0;
    private int mPlayBufferSize = 0;

    public static AudioHelper getInstance() {
        if (helperInstance == null) {
            helperInstance = new AudioHelper();
        }
        return helperInstance;
    }

    /**
     * Creates {@link android.media.AudioRecord} for recording audio data.
     *
     * @param ffmpegFrameNumOfSamples The number of samples of audio data per ffmpeg frame.
     *                                If positive, the buffer size is rounded up to a multiple
     *                                of the frame's byte size; otherwise the minimum buffer
     *                                size is used.
     */
    public void createAudioRecord(int ffmpegFrameNumOfSamples) {
        if (mAudioRecord != null) {
            releaseAudioRecord();
        }

        // The platform minimum for the configured rate, channel and encoding, in bytes.
        mRecordBufferSize = AudioRecord.getMinBufferSize(
                sSampleRateInHz, sChannelConfig, sAudioFormat);

        // Each mono 16-bit sample takes 2 bytes, so a frame is 2 * samples bytes; for example, a
        // minimum of 3584 with 1024-sample frames becomes ceil(3584 / 2048) * 2048 = 4096. A value
        // of zero or less keeps the minimum.
        if (ffmpegFrameNumOfSamples > 0) {
            mRecordBufferSize = (int) Math.ceil((float) mRecordBufferSize
                    / ( 2 * ffmpegFrameNumOfSamples)) * ( 2 * ffmpegFrameNumOfSamples);
        }
        // The buffer passed here is the rounded size, which getRecordBufferSize later reports.
        mAudioRecord = new AudioRecord(AUDIO_SOURCE, sSampleRateInHz,
                sChannelConfig, sAudioFormat, mRecordBufferSize);
    }

    public void createAudioTrack(){
        if(mAudioTrack != null){
            releaseAudioTrack();
        }
        mPlayBufferSize = AudioTrack.getMinBufferSize(
                sSampleRateInHz,
                sChannelConfigOut,
                sAudioFormat);
        // Stream mode, with the minimum buffer size, so the caller feeds PCM through write calls
        // while the track plays.
        mAudioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sSampleRateInHz,
                sChannelConfigOut,
                sAudioFormat,
                mPlayBufferSize,
                AudioTrack.MODE_STREAM);
    }


    /**
     * Releases {@link android.media.AudioRecord}.
     */
    synchronized public void releaseAudioRecord() {
        // Stopping first means no read is still active on the recorder when it is released.
        stopAudioRecording();

        if (mAudioRecord != null) {
            mAudioRecord.release();
            // Copied into a final local so the deferred thread keeps a reference after the field
            // is cleared below.
            final AudioRecord audioRecord = mAudioRecord;
            Thread releaseRecordThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    audioRecord.release();
                }});
            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one, such as the main thread.
            Handler handler = new Handler();
            final Thread releaseRun = releaseRecordThread;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    releaseRun.start();
                }
            }, 100);

            // Cleared right away, so getAudioRecord returns null even before the deferred release
            // runs.
            mAudioRecord = null;
        }
    }

    synchronized public void releaseAudioTrack(){
        stopAudioPlay();

        if(mAudioTrack != null){
            // Same deferred pattern as releaseAudioRecord: stop now, release on a new thread 100
            // ms later, and clear the field at once.
            final AudioTrack audioTrack = mAudioTrack;
            Thread releaseTrackThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    audioTrack.release();
                }});
            Handler handler = new Handler();
            final Thread releaseRun = releaseTrackThread;
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    releaseRun.start();
                }
            }, 100);

            mAudioTrack = null;
        }
    }

    /**
     * Starts recording audio data. Has no effect if no audio record has been created.
     */
    public void startAudioRecording() {
        if (mAudioRecord != null) {
            mAudioRecord.startRecording();
        }

    }

    /**
     * Starts playing audio data. Has no effect if no audio track has been created.
     */
    public void startAudioPlay(){
        if(mAudioTrack != null){
            mAudioTrack.play();
        }
    }

    /**
     * Stops audio recording if an audio record exists.
     */
    public void stopAudioRecording() {
        if(mAudioRecord != null){
            mAudioRecord.stop();
        }
    }

    public void stopAudioPlay(){
        if(mAudioTrack != null){
            mAudioTrack.stop();
        }
    }

    //Getters

    public int getRecordBufferSize() {
        // Only valid after createAudioRecord; reports the size after any frame rounding.
        return mRecordBufferSize;
    }

    public int getPlayBufferSize() {
        return mPlayBufferSize;
    }

    synchronized public AudioRecord getAudioRecord() {
        return mAudioRecord;
    }

    synchronized public AudioTrack getAudioTrack() {
        return mAudioTrack;
    }
}
