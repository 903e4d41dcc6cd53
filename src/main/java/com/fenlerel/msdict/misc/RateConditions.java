package com.fenlerel.msdict.misc;

import android.content.Context;

import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.activation.BillingManager;
import com.fenlerel.msdict.activation.NetworkUtils;

/**
 * What the device must meet before the app asks for a rating: the store is reachable, and the app
 * has been installed at least the configured number of days (rate_show_first).
 */
public class RateConditions {
    public static boolean areMet(Context context) {
        // Runs on every check. Both conditions must hold, and install days are read only when
        // connected.
        BillingManager.init(context);
        return NetworkUtils.isConnected(context)
                && BillingManager.getInstance().getDaysSinceInstall() >= AppSettings.getRateShowFirst();
    }
}
