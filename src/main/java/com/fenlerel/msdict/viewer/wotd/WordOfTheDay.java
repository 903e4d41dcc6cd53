package com.fenlerel.msdict.viewer.wotd;

import android.content.Context;

import com.fenlerel.config.AppSettings;

/** Whether the word of the day is the curated one (remote flag fixed_wotd_enabled) rather than picked from the index. */
public class WordOfTheDay {
    private static WordOfTheDay instance;

    /**
     * One shared instance. The context is not used, and isEnabled asks AppSettings on every call.
     */
    public static synchronized WordOfTheDay getInstance(Context context) {
        if (instance == null)
            instance = new WordOfTheDay();
        return instance;
    }

    public boolean isEnabled() {
        return AppSettings.isFixedWotdEnabled();
    }
}
