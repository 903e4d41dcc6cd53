package com.fenlerel.stubs;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Stand-in for the device camera (there is none on these machines): a Robolectric shadow of
 * android.hardware.Camera, one back camera whose only preview size is that of an image file and
 * whose preview frames are that image's pixels as NV21, delivered on the main looper every
 * 500 ms while previewing. Use: {@code @Config(shadows = ImageFileCamera.class)} and
 * {@link #show(File)} before the camera opens.
 */
@Implements(Camera.class)
public class ImageFileCamera extends ShadowCamera {
    private static File image;
    private static int width;
    private static int height;
    private static byte[] nv21;
    private static int running;

    @RealObject private Camera real;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (isPreviewing()) {
                invokePreviewCallback(nv21.clone());
                handler.postDelayed(this, 500);
            }
        }
    };

    /** Installs the camera and points it at the image. */
    public static void show(File file) throws IOException {
        BufferedImage img = ImageIO.read(file);
        image = file;
        running = 0;
        width = img.getWidth() & ~1;
        height = img.getHeight() & ~1;
        nv21 = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = img.getRGB(x, y);
                int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
                nv21[y * width + x] = (byte) ((66 * r + 129 * g + 25 * b + 128 >> 8) + 16);
                if (y % 2 == 0 && x % 2 == 0) {
                    int uv = width * height + (y / 2) * width + x;
                    nv21[uv] = (byte) ((112 * r - 94 * g - 18 * b + 128 >> 8) + 128);
                    nv21[uv + 1] = (byte) ((-38 * r - 74 * g + 112 * b + 128 >> 8) + 128);
                }
            }
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
    }

    /** The image the camera shows. */
    public static File image() {
        return image;
    }

    @Implementation
    protected Camera.Parameters getParameters() {
        Camera.Parameters params = super.getParameters();
        if (params.get("preview-size-values") == null || !params.get("preview-size-values").equals(width + "x" + height)) {
            params.set("preview-size-values", width + "x" + height);
            // Only the image's own size is offered as a preview size, whereas a real Camera lists
            // the sizes its hardware supports.
            params.setPreviewSize(width, height);
            params.set("focus-mode-values", "auto,continuous-picture");
            params.set("flash-mode-values", "off,torch");
            params.set("zoom-supported", "true");
            params.set("max-zoom", "10");
            params.set("zoom", "0");
        }
        return params;
    }

    /** Whether some camera is showing its preview. */
    public static boolean running() {
        return running > 0;
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        running++;
        handler.post(frame);
    }

    @Implementation
    protected void stopPreview() {
        if (isPreviewing()) {
            running--;
        }
        super.stopPreview();
    }

    @Resetter
    public static void reset() {
        image = null;
        nv21 = null;
        running = 0;
        ShadowCamera.clearCameraInfo();
    }
}
