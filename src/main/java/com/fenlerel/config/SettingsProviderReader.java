/*
 * Reads one boolean, SIMULATED_PURCHASE, from an external content provider, but only after
 * confirming that the package owning the provider's authority is signed with this app's
 * certificate.
 */
package com.fenlerel.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;

public class SettingsProviderReader {

    private static final Uri settingsUri = Uri.parse("content://com.fenlerel.msdictconfig.SettingsProvider");

    private static Cursor querySettings(@NonNull Context context) {
        if (!isProviderSignedLikeApp(context)) {
            return null;
        }
        return context.getContentResolver().query(settingsUri, null, "com.fenlerel.msdictconfig.QUERY_ALL_SETTINGS", null, null);
    }

    /**
     * resolveContentProvider finds the owning package; a missing provider or a signature that
     * differs from this app's yields false, and querySettings then returns null without querying.
     */
    private static boolean isProviderSignedLikeApp(@NonNull Context context) {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(settingsUri.getAuthority(), 0);
        if (info == null || info.packageName == null) {
            return false;
        }
        return pm.checkSignatures(context.getPackageName(), info.packageName) == PackageManager.SIGNATURE_MATCH;
    }

    public static boolean isSimulatedPurchase(@NonNull Context context) {
        Cursor c = querySettings(context);
        if (c != null) {
            if (c.moveToFirst()) {
                int i = c.getColumnIndex("SIMULATED_PURCHASE");
                if (i != -1) {
                    // Only the first row is read; Boolean.parseBoolean gives true just for "true"
                    // in any letter case, so null or any other text reads as false.
                    return Boolean.parseBoolean(c.getString(i));
                }
            }
        }
        return false;
    }
}
