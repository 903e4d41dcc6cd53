package com.fenlerel.monetization;

import android.content.Context;
import android.util.Log;

/** The app's analytics backend: each event goes to the log, tagged with the app's package. */
public class DefaultTracker implements Tracker
{
    public static final String TAG = "MSDictAnalytics";

    private final Context appContext;
    private boolean initialized;

    public DefaultTracker(Context context)
    {
        // Keeps the application context, or the given one when that is null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void init(Context context)
    {
        // Only the first call logs; events are logged whether or not init ran.
        if (!initialized)
        {
            initialized = true;
            Log.i(TAG, appContext.getPackageName() + " tracking started");
        }
    }

    @Override
    public void logAnalyticsEvent(Context context, String eventName)
    {
        log("analytics", eventName, null);
    }

    @Override
    public void logEvent(Context context, String key, String value)
    {
        log("event", key, value);
    }

    @Override
    public void logTrackerEvent(Context context, String eventName)
    {
        log("tracker", eventName, null);
    }

    @Override
    public void sendEvent(Context context, String category, String eventName)
    {
        // The caller's category replaces the fixed labels the other methods use.
        log(category, eventName, null);
    }

    private void log(String category, String name, String value)
    {
        // Events without a name are dropped; a null value leaves out the " = value" part.
        if (name == null)
            return;
        Log.i(TAG, appContext.getPackageName() + " " + category + ": " + name + (value != null ? " = " + value : ""));
    }
}
