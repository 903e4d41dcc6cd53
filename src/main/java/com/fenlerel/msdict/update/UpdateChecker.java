package com.fenlerel.msdict.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.fenlerel.config.AppSettings;

/**
 * Update check of test builds: opens this app's page in the store, which offers the newer version
 * when there is one.
 */
public class UpdateChecker {

    public static void checkForUpdate(Activity activity) {
        String url = AppSettings.getStoreUrl(activity);
        try {
            // The store page offers the update; nothing is compared here.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // With no app to open the url, it is shown so the user can open it by hand.
            Toast.makeText(activity, url, Toast.LENGTH_LONG).show();
        }
    }
}
