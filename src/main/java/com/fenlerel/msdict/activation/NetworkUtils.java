package com.fenlerel.msdict.activation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;

/** Network state queries. */
public class NetworkUtils {
    /** True while the active network is connected. */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service, or no active network, counts as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /** True when the package of that name is installed on the device. */
    private static Boolean lastConnected;

    /** The connection came or went since the last ask: what was loaded over it is stale. */
    public static synchronized boolean isReloadNeeded(Context context) {
        boolean connected = isConnected(context);
        // The first call has nothing to compare with, so it never reports a change. Example:
        // connected, connected, offline gives false, false, true.
        boolean changed = lastConnected != null && lastConnected != connected;
        lastConnected = connected;
        return changed;
    }

    /**
     * True when the package is installed; an unknown name gives false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The version of the dictionary cache: the app's version code, so an app update dirties the cache. */
    public static int getCacheVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 if this app's own package cannot be looked up.
            return 0;
        }
    }

    /** True when some app can open a web page. */
    public static boolean isBrowserAvailable(Context context) {
        // A bare http URI matches any app that opens web links.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /** Opens the system screen where the user lets this app draw over other apps. */
    public static void requestOverlayPermission(Activity activity) {
        // The package URI opens this app's own entry.
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName())));
    }
}
