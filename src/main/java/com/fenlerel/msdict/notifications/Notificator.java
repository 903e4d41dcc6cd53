/*
 * Schedules and shows daily local notifications of several kinds: word of the day, a remotely
 * configured bulk promo, a periodic personal promo and trial reminders. scheduleNotifications gets
 * the install day from the billing singleton, or queues a callback until it is ready.
 * scheduleAllTypes then creates the channels on Android O and later and, for each type, uses
 * shouldNotify to decide whether to fire later today, retry soon or fire tomorrow, recording the
 * chosen date under "<type>-scheduled-for" in the "preference-notifications" store. Below Android
 * O an AlarmManager broadcast returns to onReceive, which refreshes remote config, shows the
 * notification named by the intent action and then reschedules every type, so each delivery plants
 * the next one. Dates are kept as "year-month-day" strings with zero-based months, and several
 * helpers read them back.
 */
package com.fenlerel.msdict.notifications;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.fenlerel.billing.BillingFacade;
import com.fenlerel.config.AppSettings;
import com.fenlerel.config.FetchListener;
import com.fenlerel.monetization.PromoTracker;
import com.fenlerel.msdict.activation.BillingManager;
import com.fenlerel.msdict.location.Location;
import com.fenlerel.msdict.misc.AdHelper;
import com.fenlerel.msdict.misc.DisplayUtils;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.BulkNotificationActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.TrialManager;
import com.fenlerel.msdict.viewer.wotd.WordCallback;
import com.fenlerel.msdict.viewer.wotd.WordOfTheDay;
import com.fenlerel.msdict.viewer.wotd.WordOfTheDayLoader;
import com.fenlerel.msdict.viewer.wotd.WordResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Receives the alarm broadcasts whose action is a NotificationType name; the scheduling helpers
 * are static so they can run without a receiver instance.
 */
public class Notificator extends BroadcastReceiver {

    /**
     * Fields are not zero-padded and the month is Calendar's zero-based value, so 15 March 2024
     * becomes "2024-2-15". wasScheduledFor, wasReceivedOn and isTrialPostponed compare against
     * exactly this layout.
     */
    private static String formatDate(Calendar calendar) {
        if (calendar != null) {
            return calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" +
                    calendar.get(Calendar.DAY_OF_MONTH);
        }
        return null;
    }

    /**
     * Turns a count of days since install into an absolute day index by adding the billing
     * manager's install day: an install day of 19700 plus 5 gives 19705. The result is -1 when the
     * singleton is still null after init.
     */
    private static int getDayIndexFromInstall(Context context, int daysSinceInstall) {
        BillingManager.init(context);
        if (BillingManager.getInstance() != null)
            return BillingManager.getInstance().getInstallDay() + daysSinceInstall;

        return -1;
    }

    /**
     * Turns an absolute day index back into a date string. The local calendar date is taken at
     * midnight UTC of that day.
     */
    private static String formatDayIndex(int dayIndex) {
        Calendar calendar = Calendar.getInstance();
        // The long literal makes the multiplication run in long arithmetic; a day index near
        // 19,800 times 86,400,000 is far beyond int range.
        calendar.setTimeInMillis(dayIndex * 86400000L);
        return formatDate(calendar);
    }

