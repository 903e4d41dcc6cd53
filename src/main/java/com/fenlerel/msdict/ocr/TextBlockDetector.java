package com.fenlerel.msdict.ocr;

import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;
import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;

import java.util.ArrayList;

/**
 * A very simple Processor which gets detected TextBlocks, adds them to the overlay
 * as text graphics and reports their words.
 */
public class TextBlockDetector extends TextDetector implements Detector.Processor<TextBlock> {

    TextBlockDetector(GraphicOverlay<TextGraphic> graphicOverlay, TextDetector.Listener listener) {
        super(graphicOverlay, listener);
    }

    /**
     * Called by the detector to deliver detection results. Clears the overlay, then adds
     * every block that lies in the overlay's detection area and reports its words.
     */
    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        // Cleared for every result set, so only the blocks from the latest frame are drawn.
        overlay.clear();

        SparseArray<TextBlock> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); ++i) {
            TextBlock item = items.valueAt(i);
            TextGraphic graphic = new TextGraphic(overlay, item);
            Rect rect = getBounds(graphic);

            // Blocks outside the detection area are neither drawn nor reported.
            if (!overlay.isInDetectionArea(rect)) {
                continue;
            }

            // Drawn before its words are reported, so the listener sees words only for blocks
            // already on the overlay.
            overlay.add(graphic);

            String value = item.getValue();
            ArrayList<String> words = splitWords(value);
            if (words != null) {
                reportWords(words);
            }
        }
    }


    /**
     * Maps the block's box from frame coordinates into overlay view coordinates through the
     * graphic's translation. The fractional parts are truncated to int.
     */
    @Override
    protected Rect getBounds(TextGraphic g) {
        int left = g.getTextBlock().getBoundingBox().left,
                top = g.getTextBlock().getBoundingBox().top,
                right = g.getTextBlock().getBoundingBox().right,
                bottom = g.getTextBlock().getBoundingBox().bottom;

        left = (int)g.translateX(left);
        top = (int)g.translateY(top);
        right = (int)g.translateX(right);
        bottom = (int)g.translateY(bottom);

        return new Rect(left, top, right, bottom);
    }
}
