package com.fenlerel.msdict.ocr.ui.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashSet;
import java.util.Set;

/**
 * A view drawn over the camera preview. Graphics give their positions in frame coordinates;
 * the overlay scales the frame to its width and centres it vertically, as the preview does,
 * and maps those positions onto itself. Only what falls inside the view can be seen, so that
 * is the detection area.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {
    private final Object lock = new Object();
    private int frameWidth;
    private int frameHeight;
    /**
     * Graphics draw in no set order, and the same graphic added twice is held once.
     */
    private final Set<T> graphics = new HashSet<>();

    /** A shape drawn on the overlay, in frame coordinates. */
    public abstract static class Graphic {
        private final GraphicOverlay overlay;

        public Graphic(GraphicOverlay overlay) {
            this.overlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        public float scaleX(float x) {
            return x * overlay.scale();
        }

        public float scaleY(float y) {
            return y * overlay.scale();
        }

        public float translateX(float x) {
            return scaleX(x);
        }

        public float translateY(float y) {
            // Subtracts the part of the scaled frame cut off above the view, matching the
            // preview's centring.
            return scaleY(y) - overlay.offsetY();
        }

        public void postInvalidate() {
            overlay.postInvalidate();
        }
    }

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static int dpToPx(Context context, int dp) {
        // 16 dp at density 2.75 gives 44 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The size of the upright frames the graphics come from. */
    public void setCameraInfo(int width, int height) {
        synchronized (lock) {
            frameWidth = width;
            frameHeight = height;
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        postInvalidate();
    }

    public void add(T graphic) {
        synchronized (lock) {
            graphics.add(graphic);
        }
        postInvalidate();
    }

    /** Whether a rect in view coordinates lies wholly inside the visible part of the frame. */
    public boolean isInDetectionArea(Rect rect) {
        // The whole view is the visible part of the frame.
        return new Rect(0, 0, getWidth(), getHeight()).contains(rect);
    }

    float scale() {
        synchronized (lock) {
            // Before setCameraInfo the frame width is 0, so positions pass through unscaled.
            return frameWidth == 0 ? 1.0f : (float) getWidth() / frameWidth;
        }
    }

    float offsetY() {
        synchronized (lock) {
            // A 480x640 frame in a 1080x1200 view gives scale 2.25, scaled height 1440 and offset
            // (1440-1200)/2 = 120.
            return (frameHeight * scale() - getHeight()) / 2;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Held while drawing so add() and clear() from other threads cannot change the set
        // mid-loop.
        synchronized (lock) {
            for (T graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}