    /**
     * Turns a "year-month-day" string into whole days since the epoch. When zeroBasedMonth is true the
     * month is taken as zero-based, matching strings written by formatDate; otherwise it is taken
     * as one-based and reduced by one. Any string that does not split into three parts, or fails
     * to parse, gives 0.
     */
    private static int parseDayIndex(String date, boolean zeroBasedMonth) {
        String[] tokens = date.split("-");
        int dayIndex = 0;
        if (tokens.length == 3) {
            try {
                int year = Integer.parseInt(tokens[0]);
                int month = Integer.parseInt(tokens[1]);
                int day = Integer.parseInt(tokens[2]);
                // getInstance starts from the current moment, so minutes, seconds and milliseconds
                // are carried over from now and only the hour is forced.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                // With zeroBasedMonth false, "2024-3-15" sets MONTH to 2, which is March, the same
                // date formatDate would write as "2024-2-15".
                calendar.set(Calendar.MONTH, zeroBasedMonth ? month : (month - 1));
                calendar.set(Calendar.DAY_OF_MONTH, day);
                // Noon is used so the division by a day's milliseconds lands inside the intended
                // day even after the local zone offset; "2024-2-15" with zeroBasedMonth true gives
                // about 19797.
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                dayIndex = (int) (calendar.getTimeInMillis() / 86400000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return dayIndex;
    }

    /**
     * The id, name and importance all come from the public getters, so the id matches what
     * getChannelIdForCode returns for this type's request code.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel createChannel(NotificationType type) {
        String channelId = getChannelId(type);
        String channelName = getChannelName(type);
        int channelImportance = getChannelImportance(type);
        return new NotificationChannel(channelId, channelName, channelImportance);
    }

    /**
     * The download channel uses a fixed id that is not built from NotificationType, low importance
     * and no sound, so its notifications appear without an alert tone.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel createDownloadChannel() {
        NotificationChannel channel = new NotificationChannel("channel_download", "Download Database", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        return channel;
    }

    /**
     * Registers channels for WOTD, Bulk, Personal and Trial plus the download channel. This runs
     * on every scheduling pass; under Android's channel rules, re-creating an existing id does not
     * reset the importance the user picked.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            List<NotificationChannel> channels = new ArrayList<>();
            channels.add(createChannel(NotificationType.WOTD));
            channels.add(createChannel(NotificationType.Bulk));
            channels.add(createChannel(NotificationType.Personal));
            channels.add(createChannel(NotificationType.Trial));
            channels.add(createDownloadChannel());
            notificationManager.createNotificationChannels(channels);
        }
    }

    /**
     * The bulk date comes from remote config with a one-based month, so it is parsed with
     * zeroBasedMonth false.
     */
    private static int getBulkDayIndex() {
        String bulkDate = AppSettings.getBulkNotificationDate();
        return parseDayIndex(bulkDate, false);
    }

    /**
     * Builds the channel id from the enum constant's name, e.g. "channel_WOTD".
     */
    public static String getChannelId(NotificationType notificationType) {
        return "channel_" + notificationType.toString();
    }

    /**
     * Maps the request codes used by scheduleAllTypes and showNotification (1 WOTD, 2 Bulk, 4
     * Trial, 5 Personal, 6 TTT) to channel ids. Any other code, such as the -1 given to None,
     * falls through and yields the bare prefix "channel_".
     */
    public static String getChannelIdForCode(int requestCode) {
        String channelId = "channel_";
        switch (requestCode) {
            case 1:
                channelId += NotificationType.WOTD.toString();
                break;
            case 2:
                channelId += NotificationType.Bulk.toString();
                break;
            case 4:
                channelId += NotificationType.Trial.toString();
                break;
            case 5:
                channelId += NotificationType.Personal.toString();
                break;
            case 6:
                channelId += NotificationType.TTT.toString();
                break;
        }

        return channelId;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static int getChannelImportance(NotificationType notificationType) {
        // Only Bulk promos get the higher importance.
        return notificationType.equals(NotificationType.Bulk) ? NotificationManager.IMPORTANCE_HIGH
                : NotificationManager.IMPORTANCE_DEFAULT;
    }

    /**
     * These names appear in the system's notification settings. None and Ad have no case and get
     * an empty string.
     */
    public static String getChannelName(NotificationType notificationType) {
        String channelName = "";
        switch (notificationType) {
            case WOTD:
                channelName = "Word";
                break;
            case Bulk:
                channelName = "Special Promo";
                break;
            case Personal:
                channelName = "Promo";
                break;
            case Trial:
                channelName = "Trial Information";
                break;
            case TTT:
                channelName = "TTT";
                break;
        }
        return channelName;
    }

    /**
     * Gives today's slot for the type: 10:00 for Trial, Personal and Bulk and 08:00 for the rest.
     * Only the hour and minute are set, so a call at 07:12:34.567 returns today 08:00:34.567.
     */
    private static long getScheduledTime(NotificationType notificationType) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, 0);
        switch (notificationType) {
            case Trial:
            case Personal:
            case Bulk:
                calendar.set(Calendar.HOUR_OF_DAY, 10);
                break;
            case WOTD:
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case TTT:
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case None:
            case Ad:
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                break;
        }

        return calendar.getTimeInMillis();
    }

    /**
     * Same hours as getScheduledTime, moved one day ahead with add(DATE, 1), which rolls over
     * month and year ends: on 31 December at 21:00 a WOTD slot becomes 1 January 08:00.
     */
    private static long getNextScheduledTime(NotificationType notificationType) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.MINUTE, 0);
        switch (notificationType) {
            case Trial:
            case Personal:
            case Bulk:
                calendar.set(Calendar.HOUR_OF_DAY, 10);
                break;
            case WOTD:
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case TTT:
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case None:
            case Ad:
                calendar.set(Calendar.HOUR_OF_DAY, 8);
                break;
        }

        return calendar.getTimeInMillis();
    }

    /**
     * True while now is still before today's slot for the type, which lets scheduleNotification
     * aim at today instead of tomorrow.
     */
    private static boolean isBeforeScheduledTime(NotificationType notificationType) {
        long scheduledTime = getScheduledTime(notificationType);
        long currentTime = System.currentTimeMillis();

        return currentTime < scheduledTime;
    }

