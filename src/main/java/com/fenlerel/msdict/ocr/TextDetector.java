/*
 * Base for OCR result processors. It holds the overlay that detected text is drawn on and a
 * listener, turns recognized text into candidate words, and forwards each word to the listener.
 * Subclasses supply getBounds to place a graphic on screen.
 */
package com.fenlerel.msdict.ocr;

import android.graphics.Rect;
import android.text.TextUtils;

import com.fenlerel.msdict.ocr.ui.camera.GraphicOverlay;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextDetector {
    public interface Listener {
        void onWordDetected(String word);
    }

    private Listener listener;
    GraphicOverlay<TextGraphic> overlay;

    TextDetector(GraphicOverlay<TextGraphic> overlay, Listener listener) {
        this.overlay = overlay;
        this.listener = listener;
    }

    private boolean containsDigit(String value) {
        Pattern p = Pattern.compile("\\d");
        Matcher m = p.matcher(value);
        return m.find();
    }

    ArrayList<String> splitWords(String s) {
        ArrayList<String> res = new ArrayList<>();
        if (s != null) {
            // Example: "Hello, a b2c_world" splits into Hello, an empty piece, a, b2c and world.
            // The checks below drop the empty piece, the one-letter a and the digit-bearing b2c,
            // keeping only Hello and world.
            String[] inputWords = s.split("[\\W_]");
            for (String w : inputWords) {
                if (!TextUtils.isEmpty(w)) {
                    if (w.length() < 2) {
                        continue;
                    }

                    if (containsDigit(w)) {
                        continue;
                    }
                    res.add(w.trim());
                }
            }
        }

        // A null input gives an empty list, never null.
        return res;
    }

    void reportWords(ArrayList<String> words) {
        if (words != null) {
            for (String word : words) {
                // Each word produces one listener call on the calling thread, duplicates included.
                listener.onWordDetected(word);
            }
        }
    }

    protected abstract Rect getBounds(TextGraphic graphic);

    public void release() {
        // Only the overlay is cleared; the listener reference is kept.
        overlay.clear();
    }
}
