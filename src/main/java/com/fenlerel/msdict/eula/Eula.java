package com.fenlerel.msdict.eula;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The licence agreement: accepted on the agreement screen, it is not asked again in the app.
 */
public class Eula {

    /** The agreement was accepted: the main screen's licence popup stays off. */
    public static void onAccepted(Context context) {
        // apply() writes in the background, but later reads in this process see the new value at
        // once.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("show_license_agreement", false).apply();
    }
}
