/*
 * Opens and configures one legacy android.hardware.Camera at a time, chosen by facing, and
 * provides preview setup, preview start and stop, and focus-mode switching. Camera hardware
 * presence is read from PackageManager features once, in the constructor, and decides whether
 * initBackCamera and initFrontCamera do anything. Opening releases the previous camera, searches
 * the camera ids for the requested facing, applies orientation, a 640x480 preview, focus and fps
 * settings, and remembers the facing in mLastCameraFacing, which initDefaultCamera and
 * switchCamera later read. setupCameraPreview installs the callback buffers and the surface and is
 * meant to run before startPreview.
 */
package com.jalvebex.paiku.camera;

import static android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
import static android.hardware.Camera.Parameters.PREVIEW_FPS_MAX_INDEX;
import static android.hardware.Camera.Parameters.PREVIEW_FPS_MIN_INDEX;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.SurfaceHolder;

import com.jalvebex.paiku.PaikuApplication;
import com.jalvebex.paiku.Utils.PaikuLog;

import java.io.IOException;
import java.util.List;

public class CameraHelper {
    private static CameraHelper helperInstance;
    private Camera mCamera;
    private CameraInfo mCameraInfo;
    private boolean mHasCamera = false;
    private boolean mHasFrontCamera = false;
    private int mLastCameraFacing = -1; // no camera opened yet
    private CameraHelperCallback mCameraHelperCallback;
    private static final String TAG = CameraHelper.class.getSimpleName();

    /**
     * Every call replaces the stored callback, so only the latest caller gets onCameraInitFinish.
     */
    public static CameraHelper getInstance(CameraHelperCallback cb){
        if(helperInstance == null){
            helperInstance = new CameraHelper();
        }
        helperInstance.mCameraHelperCallback = cb;
        return helperInstance;
    }

    public interface CameraHelperCallback{
        public void onCameraInitFinish();
    }

    public CameraHelper(){
        checkCameraHardware();
    }

    /**
     * Matches lower-cased substrings of both Build.MODEL and Build.MANUFACTURER, and both must
     * match; the only use is to skip the recording hint in initCameraParameters.
     */
    public static boolean isXiaomi2(){
        String model = Build.MODEL;
        String manufacture = Build.MANUFACTURER;
        if(model.toLowerCase().contains("mi 2") && manufacture.toLowerCase().contains("xiaomi")){
            return true;
        }
        return false;
    }


