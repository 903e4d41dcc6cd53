package com.fenlerel.msdict.activation;

import android.content.Context;

/** This device's stable id, as the licence record store keeps it. */
public class DeviceIdentity {
    public static String getDeviceKey(Context context) {
        // Only the first init builds the store; later calls return at once.
        BillingManager.init(context);
        return BillingManager.getInstance().getUserId();
    }
}
