package com.fenlerel.msdict.misc;

import android.content.res.Resources;

/**
 * Facts about the device's screen that the full-screen dialogs lay out by.
 */
public class DeviceUtils {

    /**
     * True on a screen with a display cutout (notch): its status bar is taller than the standard
     * 24 dp, so full-screen dialogs take whatever space the system leaves instead of the screen size.
     */
    public static boolean hasNotch() {
        Resources res = Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        // An id of 0 means no such resource, giving false. Example: at density 2.75 the limit is
        // 66 px.
        return id > 0 && res.getDimensionPixelSize(id) > 24 * res.getDisplayMetrics().density;
    }
}