    /**
     * The bulk campaign applies only to the store build, only to unregistered users and only when
     * dayIndex, an absolute day index, equals the configured bulk date. It also needs the campaign
     * type to be anything but "promo" or an in-app product to be set. Type "promo" with an empty
     * in-app value gives false even on the bulk date.
     */
    public static boolean shouldShowBuyPromo(Context context, int dayIndex) {
        String type = AppSettings.getBulkNotificationType();
        String inApp = AppSettings.getBulkNotificationInapp();
        // A null type also counts as a buy promo here.
        boolean isBuyPromo = !(type != null && type.equals("promo"));
        boolean hasInApp = !TextUtils.isEmpty(inApp);
        boolean shouldShow = isBuyPromo || hasInApp;

        int bulkDayIndex = getBulkDayIndex();
        return AppSettings.isGooglePlayBuild() && !MSDictApp.isRegistered(context) &&
                dayIndex == bulkDayIndex && shouldShow;
    }

    /**
     * Dispatches to the per-type check. Bulk expects an absolute day index, while WOTD, Trial and
     * Personal expect days since install, so callers pass different day meanings by type. None
     * always passes; TTT and Ad never do.
     */
    public static boolean shouldNotify(Context context, int installDayIndex, NotificationType notificationType) {
        boolean shouldNotify = false;
        switch (notificationType) {
            case WOTD:
                shouldNotify = shouldShowWotd(context, installDayIndex);
                break;
            case Bulk:
                shouldNotify = shouldShowBuyPromo(context, installDayIndex);
                break;
            case Trial:
                shouldNotify = shouldShowTrial(context, installDayIndex);
                break;
            case Personal:
                shouldNotify = shouldShowPersonalPromo(context, installDayIndex);
                break;
            case None:
                shouldNotify = true;
                break;
            case TTT:
            case Ad:
                break;
        }

        return shouldNotify;
    }

    /**
     * Fires every personalInterval days after install (days 7, 14, 21… with the default), never on
     * the install day itself. It also requires remote config to be enabled, an unregistered user
     * and a day not taken by the bulk promo. The bulk check first converts days since install into
     * an absolute day index.
     */
    public static boolean shouldShowPersonalPromo(Context context, int daysSinceInstall) {
        boolean shouldShowBuyPromo = shouldShowBuyPromo(context, getDayIndexFromInstall(context, daysSinceInstall));
        // 7 stays in effect only when reading the configured interval throws.
        int personalInterval = 7;
        try {
            personalInterval = AppSettings.getPersonalPromoInterval();
        } catch (Exception e) {
            Log.e("Notificator", "Error parsing personal promo interval");
        }
        return AppSettings.isRemoteConfigEnabled() && !MSDictApp.isRegistered(context) && daysSinceInstall != 0 &&
                daysSinceInstall % personalInterval == 0 &&
                !shouldShowBuyPromo;
    }

    /**
     * installDayIndex here means days since install. Reminders fall on days with 27, 3 or 0 trial
     * days left, or on a postponed day: with 30 trial days, day 27 after install leaves 3 and
     * qualifies. When a bulk or personal promo holds that day, the trial reminder moves one day
     * later and this call returns false.
     */
    private static boolean shouldShowTrial(Context context, int installDayIndex) {
        // day is an absolute day index, the form isTrialPostponed and postponeTrial work with.
        int day = getDayIndexFromInstall(context, installDayIndex);

        boolean isTrialSupported = DictionaryManager.getInstance(context).isTrialSupported();
        int daysLeftBeforeLoosingAccess = DictionaryManager.getInstance(context).getTrialDays() - installDayIndex;
        boolean needShow = false;
        boolean isOnTrial;

        // With billing enabled, the trial counts as active unless a premium refresh reports
        // premium; otherwise it counts as active unless the user is registered.
        if (MSDictApp.isBillingEnabled(context))
            isOnTrial = isTrialSupported && !BillingFacade.refreshPremium(context);
        else
            isOnTrial = isTrialSupported && !MSDictApp.isRegistered(context);

        if (isOnTrial) {
            if (daysLeftBeforeLoosingAccess == 0 || daysLeftBeforeLoosingAccess == 3 || daysLeftBeforeLoosingAccess == 27 ||
                    isTrialPostponed(context, day)) {
                needShow = true;
            }
            if (needShow) {
                boolean shouldShowBuyPromo = shouldShowBuyPromo(context, day);
                boolean shouldShowPersonalPromo = shouldShowPersonalPromo(context, installDayIndex);
                // if buy promo holds return false but postpone trial
                if (shouldShowBuyPromo || shouldShowPersonalPromo) {
                    // The postponed day is stored as a date string and matched back by
                    // isTrialPostponed with zeroBasedMonth true. That keeps the zero-based month
                    // consistent on both sides.
                    postponeTrial(context, day + 1);
                    needShow = false;
                }
            }
        }

        return needShow;
    }

