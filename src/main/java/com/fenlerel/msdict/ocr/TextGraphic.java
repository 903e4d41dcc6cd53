package com.fenlerel.msdict.ocr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.text.TextBlock;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;

/**
 * Draws one recognised text block on the overlay: its box and its text.
 */
public class TextGraphic extends GraphicOverlay.Graphic {

    /**
     * Shared by every graphic and set once in the static block below.
     */
    private static final Paint RECT_PAINT = new Paint();
    private static final Paint TEXT_PAINT = new Paint();

    static {
        RECT_PAINT.setColor(Color.WHITE);
        RECT_PAINT.setStyle(Paint.Style.STROKE);
        RECT_PAINT.setStrokeWidth(4.0f);
        TEXT_PAINT.setColor(Color.WHITE);
        TEXT_PAINT.setTextSize(36.0f);
    }

    private final TextBlock textBlock;

    TextGraphic(GraphicOverlay overlay, TextBlock text) {
        super(overlay);
        textBlock = text;
        // Asks the overlay to redraw now that this block is there.
        postInvalidate();
    }

    public TextBlock getTextBlock() {
        return textBlock;
    }

    @Override
    public void draw(Canvas canvas) {
        // Box corners are mapped from frame to overlay coordinates by the overlay's translateX and
        // translateY.
        RectF rect = new RectF(textBlock.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, RECT_PAINT);
        // The text's baseline sits on the box's lower edge, starting at its left side.
        canvas.drawText(textBlock.getValue(), rect.left, rect.bottom, TEXT_PAINT);
    }
}
