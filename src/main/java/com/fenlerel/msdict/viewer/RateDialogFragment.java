package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.activation.DeviceIdentity;

/**
 * Asks the user to rate the app: Rate opens the app's store page, Later asks again after the rate
 * interval, No thanks never again.
 */
public class RateDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireActivity();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The shown day is stored when the dialog is built, so Later (no listener) only closes it
        // and the interval counts from now.
        RateManager.onShown(prefs);

        return new AlertDialog.Builder(context)
                .setTitle(R.string.rate_title)
                .setMessage(getString(R.string.rate_message, MSDictApp.getAppTitle(context)))
                .setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The rating is stored under this device's key before the store opens.
                        // isRateDue compares it with the current device key.
                        RateManager.onRated(prefs, DeviceIdentity.getDeviceKey(context));
                        openStore(context);
                    }
                })
                .setNeutralButton(R.string.rate_later, null)
                .setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining stops the dialog for good, whatever the interval.
                        RateManager.onDeclined(prefs);
                    }
                })
                .create();
    }

    /** The store app's page of this app, or its web page where no store app is installed. */
    static void openStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app for market: addresses, the store's web address from AppSettings is
            // opened instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettings.getStoreUrl(context))));
        }
    }
}