    /**
     * Word of the day needs the dictionary feature enabled and is skipped on the install day.
     */
    private static boolean shouldShowWotd(Context context, int daysSinceInstall) {
        boolean isFirstDay = daysSinceInstall == 0;
        return DictionaryManager.getInstance(context).isWordOfTheDayEnabled() && !isFirstDay;
    }

    /**
     * Compares the stored "<type>-scheduled-for" date field by field with the calendar's year,
     * zero-based month and day, the layout saveScheduledFor writes. A missing, empty or malformed
     * value gives false.
     */
    private static boolean wasScheduledFor(Context context, Calendar calendar, NotificationType notificationType) {
        boolean wasScheduledFor = false;
        if (context != null && notificationType != null) {
            String key = notificationType.toString() + "-scheduled-for";
            SharedPreferences prefs = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
            String date = prefs.getString(key, "");
            if (!TextUtils.isEmpty(date)) {
                String[] tokens = date.split("-");
                try {
                    int year = Integer.parseInt(tokens[0]);
                    int month = Integer.parseInt(tokens[1]);
                    int day = Integer.parseInt(tokens[2]);
                    wasScheduledFor = (year == calendar.get(Calendar.YEAR) &&
                            month == calendar.get(Calendar.MONTH) &&
                            day == calendar.get(Calendar.DAY_OF_MONTH));
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }

        return wasScheduledFor;
    }

    /**
     * If the bulk campaign runs today, the answer is whether its type is "promo". Otherwise the
     * personal promo rule is checked with days since install, and the answer is false while the
     * billing manager is not ready.
     */
    public static boolean shouldShowPromoNotification(Context context) {
        if (shouldShowBuyPromo(context, BillingManager.getCurrentDayIndex())) {
            String type = AppSettings.getBulkNotificationType();
            return "promo".equals(type);
        } else {
            BillingManager billingManager = BillingManager.getInstance();
            if (billingManager != null) {
                int installDayIndex = billingManager.getDaysSinceInstall();
                return shouldShowPersonalPromo(context, installDayIndex);
            }
        }

        return false;
    }

    private static boolean isTrialPostponed(Context context, int day) {
        // True if postpone-trial-for is set to the given day.
        SharedPreferences prefs = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        String postponeDate = prefs.getString("postpone-trial-for", "");
        return !TextUtils.isEmpty(postponeDate) && parseDayIndex(postponeDate, true) == day;
    }

    /**
     * commit writes synchronously, so a wasScheduledFor call later in the same pass already sees
     * the new date.
     */
    private static void saveScheduledFor(Context context, Calendar calendar, NotificationType notificationType) {
        if (context != null && calendar != null && notificationType != null) {
            String key = notificationType.toString() + "-scheduled-for";
            SharedPreferences prefs = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, formatDate(calendar));
            editor.commit();
        }
    }

    /**
     * Writes the same layout as formatDate. The keys used are the last-*-received-on ones that
     * wasReceivedOn reads.
     */
    private static void saveDate(Context context, Calendar calendar, String key) {
        if (context != null && calendar != null && !TextUtils.isEmpty(key)) {
            SharedPreferences prefs = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String date = calendar.get(Calendar.YEAR) + "-" + calendar.get(Calendar.MONTH) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
            editor.putString(key, date);
            editor.commit();
        }
    }

    /**
     * Only one postponed date is kept; each call replaces the previous one.
     */
    private static void postponeTrial(Context context, int dayToPostoneTo) {
        SharedPreferences prefs = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("postpone-trial-for", formatDayIndex(dayToPostoneTo));
        editor.commit();
    }

    /**
     * Public entry point for scheduling. If the billing manager is missing it tries init, ignoring
     * any exception. If the manager is still null, a callback is queued that schedules everything
     * with the install day once the manager reports it is initialized, keeping the given context
     * until then.
     */
    public static void scheduleNotifications(final Context context) {
        BillingManager billingManager = BillingManager.getInstance();
        if (billingManager == null) {
            try {
                BillingManager.init(context);
                billingManager = BillingManager.getInstance();
            } catch (Exception ex) {
            }
        }
        if (billingManager != null) {
            scheduleAllTypes(context, billingManager.getInstallDay());
        } else {
            BillingManager.pendingCallbacks.add(new BillingManager.Callback() {
                @Override
                public void onInitialized() {
                    BillingManager billingManager = BillingManager.getInstance();
                    scheduleAllTypes(context, billingManager.getInstallDay());
                }
            });
        }
    }

    /**
     * Saves the target date before arming, so a later pass on the same day finds the type already
     * scheduled. Below Android O it sends an explicit broadcast back to this receiver with the
     * type name as action and the install day as an extra; from O on, the job service receives the
     * same data.
     */
    private static void scheduleAlarm(Context context, int installDayIndex, long scheduledTime,
                                      NotificationType notificationType, int requestCode) {
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(scheduledTime);
        saveScheduledFor(context, date, notificationType);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, Notificator.class);
            intent.setAction(notificationType.toString());
            intent.putExtra("INSTALL_DAY", installDayIndex);
            intent.putExtra("not_used_request_code", requestCode);
            // The request code differs per type, so each type owns its own PendingIntent, and
            // updating or cancelling one leaves the others alone.
            PendingIntent pi = PendingIntent.getBroadcast(context, requestCode,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Clears any alarm still pending for this type before arming the new time.
            am.cancel(pi);
            // From KitKat, set is inexact, so setExact is used to keep the fixed hour. RTC does
            // not wake a sleeping device.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                am.setExact(AlarmManager.RTC, scheduledTime, pi);
            else
                am.set(AlarmManager.RTC, scheduledTime, pi);
        } else {
            NotificatorJobService.scheduleNotification(context, installDayIndex, scheduledTime, notificationType);
        }
    }

