package com.fenlerel.msdict.ocr.ui.camera;

import android.content.Context;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.fenlerel.msdict.ocr.OcrEngine;
import com.fenlerel.msdict.ocr.Size;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs the camera preview and hands its frames, one at a time, to an OcrEngine on a worker
 * thread. Frames that come while the engine is busy are dropped.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private final Context context;
    private final OcrEngine engine;
    /**
     * Defaults used when the Builder leaves them: back camera, 1024x768, 30 fps. Null modes are
     * never applied.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int requestedWidth = 1024;
    private int requestedHeight = 768;
    private float requestedFps = 30.0f;
    private String flashMode;
    private String focusMode;

    /**
     * Guards camera, worker, busy and the frame fields across the UI, camera callback and worker
     * threads.
     */
    private final Object lock = new Object();
    private Camera camera;
    private ExecutorService worker;
    /**
     * True while the worker handles a frame; frames that arrive meanwhile are dropped until it
     * clears.
     */
    private boolean busy;
    private int previewWidth;
    private int previewHeight;
    private int rotation;
    private int frameId;

    /**
     * The Builder sets fields of the one source it made, and build returns that same object every
     * time.
     */
    public static class Builder {
        private final CameraSource source;

        public Builder(Context context, OcrEngine engine) {
            source = new CameraSource(context, engine);
        }

        public Builder setFacing(int facing) {
            source.facing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            source.requestedWidth = width;
            source.requestedHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            source.requestedFps = fps;
            return this;
        }

        public Builder setFlashMode(String mode) {
            source.flashMode = mode;
            return this;
        }

        public Builder setFocusMode(String mode) {
            source.focusMode = mode;
            return this;
        }

        public CameraSource build() {
            return source;
        }
    }

    private CameraSource(Context context, OcrEngine engine) {
        this.context = context;
        this.engine = engine;
    }

    /** Opens the camera and starts its preview on the holder's surface. */
    public CameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (lock) {
            // Already started: the holder is ignored.
            if (camera != null) {
                return this;
            }
            int id = findCamera();
            if (id < 0) {
                throw new IOException("No camera found");
            }
            Camera cam = Camera.open(id);
            try {
                Camera.Parameters params = cam.getParameters();
                // The closest size and rate the camera supports; a null list keeps the camera's
                // default.
                Camera.Size size = closestSize(params.getSupportedPreviewSizes());
                if (size != null) {
                    params.setPreviewSize(size.width, size.height);
                }
                int[] fps = closestFps(params.getSupportedPreviewFpsRange());
                if (fps != null) {
                    params.setPreviewFpsRange(fps[0], fps[1]);
                }
                cam.setParameters(params);
                // Set before applyMode, which does nothing while camera is null.
                camera = cam;
                applyMode(focusMode, true);
                applyMode(flashMode, false);
                // Read back from the camera, because the buffers and frames must match what it
                // delivers.
                Camera.Size actual = cam.getParameters().getPreviewSize();
                previewWidth = actual.width;
                previewHeight = actual.height;
                setRotation(cam, id);
                worker = Executors.newSingleThreadExecutor();
                // Two buffers, so one can be filled while the other is with the engine. NV21 takes
                // 12 bits a pixel: 1024x768 needs 1179648 bytes.
                for (int i = 0; i < 2; i++) {
                    cam.addCallbackBuffer(new byte[previewWidth * previewHeight * 3 / 2]);
                }
                cam.setPreviewCallbackWithBuffer(new FrameCallback());
                cam.setPreviewDisplay(holder);
                cam.startPreview();
            } catch (IOException | RuntimeException e) {
                // On failure the camera is released and the source stays stopped, so start can be
                // called again.
                camera = null;
                cam.release();
                throw e;
            }
            return this;
        }
    }

    /** Stops the preview and closes the camera, waiting for the frame in work; the engine is kept. */
    public void stop() {
        ExecutorService running;
        synchronized (lock) {
            // worker is cleared under the lock, so the callback submits no more frames.
            running = worker;
            worker = null;
            if (camera != null) {
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                camera.release();
                camera = null;
            }
        }
        // Waited for outside the lock, because the running task's finally block takes the lock.
        if (running != null) {
            running.shutdown();
            try {
                // Waits at most 2 s; a frame still running after that finishes on its own.
                running.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        busy = false;
    }

    /** Stops the camera and releases the engine. */
    public void release() {
        stop();
        engine.release();
    }

    /** The size of the frames as the engine sees them, upright. */
    public Size getPreviewSize() {
        // Odd quarter turns swap the sides: 1024x768 at rotation 1 gives 768x1024.
        return rotation % 2 == 0 ? new Size(previewWidth, previewHeight) : new Size(previewHeight, previewWidth);
    }

    /**
     * Stored even while stopped, so start applies it; an unsupported mode is ignored.
     */
    public void setFocusMode(String mode) {
        synchronized (lock) {
            focusMode = mode;
            applyMode(mode, true);
        }
    }

    public void setFlashMode(String mode) {
        synchronized (lock) {
            flashMode = mode;
            applyMode(mode, false);
        }
    }

    /** Zooms in for a scale above 1 and out below it, within what the camera supports. */
    public void doZoom(float scale) {
        synchronized (lock) {
            if (camera == null) {
                return;
            }
            Camera.Parameters params = camera.getParameters();
            if (!params.isZoomSupported()) {
                return;
            }
            // Shifted by one so that zoom 0 can grow. At scale 1.5, zoom 0 gives 1 and zoom 3
            // gives 5, then the result is clamped to 0..max.
            int zoom = Math.round((params.getZoom() + 1) * scale) - 1;
            params.setZoom(Math.max(0, Math.min(params.getMaxZoom(), zoom)));
            camera.setParameters(params);
        }
    }

    private void applyMode(String mode, boolean focus) {
        if (camera == null || mode == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        List<String> supported = focus ? params.getSupportedFocusModes() : params.getSupportedFlashModes();
        // An unlisted mode leaves the parameters unchanged, though the field keeps it.
        if (supported == null || !supported.contains(mode)) {
            return;
        }
        if (focus) {
            params.setFocusMode(mode);
        } else {
            params.setFlashMode(mode);
        }
        camera.setParameters(params);
    }

    private int findCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // Takes the first camera with the wanted facing.
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size s : sizes) {
                // Scored by the sum of the width and height distances; on a tie the earlier size
                // stays.
                int diff = Math.abs(s.width - requestedWidth) + Math.abs(s.height - requestedHeight);
                if (diff < bestDiff) {
                    best = s;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    private int[] closestFps(List<int[]> ranges) {
        // Fps ranges are in thousandths, so 30 fps is 30000. A range is scored by the distance of
        // both its ends.
        int wanted = (int) (requestedFps * 1000.0f);
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] r : ranges) {
                int diff = Math.abs(wanted - r[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(wanted - r[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < bestDiff) {
                    best = r;
                    bestDiff = diff;
                }
            }
        }
        return best;
    }

    /** Turns the preview to the display and keeps the angle the frames must be turned by. */
    private void setRotation(Camera cam, int id) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int degrees;
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(id, info);
        int angle;
        int display;
        // The front camera is mirrored, so the display turns the other way. Example: orientation
        // 270 with the display at 0 gives angle 270, display 90.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            display = (360 - angle) % 360;
        } else {
            // Example: a back camera at orientation 90 with the display at 0 gives angle 90,
            // rotation 1.
            angle = (info.orientation - degrees + 360) % 360;
            display = angle;
        }
        // Quarter turns, 0 to 3, handed to the engine with each frame.
        rotation = angle / 90;
        cam.setDisplayOrientation(display);
    }

    private class FrameCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(final byte[] data, final Camera cam) {
            synchronized (lock) {
                // A frame from an old camera, after stop, or while busy goes straight back to the
                // camera unused.
                if (camera != cam || worker == null || busy) {
                    cam.addCallbackBuffer(data);
                    return;
                }
                busy = true;
                // ByteBuffer.wrap does not copy, so the buffer is returned only after processing.
                final Object frame = engine.buildFrame(ByteBuffer.wrap(data), previewWidth, previewHeight,
                        frameId++, System.currentTimeMillis(), rotation);
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            engine.processFrame(frame);
                        } finally {
                            synchronized (lock) {
                                busy = false;
                                // The buffer goes back only to the camera that filled it; after
                                // stop it is not returned.
                                if (camera == cam) {
                                    cam.addCallbackBuffer(data);
                                }
                            }
                        }
                    }
                });
            }
        }
    }
}
