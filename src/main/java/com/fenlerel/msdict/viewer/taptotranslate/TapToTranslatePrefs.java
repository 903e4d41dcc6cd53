package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.preference.PreferenceManager;

/** The "turn tap-to-translate on once the overlay permission is granted" flag. */
public class TapToTranslatePrefs {
    private static final String KEY_NEED_REFRESH = "ttt_need_refresh";

    public static boolean needsRefresh(Context context) {
        // False until set.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NEED_REFRESH, false);
    }

    public static void setNeedRefresh(Context context, boolean needRefresh) {
        // apply writes in the background; a read right after already sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(KEY_NEED_REFRESH, needRefresh).apply();
    }
}
