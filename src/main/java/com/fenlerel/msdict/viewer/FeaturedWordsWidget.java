/*
 * Starts the word-of-the-day service when the widget updates, or, on Android O and later while the
 * app is in the background, stores a preference flag so startWotdServiceIfNeeded can start the
 * service later from foreground code.
 */
package com.fenlerel.msdict.viewer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class FeaturedWordsWidget extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
        Intent intent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, context,
                ArticlePreviewService.class);
        // background services cannot be started on Android O+, so defer until the app is in foreground
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !MSDictApp.isAppInForeground()) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("com.fenlerel.msdict.viewer.FeaturedWordsWidget_start_wotd_service", true);
            editor.apply();
        } else {
            context.startService(intent);
        }
	}
	
	/**
	 * Starts the service only when the flag is set and starting is allowed now; the flag is left
	 * set, so each later qualifying call starts the service again.
	 */
	public static void startWotdServiceIfNeeded(Context context) {
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    if (prefs.getBoolean("com.fenlerel.msdict.viewer.FeaturedWordsWidget_start_wotd_service", false)) {
            Intent intent = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, context,
                    ArticlePreviewService.class);
            // Same rule as onUpdate: below Android O, or with the app in the foreground.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || MSDictApp.isAppInForeground()) {
                context.startService(intent);
            }
	    }
	}
}
