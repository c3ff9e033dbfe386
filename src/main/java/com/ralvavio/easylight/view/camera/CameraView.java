package com.ralvavio.easylight.view.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.TextureView;

import com.ralvavio.easylight.utils.LogUtils;

/**
 * Live camera preview (android.hardware.Camera on this TextureView). While auto is on it samples
 * the colour at the centre of the preview frames, where ScannerView draws its cross, and reports
 * it at most every REPORT_INTERVAL ms as an opaque colour.
 */
@SuppressWarnings("deprecation")
public class CameraView extends TextureView implements TextureView.SurfaceTextureListener, Camera.PreviewCallback {
    private static final long REPORT_INTERVAL = 200;
    /**
     * Half the side of the square averaged around the frame centre, in preview pixels.
     */
    private static final int SAMPLE_HALF = 4;
    private Camera mCamera;
    private SurfaceTexture mSurface;
    private boolean mWantOpen;
    private boolean mAuto;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private long mLastReportTime = -REPORT_INTERVAL;
    private OnColorChangedListener mOnColorChangedListener;

    public CameraView(Context context) {
        this(context, null);
    }

    public CameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mOnColorChangedListener = listener;
    }

    /**
     * Turns reporting on or off; the preview goes on either way.
     */
    public void isAuto(boolean auto) {
        if (auto && !mAuto) {
            mLastReportTime = -REPORT_INTERVAL;
        }
        mAuto = auto;
    }

    /**
     * Opens the camera now, or as soon as the surface is ready. Does nothing without the CAMERA
     * permission or when the camera cannot be had.
     */
    public void openCamera() {
        mWantOpen = true;
        startCamera();
    }

    public void colseCamera() {
        mWantOpen = false;
        stopCamera();
    }

    private void startCamera() {
        if (mCamera != null || mSurface == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            int id = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    id = i;
                    break;
                }
            }
            if (id < 0 && Camera.getNumberOfCameras() > 0) {
                id = 0;
                Camera.getCameraInfo(id, info);
            }
            mCamera = id < 0 ? Camera.open() : Camera.open(id);
            if (mCamera == null) {
                return;
            }
            // The app runs in portrait only.
            int orientation = 90;
            if (id >= 0) {
                orientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                        ? (360 - info.orientation) % 360 : info.orientation;
            }
            mCamera.setDisplayOrientation(orientation);
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.setPreviewTexture(mSurface);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        } catch (Exception e) {
            LogUtils.e("openCamera failed: " + e);
            stopCamera();
        }
    }

    private void stopCamera() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
        } catch (RuntimeException e) {
            LogUtils.e("stopPreview failed: " + e);
        }
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurface = surface;
        if (mWantOpen) {
            startCamera();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera comes back with the surface if it is still wanted.
        stopCamera();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * NV21 frame: a width x height Y plane, then interleaved V/U at half resolution.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!mAuto || mOnColorChangedListener == null || data == null) {
            return;
        }
        int width = mPreviewWidth;
        int height = mPreviewHeight;
        if (width <= 0 || height <= 0 || data.length < width * height * 3 / 2) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (now - mLastReportTime < REPORT_INTERVAL) {
            return;
        }
        mLastReportTime = now;
        int half = Math.min(SAMPLE_HALF, Math.min(width, height) / 2 - 1);
        long ySum = 0;
        long uSum = 0;
        long vSum = 0;
        int count = 0;
        for (int y = height / 2 - half; y <= height / 2 + half; y++) {
            for (int x = width / 2 - half; x <= width / 2 + half; x++) {
                int uv = width * height + (y / 2) * width + (x / 2) * 2;
                ySum += data[y * width + x] & 0xFF;
                vSum += data[uv] & 0xFF;
                uSum += data[uv + 1] & 0xFF;
                count++;
            }
        }
        float yy = (float) ySum / count;
        float u = (float) uSum / count - 128;
        float v = (float) vSum / count - 128;
        int r = clamp(Math.round(yy + 1.402f * v));
        int g = clamp(Math.round(yy - 0.344f * u - 0.714f * v));
        int b = clamp(Math.round(yy + 1.772f * u));
        mOnColorChangedListener.onColorChange(Color.rgb(r, g, b));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    public interface OnColorChangedListener {
        /**
         * @param color the opaque colour at the centre of the preview
         */
        void onColorChange(int color);
    }
}
