package com.fenlerel.msdict.viewer.theme;

import android.content.Context;
import android.content.res.TypedArray;

import com.fenlerel.msdict.viewer.R;

/**
 * Colours of the activity's current theme.
 */
public class ThemeColors {

    /** The status bar colour: the theme's dark primary colour. */
    public static int getStatusBarColor(Context context) {
        return resolve(context, R.attr.colorPrimaryDark);
    }

    /** The colour a theme attribute names (a colour or the default colour of a colour list). */
    static int resolve(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            // 0 (transparent) when the theme doesn't set the attribute.
            return a.getColor(0, 0);
        } finally {
            // In finally, so the array is recycled even if getColor throws.
            a.recycle();
        }
    }
}
