package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;

import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.activation.BillingManager;

/**
 * Keeps when the rate dialog was shown and how the user answered it. The dialog is due until the
 * user rated on this device or declined: at once the first time, then each rate interval (days)
 * after it was last shown.
 */
public class RateManager {
    static final String PREF_SHOWN_DAY = "rate-dialog-shown-day";
    static final String PREF_RATED_BY = "rate-dialog-rated-by";
    static final String PREF_DECLINED = "rate-dialog-declined";

    public static boolean isRateDue(SharedPreferences prefs, String deviceKey) {
        // String.valueOf turns a null key into "null", the same form onRated stores, so the two
        // always compare alike.
        if (prefs.getBoolean(PREF_DECLINED, false)
                || String.valueOf(deviceKey).equals(prefs.getString(PREF_RATED_BY, null)))
            return false;
        // -1 means never shown, which makes the dialog due at once. Shown on day 100 with an
        // interval of 7, it is due again from day 107.
        int shownDay = prefs.getInt(PREF_SHOWN_DAY, -1);
        return shownDay < 0 || BillingManager.getCurrentDayIndex() - shownDay >= AppSettings.getRateInterval();
    }

    public static void onShown(SharedPreferences prefs) {
        prefs.edit().putInt(PREF_SHOWN_DAY, BillingManager.getCurrentDayIndex()).apply();
    }

    public static void onRated(SharedPreferences prefs, String deviceKey) {
        prefs.edit().putString(PREF_RATED_BY, String.valueOf(deviceKey)).apply();
    }

    public static void onDeclined(SharedPreferences prefs) {
        prefs.edit().putBoolean(PREF_DECLINED, true).apply();
    }
}
