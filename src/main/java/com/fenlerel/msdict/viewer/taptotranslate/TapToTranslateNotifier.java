package com.fenlerel.msdict.viewer.taptotranslate;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenlerel.msdict.viewer.R;

/**
 * The notification prompt: a copied text is offered in a notification whose tap has MainActivity
 * look up the clipboard (ACTION_TTT_CLIPBOARD).
 */
public class TapToTranslateNotifier {
    private static final String CHANNEL_ID = "channel_ttt";
    /**
     * A single id, so a new prompt replaces the one shown.
     */
    private static final int NOTIFICATION_ID = 1300;

    public static void showPrompt(Context context, String text) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist from Android 8; creating the same id again keeps one channel. High
            // importance lets the prompt show over other apps.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.ttt_channel_name), NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The text isn't in the intent: MainActivity reads the clipboard. setPackage keeps the
        // action inside this app.
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD")
                .setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The same request code with FLAG_UPDATE_CURRENT reuses one pending intent; FLAG_IMMUTABLE
        // is required from Android 12.
        PendingIntent tap = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The copied text is the title; tapping dismisses the notification.
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(text)
                .setContentText(context.getString(R.string.ttt_prompt_text))
                .setContentIntent(tap)
                .setAutoCancel(true);
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    /** An interstitial covers the app: its pause must not start the clipboard watch. */
    public static void onInterstitialShown(Context context) {
        // The hold lasts until TapToTranslateScheduler.cancel.
        TapToTranslateScheduler.hold(context);
    }
}