    /**
     * Check if this device has a camera
     */
    private void checkCameraHardware() {
        Context context = PaikuApplication.getContext();
        PackageManager packageManager = context.getPackageManager();

        mHasCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        mHasFrontCamera
                = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * A safe way to get an instance of the Camera object with the given facing.
     */
    private Camera getCameraInstance(int cameraFacing) {
        // If Camera.open throws, this stays null; if opening succeeds but configuring throws, the
        // opened camera is still returned with whatever settings were applied before the failure.
        Camera aCamera = null;

        try {
            int numberOfCameras = Camera.getNumberOfCameras();
            CameraInfo info = new CameraInfo();
            for (int i = 0; i < numberOfCameras; i++) {
                Camera.getCameraInfo(i, info);
                // The first id with the matching facing wins, and the shared info object is kept
                // as mCameraInfo.
                if (info.facing == cameraFacing) {
                    aCamera = Camera.open(i);
                    mCameraInfo = info;
                    mLastCameraFacing = info.facing;

                    initCameraParameters(aCamera, info);
                    break;
                }
            }
        } catch (Exception e) {
            PaikuLog.e(TAG, "CAMERA OPEN FAILED: " + e.getMessage());
        }
        return aCamera; // returns null if camera is unavailable
    }

    public void initBackCamera(){
        if(!mHasCamera){
            // Device has no camera
            PaikuLog.e(TAG, "no back camera");
            return;
        }
        // Releases the current camera first, because the legacy API lets only one client hold a
        // camera at a time.
        releaseCamera();
        mCamera = getCameraInstance(CameraInfo.CAMERA_FACING_BACK);
        // The callback fires even when opening failed and mCamera is null, so listeners should
        // check getPreviewSize or getCameraInfo for null.
        if(mCameraHelperCallback != null){
            mCameraHelperCallback.onCameraInitFinish();
        }
    }

    public void initFrontCamera(){
        if(!mHasFrontCamera){
            // Device has no front camera
            PaikuLog.e(TAG, "no front camera");
            return;
        }
        releaseCamera();
        mCamera = getCameraInstance(CameraInfo.CAMERA_FACING_FRONT);
        if(mCameraHelperCallback != null){
            mCameraHelperCallback.onCameraInitFinish();
        }
    }

    //default camera will be the last active camera
    public void initDefaultCamera(){
        // With no camera opened yet, mLastCameraFacing is -1 and falls to the default branch, so
        // the back camera opens.
        switch (mLastCameraFacing){
            case CameraInfo.CAMERA_FACING_FRONT:
                initFrontCamera();
                break;
            case CameraInfo.CAMERA_FACING_BACK:
            default: //CameraInfo.CAMERA_FACING_BACK
                initBackCamera();
                break;
        }
    }

    public void switchCamera(){
        // Flips the remembered facing; -1 counts as front, so the first switch opens the back
        // camera.
        switch (mLastCameraFacing){
            case CameraInfo.CAMERA_FACING_BACK:
                mLastCameraFacing = CameraInfo.CAMERA_FACING_FRONT;
                break;
            case CameraInfo.CAMERA_FACING_FRONT:
            default:
                mLastCameraFacing = CameraInfo.CAMERA_FACING_BACK;
                break;
        }
        initDefaultCamera();
    }

    public void releaseCamera() {
        if (mCamera != null) {
            // Clears the preview callback before stopping so no frame callback reaches a released
            // camera.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release(); // release the camera for other applications
            mCamera = null;
            mCameraInfo = null;
        }
    }

    private void initCameraParameters(Camera aCamera, CameraInfo info){
        // Set the camera orientation so that the preview display is correctly rotated
        int displayOrientation = 0;
        // The front sensor is mirrored, so its mount angle is taken the other way round: 270 gives
        // (360 - 270) % 360 = 90, while a back sensor at 90 stays 90.
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = info.orientation % 360;
            displayOrientation = (360 - displayOrientation) % 360;  // compensate the mirror
        } else { // back-facing
            displayOrientation = info.orientation % 360;
        }
        aCamera.setDisplayOrientation(displayOrientation);

        Camera.Parameters parameters = aCamera.getParameters();

        // Sets a fixed 640x480 preview size without checking the supported list, so the buffers in
        // setupCameraPreview are sized from it.
        parameters.setPreviewSize(640, 480);
        if (!isXiaomi2()) {
            parameters.setRecordingHint(true);
        }

        List<String> focusModes = parameters.getSupportedFocusModes();
        if(focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
            parameters.setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        // Pick the range with the highest max fps, then the highest min fps.
        List<int[]> fpsRanges = parameters.getSupportedPreviewFpsRange();
        String fpsLog = "preview FPS ranges: ";
        int[] fpsRange = {0, 0};
        // For example, [15000,15000], [7000,30000] and [30000,30000] go as follows: the first is
        // taken over {0,0}, the second has a higher max, and the third ties on max with a higher
        // min, so [30000,30000] is used.
        for (int[] range: fpsRanges){
            fpsLog = fpsLog + "[" + range[PREVIEW_FPS_MIN_INDEX] +
                    ", " + range[PREVIEW_FPS_MAX_INDEX] + "]; ";
            if (range[PREVIEW_FPS_MAX_INDEX] > fpsRange[PREVIEW_FPS_MAX_INDEX]) {
                fpsRange = range;
            } else if (range[PREVIEW_FPS_MAX_INDEX] == fpsRange[PREVIEW_FPS_MAX_INDEX]
                    && range[PREVIEW_FPS_MIN_INDEX] > fpsRange[PREVIEW_FPS_MIN_INDEX]) {
                fpsRange = range;
            }
        }
        parameters.setPreviewFpsRange(fpsRange[PREVIEW_FPS_MIN_INDEX],
                fpsRange[PREVIEW_FPS_MAX_INDEX]);
        aCamera.setParameters(parameters); // apply the camera parameters.

        // Get the current fps range.
        parameters = aCamera.getParameters();
        parameters.getPreviewFpsRange(fpsRange);
        fpsLog = fpsLog + "current FPS range: ["
                + fpsRange[PREVIEW_FPS_MIN_INDEX]
                + ", " + fpsRange[PREVIEW_FPS_MAX_INDEX] + "];";
        PaikuLog.i(TAG, fpsLog);
    }

    /**
     * Switches to continuous video focus when supported; releaseFocus goes back to continuous
     * picture, and either call leaves the parameters untouched if the mode is missing.
     */
    public void lockFocus() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getSupportedFocusModes().contains(
                    android.hardware.Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(android.hardware.Camera
                        .Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                mCamera.setParameters(parameters);
            }
        }
    }