    /**
     * Picks the next fire time. If today qualifies and nothing is scheduled for today, it uses
     * today's slot while that is still ahead. Past the slot, with nothing received today, it
     * retries in 30 minutes. Otherwise, and also when today was already scheduled or does not
     * qualify, it uses tomorrow's slot if tomorrow qualifies. -1 means no alarm. For example, WOTD
     * at 09:15 on day 5, not yet scheduled or received, is set for 09:45.
     */
    private static void scheduleNotification(Context context, int installDayIndex, NotificationType notificationType,
                                             String shownKey, int requestCode) {
        long nextScheduledTime = -1;

        int currentDayIndex = BillingManager.getCurrentDayIndex();
        int dayToCheck = installDayIndex;
        // Bulk compares against the absolute current day index; every other type works with days
        // since install.
        if (notificationType == NotificationType.Bulk) {
            dayToCheck = currentDayIndex;
        } else {
            dayToCheck = currentDayIndex - installDayIndex;
        }
        if (shouldNotify(context, dayToCheck, notificationType)) {
            if (!wasScheduledFor(context, Calendar.getInstance(), notificationType)) {
                if (isBeforeScheduledTime(notificationType)) {
                    nextScheduledTime = getScheduledTime(notificationType);
                } else if (!wasReceivedOn(context, Calendar.getInstance(), shownKey)) {
                    // 30 * 60 * 1000 is 1,800,000 ms, a half-hour retry for a slot that passed
                    // without a delivery.
                    nextScheduledTime = Calendar.getInstance().getTimeInMillis() + 30 * 60 * 1000;
                } else if (shouldNotify(context, dayToCheck + 1, notificationType)) {
                    nextScheduledTime = getNextScheduledTime(notificationType);
                }
            } else if (shouldNotify(context, dayToCheck + 1, notificationType)) {
                nextScheduledTime = getNextScheduledTime(notificationType);
            }
        } else if (shouldNotify(context, dayToCheck + 1, notificationType)) {
            nextScheduledTime = getNextScheduledTime(notificationType);
        }

        if (nextScheduledTime != -1) {
            scheduleAlarm(context, installDayIndex, nextScheduledTime, notificationType, requestCode);
        }
    }

    /**
     * Request codes 1, 2, 4 and 5 match getChannelIdForCode. None is scheduled only when the
     * dictionary's word of the day is off, with a null received key and code -1.
     */
    private static void scheduleAllTypes(Context context, int installDayIndex) {
        MSDictApp.ensureInitialized(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notificator.createNotificationChannels(context);
        }
        Notificator.scheduleNotification(context, installDayIndex, NotificationType.WOTD, "last-wotd-received-on", 1);
        Notificator.scheduleNotification(context, installDayIndex, NotificationType.Bulk, "last-bulk-received-on", 2);
        Notificator.scheduleNotification(context, installDayIndex, NotificationType.Trial, "last-trial-received-on", 4);
        Notificator.scheduleNotification(context, installDayIndex, NotificationType.Personal, "last-personal-received-on", 5);

        if (!DictionaryManager.getInstance(context).isWordOfTheDayEnabled()) {
            // A null key makes wasReceivedOn return true, so None skips the 30-minute retry and
            // moves on to tomorrow once 08:00 has passed.
            Notificator.scheduleNotification(context, installDayIndex, NotificationType.None, null, -1);
        }
    }

