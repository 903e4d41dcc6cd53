package com.fenlerel.msdict.misc;

import android.content.Context;
import android.os.Build;

/**
 * The system-wide dark theme (night mode setting) that the "dark" and "auto" app themes rely on.
 */
public class NightModeUtils {

    /** True where the system offers a dark theme setting (Android 10 and later). */
    public static boolean isSystemThemeSupported(Context context) {
        // Q is API level 29; the context is not consulted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
