package com.fenlerel.msdict.viewer.dialogs;

/** Names of the analytics events of the purchase offers, by the screen the offer came from. */
public final class AnalyticsEvents {
    /**
     * Static names only; no instances.
     */
    private AnalyticsEvents() {
    }

    /**
     * A null or empty origin becomes "Unknown", so getDismissEvent(null) gives
     * "GoPremium_Unknown_Dismiss".
     */
    private static String origin(String comesFrom) {
        return comesFrom == null || comesFrom.isEmpty() ? "Unknown" : comesFrom;
    }

    /** The Buy button of an offer opened from comesFrom, e.g. "GoPremium_On_Startup_Buy". */
    public static String getBuyEvent(String comesFrom) {
        return "GoPremium_" + origin(comesFrom) + "_Buy";
    }

    /** An offer opened from comesFrom closed without buying. */
    public static String getDismissEvent(String comesFrom) {
        return "GoPremium_" + origin(comesFrom) + "_Dismiss";
    }
}
