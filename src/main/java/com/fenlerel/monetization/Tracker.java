package com.fenlerel.monetization;

import android.content.Context;

/** The analytics backend that PromoTracker sends its events to. */
public interface Tracker
{
    /**
     * DefaultTracker acts only on the first call.
     */
    void init(Context context);

    void logAnalyticsEvent(Context context, String eventName);

    void logEvent(Context context, String key, String value);

    void logTrackerEvent(Context context, String eventName);

    void sendEvent(Context context, String category, String eventName);
}
