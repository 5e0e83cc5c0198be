/*
 * Connects Java to a native recorder and muxer: the native methods are declared here, and the two
 * setters pass mux completion and progress to one registered listener.
 */
package com.jalvebex.paiku.ffmpeg;

import com.jalvebex.paiku.Utils.PaikuLog;

public class PaikuFFmpeg {
	private static final String TAG = "PaikuFFmpeg";
	private OnMuxFinishedListener onMuxFinishedListener;
	/**
	 * Read and written only under this object's lock.
	 */
	private Boolean muxAccomplished = false;
	
	public boolean isMuxAccomplished() {
		synchronized(this){
		 return muxAccomplished;
		}
	}

	public void setMuxAccomplished(boolean muxAccomplished) {
		synchronized(this) {
			this.muxAccomplished = muxAccomplished;
			// Only true fires onMuxFinished. It runs while the lock is held, so other threads
			// calling isMuxAccomplished wait until the listener returns. False just clears the
			// flag.
			if (muxAccomplished) {
				PaikuLog.d(TAG, "JAVA recieved mux accomplished invoke from JNI: " + muxAccomplished);
				if (this.onMuxFinishedListener != null) {
					this.onMuxFinishedListener.onMuxFinished();
				}
			}
		}
	}

	/**
	 * Forwards the mux progress to the listener.
	 * @param percent the current progress
	 */
	public void setNativeProcessPercent(int percent) {
		// Runs without the lock, and the update is dropped when no listener is set.
		if (this.onMuxFinishedListener != null) {
			this.onMuxFinishedListener.onMuxProgressUpdate(percent);
		}
	}

	/**
	 * One listener at a time: a later call replaces it, and null stops both callbacks.
	 */
	public void setOnMuxFinishedListener(OnMuxFinishedListener onMuxFinishedListener) {
		this.onMuxFinishedListener = onMuxFinishedListener;
	}

	/** native methods **/
	public native String helloJNI();
	
	public native void addNarrationAudio(String inputVideoPath, 
							   String inputNarrationPath, String outputVideoPath);
	
	public native int startRecording(String outputFilePath, int videoWidth, int videoHeight,  int encodeProfile);
	
	public native void inverseSegmentFinished();
	
	public native void offerEncodedFrame(byte[] encodedFrame);
	
	public native void offerRawAudio(byte[] pcmData);
	
	public native int getAudioSrcSamplesNum();
	
	public native int endRecording();
	
	public native int abandonRecording();
	
	public native void testFFmpeg();

	public native void resumeMuxThread();
	
	public native void suspendMuxThread();
	
	public native void offerRawFrame(byte[] buffer, long presentationTimeMs, int rotation, boolean inverseMode);
	
	public static interface OnMuxFinishedListener {
		public void onMuxFinished();
		public void onMuxProgressUpdate(int percent);
	}
}
