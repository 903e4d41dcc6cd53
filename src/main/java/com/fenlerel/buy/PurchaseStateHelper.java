package com.fenlerel.buy;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.billing.BillingFacade;
import com.fenlerel.premium.observer.PremiumStateObserver;

/**
 * The purchase state the app last took in, checked when a purchase offer closes: a state the
 * billing layer reports differently is handed on to the app's observers (drawer, ads, locks).
 */
public final class PurchaseStateHelper {
    private static final String KEY = "purchase-state-handled";

    private PurchaseStateHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * True when the recorded state matches the current one. With no record yet, an unpaid user
     * counts as handled. A null context also counts as handled.
     */
    public static boolean isHandled(Context context) {
        return context == null
                || prefs(context).getBoolean(KEY, false) == BillingFacade.refreshPremium(context);
    }

    public static void markHandled(Context context) {
        // This notifies observers on every call, even when the recorded state did not change.
        prefs(context).edit().putBoolean(KEY, BillingFacade.refreshPremium(context)).apply();
        PremiumStateObserver.notifyChanged();
    }
}
