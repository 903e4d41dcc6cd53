package com.fenlerel.msdict.viewer.text;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

/**
 * Sets words into text views at a size relative to the view's own text size.
 */
public class TextHelper {

    /** A size relative to the view's text size. */
    public enum FontSize {
        /**
         * 0.85 of the view's text size: 20 px text is drawn at 17 px.
         */
        Smaller(0.85f);

        final float scale;

        FontSize(float scale) {
            this.scale = scale;
        }
    }

    public static void setText(TextView view, String text, FontSize size) {
        SpannableString s = new SpannableString(text);
        // Covers the whole text.
        s.setSpan(new RelativeSizeSpan(size.scale), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(s);
    }
}
