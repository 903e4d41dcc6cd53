/*
 * Static helpers that turn promo, card, notification and payment actions into event names and pass
 * them to a shared Tracker. Every method goes through getTracker, so whichever call comes first
 * creates the DefaultTracker with its context. Names are built by joining fixed prefixes and
 * suffixes around the caller's label. A few methods also use the default SharedPreferences: they
 * read the next card key, write a one-time uninstall flag, and keep a count of shown promo
 * notifications.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.notifications.Notificator;

public class PromoTracker
{
    /**
     * Created lazily; the second null check inside the class lock stops two concurrent first
     * callers from each creating a DefaultTracker.
     */
    private static Tracker tracker;

    private static Tracker getTracker(Context context)
    {
        if (tracker == null)
        {
            synchronized (PromoTracker.class)
            {
                if (tracker == null)
                    tracker = new DefaultTracker(context);
            }
        }
        return tracker;
    }

    public static void initTracker(Context context)
    {
        getTracker(context).init(context);
    }

    public static void trackCardClick(Context context)
    {
        String eventName = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The card key defaults to "premium" when the preference was never written, and a pending
        // promo notification overrides it. For example, a stored "offline" with no pending promo
        // logs Card_Offline_Click.
        String cardNextPosition = prefs.getString("next-premium-card", "premium");

        // show promo if available
        if (Notificator.shouldShowPromoNotification(context))
            cardNextPosition = "promo";

        // track clicks for all cards
        switch (cardNextPosition)
        {
        case "promo":
            eventName = "Card_Promo_Click";
            break;
        case "premium":
            eventName = "Card_Premium_Click";
            break;
        case "offline":
            eventName = "Card_Offline_Click";
            break;
        case "ads":
            eventName = "Card_Remove_Ads_Click";
            break;
        case "audio":
            eventName = "Card_Audio_Click";
            break;
        case "trial":
            eventName = "Card_Trial_Click";
            break;
        }
        logAnalyticsEvent(context, eventName);
    }

    public static void trackCardShown(Context context, String cardName)
    {
        // For cardName "Audio" this sends key "Card_Audio_Shown" with a null value through
        // logEvent, not logAnalyticsEvent.
        String eventName = "Card_" + cardName + "_Shown";
        logEvent(context, eventName, null);
    }

    public static void logAnalyticsEvent(final Context context, String eventName)
    {
        getTracker(context).logAnalyticsEvent(context, eventName);
    }

    public static void logEvent(Context context, String key, String value)
    {
        getTracker(context).logEvent(context, key, value);
    }

    public static void logUninstallOnce(final Context context, final String packageName)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is a single key rather than one per package, so only the first call logs,
        // whatever packageName it carries; later calls do nothing.
        boolean uninstalledLogged = prefs.getBoolean("accepted-app-uninstall-logged", false);
        if (!uninstalledLogged)
        {
            PromoTracker.logAnalyticsEvent(context, "Offer_Uninstalled_" + packageName);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("accepted-app-uninstall-logged", true);
            // apply writes to disk asynchronously, but the in-memory preferences already return
            // true to the next call.
            editor.apply();
        }
    }

    public static void logTrackerEvent(Context context, String eventName)
    {
        getTracker(context).logTrackerEvent(context, eventName);
    }

    public static void logNotificationOpen(Context context, String action)
    {
        String s = "";
        // Maps the notification intent action to the label inside the event name; for example, the
        // WOTD action gives Notification_WOTD_Open.
        switch (action)
        {
            case "com.fenlerel.msdict.intent.action.BUY":
                s = "Trial";
                break;
            case "com.fenlerel.msdict.intent.action.BULK_PROMO":
                s = "Bulk";
                break;
            case "com.fenlerel.msdict.intent.action.PERSONAL_PROMO":
                s = "Personal";
                break;
            case "com.fenlerel.msdict.intent.action.WOTD":
                s = "WOTD";
                break;
        }

        getTracker(context).logAnalyticsEvent(context, "Notification_" + s + "_Open");
    }

    public static void logNotificationNotShown(Context context, String promoName, String reason)
    {
        // For example, promoName "Bulk" and reason "Offline" give
        // Notification_Bulk_Not_Shown_Offline.
        String eventName = "Notification_" + promoName + "_Not_Shown_" + reason;
        getTracker(context).logAnalyticsEvent(context, eventName);
    }

    public static void logNotificationShown(Context context, String promoLabel)
    {
        getTracker(context).logAnalyticsEvent(context, "Notification_" + promoLabel + "_Show");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Counts shown promo notifications under promo-count, starting from 0, so a stored 2
        // becomes 3.
        prefs.edit().putInt("promo-count", prefs.getInt("promo-count", 0) + 1).apply();
    }

    public static void logPaymentCardEvent(Context context, String eventName)
    {
        logAnalyticsEvent(context, "Payment_Card_" + eventName);
    }

    public static void logPublisherEvent(Context context, String eventName)
    {
        // Uses sendEvent with the fixed category "publisher", while the other log methods use
        // logAnalyticsEvent or logEvent.
        sendEvent(context, "publisher", eventName);
    }

    private static void sendEvent(final Context context, final String category, final String eventName)
    {
        getTracker(context).sendEvent(context, category, eventName);
    }
}
