package com.selvovia.messenger.ui.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selvovia.messenger.utils.misc.Helper;

import java.io.IOException;

/**
 * Shows the live picture of the camera handed over through setCamera. The preview runs while
 * both a camera and the surface exist; the view keeps the preview's aspect ratio inside the space
 * its parent gives it. The preview owns the camera it holds: replacing it, or setCamera(null, 0),
 * stops and releases the previous one.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = CameraPreview.class.getSimpleName();

    private Camera camera;
    private int cameraId;
    private Display display;
    private GestureDetector gestureDetector;
    private Camera.Size previewSize;
    private int displayOrientation;
    private boolean isSurfaceCreated = false;
    private boolean isPreviewRunning = false;

    public CameraPreview(Context context) {
        super(context);
        init();
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressWarnings("deprecation")
    private void init() {
        getHolder().addCallback(this);
        // Needed before API 11 for the camera to draw into the surface.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * The display whose rotation turns the preview upright.
     */
    public void setDisplay(Display display) {
        this.display = display;
        if (camera != null && isSurfaceCreated) {
            startPreview();
        }
    }

    public void setCamera(Camera camera, int cameraId) {
        if (this.camera != null && this.camera != camera) {
            stopPreview();
            this.camera.release();
        }
        this.camera = camera;
        this.cameraId = camera != null ? cameraId : 0;
        previewSize = null;
        if (camera != null && isSurfaceCreated) {
            startPreview();
        }
        requestLayout();
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Touches on the preview are passed to this detector.
     */
    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    public Surface getSurface() {
        return getHolder().getSurface();
    }

    /**
     * True while the camera's picture is on screen.
     */
    public boolean isReady() {
        return isSurfaceCreated && isPreviewRunning && camera != null;
    }

    /**
     * Writes the bounds of the camera picture, in the parent's coordinates, into rect.
     */
    public void getCameraFrameRect(Rect rect) {
        rect.set(getLeft(), getTop(), getRight(), getBottom());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(event);
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        isSurfaceCreated = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        isSurfaceCreated = false;
        stopPreview();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        if (previewSize != null && width > 0 && height > 0) {
            // Camera sizes are in sensor orientation; turned by 90 or 270 they swap sides.
            boolean isTurned = displayOrientation == 90 || displayOrientation == 270;
            float previewWidth = isTurned ? previewSize.height : previewSize.width;
            float previewHeight = isTurned ? previewSize.width : previewSize.height;
            // The largest size with the preview's ratio that fits, e.g. a 640x480 preview turned
            // upright in 1080x1920 gives 1080x1440.
            if (width * previewHeight > height * previewWidth) {
                width = (int) (height * previewWidth / previewHeight);
            } else {
                height = (int) (width * previewHeight / previewWidth);
            }
        }
        setMeasuredDimension(width, height);
    }

    private void startPreview() {
        stopPreview();
        try {
            displayOrientation = getDisplayOrientation();
            camera.setDisplayOrientation(displayOrientation);

            Camera.Parameters parameters = camera.getParameters();
            int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            int height = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
            Camera.Size size = Helper.getOptimalSize(parameters.getSupportedPreviewSizes(), width, height, false);
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                camera.setParameters(parameters);
            }
            Camera.Size oldSize = previewSize;
            previewSize = parameters.getPreviewSize();

            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
            isPreviewRunning = true;

            if (oldSize == null || !oldSize.equals(previewSize)) {
                requestLayout();
            }
        } catch (IOException e) {
            Log.e(TAG, "can't start preview", e);
        } catch (RuntimeException e) {
            Log.e(TAG, "can't start preview", e);
        }
    }

    private void stopPreview() {
        if (camera != null && isPreviewRunning) {
            try {
                camera.stopPreview();
            } catch (RuntimeException e) {
                Log.e(TAG, "can't stop preview", e);
            }
        }
        isPreviewRunning = false;
    }

    /**
     * Degrees to turn the preview so it is upright on this display, from the display rotation and
     * the sensor orientation; a front camera is mirrored, so its result is reversed.
     */
    private int getDisplayOrientation() {
        int degrees = 0;
        if (display != null) {
            switch (display.getRotation()) {
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
            }
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