    /**
     * Defaults to true, so a null context or key counts as already received. An empty stored value
     * is false only for the ad and bulk keys; for the other keys a type that was never delivered
     * counts as received. A malformed value also stays true.
     */
    private static boolean wasReceivedOn(Context context, Calendar calendar, String key) {
        boolean receivedOn = true;
        if (context != null && key != null) {
            SharedPreferences prefs = context.getSharedPreferences("preference-notifications", Context.MODE_PRIVATE);
            String date = prefs.getString(key, "");
            if (!TextUtils.isEmpty(date)) {
                String[] tokens = date.split("-");
                try {
                    int year = Integer.parseInt(tokens[0]);
                    int month = Integer.parseInt(tokens[1]);
                    int day = Integer.parseInt(tokens[2]);
                    receivedOn = (year == calendar.get(Calendar.YEAR) &&
                            month == calendar.get(Calendar.MONTH) &&
                            day == calendar.get(Calendar.DAY_OF_MONTH));
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            } else if (key.equals("last-ad-received-on") || key.equals("last-bulk-received-on")) {
                return false;
            }
        }

        return receivedOn;
    }

    /**
     * Showing waits until the remote config fetch finishes, whether it succeeds or fails, so promo
     * texts and dates read from AppSettings are as fresh as the fetch allows.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        AppSettings.fetchConfig(new FetchListener() {
            @Override
            public void onFetchSucceeded() {
                handleIntent(context, intent);
            }

            @Override
            public void onFetchFailed() {
                handleIntent(context, intent);
            }
        });
    }

    private void handleIntent(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing extra falls back to install day 0.
        int installDayIndex = intent.getIntExtra("INSTALL_DAY", 0);

        // A null action makes every equals check below false, so it returns here before
        // action.equals could be called on null. None passes this check but matches no branch, so
        // it only triggers rescheduling.
        if (isNotRegularType(action))
            return;

        if (action.equals(NotificationType.Bulk.toString())) {
            showBulkNotification(context);
        } else if (action.equals(NotificationType.Trial.toString())) {
            checkMainNotifications(context);
        } else if (action.equals(NotificationType.Personal.toString())) {
            showPersonalNotification(context);
        } else if (action.equals(NotificationType.WOTD.toString())) {
            try {
                showWotdNotification(context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Rescheduling after each delivery is what chains one day's alarm to the next.
        scheduleAllTypes(context, installDayIndex);
    }

    /**
     * Needs network or offline content. The first dictionary is opened before isTrialVersion is
     * asked.
     */
    private void checkTrialNotifications(Context context) {
        if (NetworkUtils.isConnected(context) || MainActivity.isOfflineAvailable(context)) {
            DictionaryManager dictionaryManager = DictionaryManager.getInstance(context);
            dictionaryManager.openFirstDictionary();
            if (dictionaryManager.isTrialVersion()) {
                showTrialNotifications(context);
            }
        }
    }

    /**
     * True for null and for any action outside the five handled names.
     */
    private boolean isNotRegularType(String action) {
        return !(NotificationType.Bulk.toString().equals(action)) &&
                !(NotificationType.Trial.toString().equals(action)) &&
                !(NotificationType.Personal.toString().equals(action)) &&
                !(NotificationType.WOTD.toString().equals(action)) &&
                !(NotificationType.None.toString().equals(action));
    }

    /**
     * The received date is saved first, before the preference check and the asynchronous load. A
     * disabled or failed attempt therefore still counts as received today, and
     * scheduleNotification will not retry it in 30 minutes.
     */
    private void showWotdNotification(final Context context) {
        // save current date so we will not show this type again
        saveDate(context, Calendar.getInstance(), "last-wotd-received-on");
        if (context == null) {
            return;
        }

        // The user setting "word_day" defaults to on when it has never been set.
        boolean word_day_notification_enabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("word_day", true);
        if (!word_day_notification_enabled) {
            PromoTracker.logNotificationNotShown(context, "WOTD", "Disabled");
            return;
        }

        if (NetworkUtils.isConnected(context) || MainActivity.isOfflineAvailable(context)) {
            WordOfTheDayLoader.load(new WordCallback() {
                @Override
                public void onError(WordResult result) {
                }

                @Override
                public void onUrlLoaded(String url) {
                    WordOfTheDay wordOfTheDay = WordOfTheDay.getInstance(context);
                    if (wordOfTheDay.isEnabled()) {
                        // The word is the text after the last '=': a URL ending "?w=apple" gives
                        // "apple". Without any '=', lastIndexOf returns -1 and the whole URL is
                        // used.
                        int index = url.lastIndexOf('=');
                        String word = url.substring(index + 1);
                        String title = context.getString(R.string.msg_word_day_notification_title);
                        Spanned text = Html.fromHtml("<b>" + word + "</b>");
                        showNotification(context, title, text,
                                "com.fenlerel.msdict.intent.action.WOTD", 1);
                        PromoTracker.logNotificationShown(context, "WOTD");
                    } else {
                        // On this path the query is parsed into a Location, and the word is looked
                        // up by its index in the dictionary; a null Location shows nothing.
                        Uri uri = Uri.parse(url);
                        String query = uri.getQuery();
                        Location location = Location.parse(query);
                        if (location != null) {
                            String word = DictionaryManager.getInstance(context).getWord(location.getIndex());

                            String title = context.getString(R.string.msg_word_day_notification_title);
                            Spanned text = Html.fromHtml("<b>" + word + "</b>");
                            showNotification(context, title, text,
                                    "com.fenlerel.msdict.intent.action.WOTD", 1);
                            PromoTracker.logNotificationShown(context, "WOTD");
                        }
                    }
                }
            }, context);
        } else {
            PromoTracker.logNotificationNotShown(context, "WOTD", "No_Internet");
        }
    }

    /**
     * A bulk promo opens BulkNotificationActivity when a target screen is configured, and
     * MainActivity otherwise. The PendingIntent request code is 0 for every type; PendingIntents
     * differ only through their action and target class, so notifications with the same action
     * share one.
     */
    private void showNotification(Context context, CharSequence title, CharSequence text, String intentAction, int requestCode) {
        Class<?> resultActivityClass = MainActivity.class;
        if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(intentAction)) {
            if (!TextUtils.isEmpty(AppSettings.getBulkNotificationTargetScreen()))
                resultActivityClass = BulkNotificationActivity.class;
        }

        Intent resultIntent = new Intent(context, resultActivityClass);
        resultIntent.setAction(intentAction);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
                0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String id = getChannelIdForCode(requestCode);
        NotificationCompat.Builder mBuilder;
        // From Android O the builder needs the channel id; older versions use the constructor
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(context, id);
        } else {
            mBuilder = new NotificationCompat.Builder(context);
        }

