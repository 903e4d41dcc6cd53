package com.fenlerel.msdict.ocr;

import android.app.Activity;

import java.nio.ByteBuffer;

/**
 * A text recognition engine fed with camera frames. Frames are built by the engine and passed
 * back to it as Object, so the camera code does not depend on the engine's frame type.
 */
public interface OcrEngine {

    /**
     * frame must come from this engine's buildFrame.
     */
    void processFrame(Object frame);

    boolean checkAvailability(Activity activity);

    /**
     * rotation is in quarter turns, 0 to 3, as CameraSource passes it; width and height are the
     * unturned frame's.
     */
    Object buildFrame(ByteBuffer bytes, int width, int height, int id, long timestamp, int rotation);

    void checkPlayServices(Activity activity);

    void release();

    void setProcessor(TextDetector detector);
}
