package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/** Tells the user that the dictionary needs the network until it is downloaded for offline use. */
public class OfflineModeDialog {

    /**
     * The dialog is shown at once. A null onOk lets OK just close it.
     */
    public static void show(Context context, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.msg_network_unavailable_title)
                .setMessage(R.string.offline_mode_unavailable)
                .setPositiveButton(android.R.string.ok, onOk)
                .show();
    }
}
