package com.fenlerel.msdict.ocr.ui.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.ocr.Size;

import java.io.IOException;

/**
 * Shows the camera preview. The camera starts once both a source is given and the surface
 * exists. The preview is scaled to the view's width and centred, cropped above and below;
 * other children (the overlay) fill the view.
 */
public class CameraSourcePreview extends ViewGroup {
    private final SurfaceView surfaceView;
    private boolean startRequested;
    private boolean surfaceAvailable;
    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView, 0);
    }

    /**
     * A null source stops the running one before it is dropped. Otherwise the start is only
     * requested and waits until the surface exists.
     */
    public void start(CameraSource source, GraphicOverlay overlay) throws IOException {
        if (source == null) {
            stop();
        }
        cameraSource = source;
        this.overlay = overlay;
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    /**
     * Both the start request and the surface are needed; layout and the surface callback call this
     * too. Clearing the request makes later calls no-ops until start() is called again.
     */
    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            if (overlay != null) {
                Size size = cameraSource.getPreviewSize();
                overlay.setCameraInfo(size.getWidth(), size.getHeight());
                overlay.clear();
            }
            startRequested = false;
            // A new preview size changes the surface's height in onLayout.
            requestLayout();
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e("CameraSourcePreview", "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // The camera is not stopped here; a later surfaceCreated starts it only if a start is
            // still requested.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int shown = height;
        if (cameraSource != null) {
            Size size = cameraSource.getPreviewSize();
            // A zero preview width would divide by zero, so the surface then keeps the view's
            // height.
            if (size.getWidth() > 0) {
                // Scales to the view's width. A 480x640 preview in a 1080x1200 view gives
                // 1080*640/480 = 1440, so top0 is -120 and 120 px are cut above and below.
                shown = width * size.getHeight() / size.getWidth();
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == surfaceView) {
                int top0 = (height - shown) / 2;
                child.layout(0, top0, width, top0 + shown);
            } else {
                child.layout(0, 0, width, height);
            }
        }
        try {
            startIfReady();
        } catch (IOException e) {
            Log.e("CameraSourcePreview", "Could not start camera source.", e);
        }
    }
}