    public void releaseFocus() {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.getSupportedFocusModes().contains(FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(FOCUS_MODE_CONTINUOUS_PICTURE);
                mCamera.setParameters(parameters);
            }
        }
    }

    /**
     * Returns null and logs when no camera is open.
     */
    public Size getPreviewSize() {
        Size size = null;
        if(mCamera == null) {
            PaikuLog.e(TAG, "getPreviewSize. camera not init yet");
        }else {
            Parameters p = mCamera.getParameters();
            size = p.getPreviewSize();
        }

        return size;
    }

    public void setupCameraPreview(SurfaceHolder display, PreviewCallback previewCallBack) {
        if(mCamera == null) {
            PaikuLog.e(TAG, "setupCameraPreview. camera not init yet");
        }else {
            Camera.Parameters parameters = mCamera.getParameters();
            Size previewSize = parameters.getPreviewSize();
            // Buffer size comes from the format's bits per pixel; at 640x480 and 12 bits per
            // pixel, each buffer is 640 * 480 * 12 / 8 = 460800 bytes.
            int bitsPerPixel = ImageFormat.getBitsPerPixel(parameters.getPreviewFormat());
            // Triple buffering
            int totalBitsOfOneFrame = previewSize.width * previewSize.height * bitsPerPixel;
            mCamera.addCallbackBuffer(new byte[totalBitsOfOneFrame / 8]);
            mCamera.addCallbackBuffer(new byte[totalBitsOfOneFrame / 8]);
            mCamera.addCallbackBuffer(new byte[totalBitsOfOneFrame / 8]);
            // With buffered callbacks, the receiver must hand each buffer back through
            // addCallbackBuffer, or frames stop once all three are in use.
            mCamera.setPreviewCallbackWithBuffer(previewCallBack);

            // Show real-time preview on the given surface.
            try {
                mCamera.setPreviewDisplay(display);
            } catch (IOException e) {
                e.printStackTrace();
                PaikuLog.e(TAG, "Error set camera preview display: " + e.getMessage());
            }
        }
    }

    public void startPreview(){
        if(mCamera == null) {
            PaikuLog.e(TAG, "startPreview. camera not init yet");
        }else {
            // Failures here are only logged at debug level, so a preview that fails to start
            // leaves no other sign.
            try {
                // start camera preview.
                mCamera.startPreview();
            } catch (Exception e) {
                PaikuLog.d(TAG, "Error starting camera preview: " + e.getMessage());
            }finally {
                PaikuLog.d(TAG, "finally starting camera preview");
            }
        }

    }

    public void stopPreview(){
        if(mCamera == null) {
            PaikuLog.e(TAG, "stopPreview. camera not init yet");
        }else {
            try {
                // Stop camera preview.
                mCamera.stopPreview();
            } catch (Exception e) {
                PaikuLog.d(TAG, "Error stopping camera preview: " + e.getMessage());
            }
        }

    }

    public CameraInfo getCameraInfo(){
        return mCameraInfo;
    }
}