        mBuilder.setSmallIcon(R.drawable.ic_status_wotd)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(resultPendingIntent);

        // Bulk promos are posted from a background thread so the big picture can be downloaded
        // first. Other types are posted at once, tagged with the action and keyed by request code.
        if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(intentAction)) {
            NotificationThread nt = new NotificationThread(context, mBuilder, text);
            nt.start();
        } else {
            NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(intentAction, requestCode, mBuilder.build());
        }
    }

    /**
     * The "notification-state" value (0 to 3) lets each stage be shown at most once and only moves
     * forward. Stage 1 covers 4 to 27 days left, stage 2 covers 1 to 3 days when the trial is
     * longer than one day, and stage 3 covers 0 days or fewer. A user first checked at 2 days left
     * goes from state 0 straight to stage 2.
     */
    private void showTrialNotifications(Context context) {
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(context);
        TrialManager trialManager = TrialManager.getInstance(context);
        BillingManager.init(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int state = prefs.getInt("notification-state", 0);

        int days = trialManager.getRemainingDays();
        boolean premium = MSDictApp.isBillingEnabled(context) ? BillingFacade.refreshPremium(context) :
                MSDictApp.isRegistered(context) || MSDictApp.isLicensed(context);
        // Premium users leave before any date or state is written.
        if (premium) {
            return;
        }
        if (days <= 27 && days > 3
                && state == 0) {
            String message1 = context.getString(R.string.msg_trial_notification1_text);
            String title1 = context.getString(R.string.msg_trial_notification1_title);
            showNotification(context, title1, message1, "com.fenlerel.msdict.intent.action.BUY", 4);
            state = 1;
        }
        if (days <= 3
                && days > 0
                && state < 2
                && dictionaryManager.getTrialDays() > 1) {
            String message2 = context.getString(R.string.msg_trial_notification2_text);
            String format = context.getString(R.string.msg_trial_notification2_title);
            // The stage-2 title is filled with the remaining day count, e.g. 3.
            String title2 = String.format(format, days);
            showNotification(context, title2, message2, "com.fenlerel.msdict.intent.action.BUY", 4);
            state = 2;
        }
        if (days <= 0
                && state < 3
        ) {
            String message3 = context.getString(R.string.msg_trial_notification3_text);
            String title3 = context.getString(R.string.msg_trial_notification3_title);
            showNotification(context, title3, message3, "com.fenlerel.msdict.intent.action.BUY", 4);
            state = 3;
        }

        // The received date is recorded whenever the user is not premium, whether or not a stage
        // fired.
        saveDate(context, Calendar.getInstance(), "last-trial-received-on");
        PromoTracker.logNotificationShown(context, "Trial");
        prefs.edit().putInt("notification-state", state).apply();
    }

    /**
     * Registered or licensed users get no bulk promo, and the skip is logged. The configured text
     * is read as HTML and wrapped in bold. Saving the received date stops the 30-minute retries.
     */
    private void showBulkNotification(Context context) {
        if (MSDictApp.isRegistered(context) || MSDictApp.isLicensed(context)) {
            PromoTracker.logNotificationNotShown(context, "Bulk", "Registered");
            return;
        }

        String title = AppSettings.getBulkNotificationTitle();
        String message = AppSettings.getBulkNotificationText();
        Spanned text = Html.fromHtml("<b>" + message + "</b>");
        showNotification(context, title, text, "com.fenlerel.msdict.intent.action.BULK_PROMO", 2);
        saveDate(context, Calendar.getInstance(), "last-bulk-received-on");
        PromoTracker.logNotificationShown(context, "Bulk");
    }

    /**
     * Skipped for registered or licensed users, and on the bulk campaign day so the two promos
     * never show together; each skip is logged with its reason.
     */
    private void showPersonalNotification(Context context) {
        if (MSDictApp.isRegistered(context) || MSDictApp.isLicensed(context)) {
            PromoTracker.logNotificationNotShown(context, NotificationType.Personal.toString(), "Registered");
            return;
        } else if (shouldNotify(context, BillingManager.getCurrentDayIndex(), NotificationType.Bulk)) {
            PromoTracker.logNotificationNotShown(context, NotificationType.Personal.toString(), "Bulk_Shown");
            return;
        }

        String title = AppSettings.getPersonalPromoTitle();
        String message = AppSettings.getPersonalPromoBody();
        Spanned text = Html.fromHtml("<b>" + message + "</b>");
        showNotification(context, title, text, "com.fenlerel.msdict.intent.action.PERSONAL_PROMO", 5);
        saveDate(context, Calendar.getInstance(), "last-personal-received-on");
        PromoTracker.logNotificationShown(context, "Personal");
    }

    /**
     * && binds tighter than ||: trial checks run when billing is enabled and premium is not
     * confirmed, or when the user is neither registered nor licensed.
     */
    private void checkMainNotifications(Context context) {
        if (MSDictApp.isBillingEnabled(context) && !BillingFacade.refreshPremium(context)
                || !MSDictApp.isRegistered(context) && !MSDictApp.isLicensed(context)) {
            checkTrialNotifications(context);
        }
    }

    /**
     * Constant names double as intent actions, channel id suffixes and preference key prefixes, so
     * renaming one changes stored keys and channel ids.
     */
    public enum NotificationType {
        Trial,
        Personal,
        Bulk,
        Ad,
        WOTD,
        TTT,
        None
    }

    /**
     * Non-static inner class used only for bulk promos. The Handler binds to the looper of the
     * thread that constructs it, which must have one, so the bitmap download runs on this thread
     * and the final notify runs back on the constructing thread.
     */
    private class NotificationThread extends Thread {
        private Context context;
        private NotificationCompat.Builder builder;
        private CharSequence message;
        private Handler handler;

        private NotificationThread(Context ctx, NotificationCompat.Builder builder, CharSequence message) {
            context = ctx;
            this.builder = builder;
            this.message = message;
            handler = new Handler();
        }

        /**
         * Loads the configured image scaled to about 400 by 256 dp in pixels. A malformed URL or a
         * null bitmap leaves the plain notification as built. Maximum priority affects display
         * only before channels exist.
         */
        private void attachBigPicture(NotificationCompat.Builder builder, CharSequence message) {
            String bigPicture = AppSettings.getBulkNotificationBigPicture();
            if (!TextUtils.isEmpty(bigPicture)) {
                URL url = null;
                try {
                    url = new URL(bigPicture);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                if (url != null) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    Bitmap bmp = AdHelper.loadBitmap(url, (int) DisplayUtils.dpToPx(400.0F), (int) DisplayUtils.dpToPx(256.0F));
                    if (bmp != null) {
                        bigPictureStyle.bigPicture(bmp);
                        bigPictureStyle.setSummaryText(message);
                        builder.setStyle(bigPictureStyle);
                        builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    }
                }
            }
        }

        /**
         * The image download runs off the constructing thread, then the notification is built and
         * posted under id 2, the Bulk request code.
         */
        @Override
        public void run() {
            attachBigPicture(builder, message);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationManager mNotifyMgr = (NotificationManager)
                            context.getSystemService(Context.NOTIFICATION_SERVICE);
                    mNotifyMgr.notify(2, builder.build());
                }
            });
        }
    }

}
