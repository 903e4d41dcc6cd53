/*
 * Responds to two package broadcasts. After this app is replaced by an update, it fetches remote
 * config and then, whether the fetch succeeds or fails, reschedules notifications and refreshes
 * tap-to-translate. On a package-removed broadcast, it sets the tap-to-translate dictionary to
 * this app's own package if none is stored.
 */
package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.fenlerel.config.AppSettings;
import com.fenlerel.config.FetchListener;
import com.fenlerel.monetization.PromoTracker;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TTTStateStore;

public class UpdateReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(final Context context, Intent intent) {
    if (intent != null && Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
      // Both callbacks do the same work, so notifications are rescheduled whatever the fetch
      // outcome.
      AppSettings.fetchConfig(new FetchListener() {
        @Override
        public void onFetchSucceeded() {
          Notificator.scheduleNotifications(context);
          MSDictApp.refreshTapToTranslate(context);
        }

        @Override
        public void onFetchFailed() {
          Notificator.scheduleNotifications(context);
          MSDictApp.refreshTapToTranslate(context);
        }
      });
    } else if (intent != null && Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
      // The package name passed on is this app's own, not the removed package carried in the
      // intent data.
      handlePackageRemoved(context, context.getPackageName());
    }
  }

  public static void handlePackageRemoved(Context context, String packageName) {
    TTTStateStore.initialize(context);
    if (TTTStateStore.getInstance() != null) {
      // An existing dictionary choice is kept; only a store holding no package name gets this one,
      // announced the same way as in the settings screen.
      if (!hasPackageName()) {
        TTTStateStore.getInstance().setPackageName(packageName, true, context);
        PromoTracker.logAnalyticsEvent(context, "TTT_Settings_Dict_Changed");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          TTTReceiver.sendDictPackage(context, packageName);
        } else {
          TTTProvider.notifyDictPackage(context, packageName);
        }

        MSDictApp.refreshTapToTranslate(context);
      }
    }
  }

  /**
   * This method reads TTTStateStore.getInstance without a null check, so the store must already be
   * initialized, as handlePackageRemoved does before calling it.
   */
  public static boolean hasPackageName() {
    String dictPackage = TTTStateStore.getInstance().getPackageName();
    return dictPackage != null ? true : false;
  }
}
