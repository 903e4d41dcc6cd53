package com.fenlerel.inapp;

import android.content.Context;

import com.fenlerel.buy.BuyBottomSheet;
import com.fenlerel.buy.SubscriptionDialog;
import com.fenlerel.buy.TripleSubscriptionDialog;
import com.fenlerel.config.AppSettings;

/** Which purchase offer the app shows: the remote setting inapp_type and its dialog's tag. */
public final class InAppConfig {
    private InAppConfig() {
    }

    /** "one-time", "subscription", "subscription-triple" or "not-initialized". */
    public static String getInAppType(Context context) {
        return AppSettings.getInappType();
    }

    /** The fragment tag of the offer dialog of the configured type (the one-time sheet by default). */
    public static String getPurchaseDialogTag(Context context) {
        // Any other value, including "one-time" and "not-initialized", gets the one-time sheet.
        switch (getInAppType(context)) {
            case "subscription":
                return SubscriptionDialog.TAG;
            case "subscription-triple":
                return TripleSubscriptionDialog.TAG;
            default:
                return BuyBottomSheet.TAG;
        }
    }
}
