package com.fenlerel.msdict.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.format.Formatter;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.R;

/** Common message dialogs. */
public class DialogHelper {
    /** Tells the user that the network is unavailable. */
    public static void showNetworkUnavailable(Activity activity) {
        // The null listener makes OK only dismiss the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.msg_network_unavailable_title)
                .setMessage(R.string.msg_network_unavailable)
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Tells the size of the full dictionary download the download service measured and, when the
     * user agrees, has the service download it. The fragment shown behind is left as it is.
     */
    public static void showDatabaseSize(final Activity activity, final Fragment shown, long size) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_download_whole_dict)
                .setMessage(activity.getString(R.string.message_download_size, Formatter.formatFileSize(activity, size)))
                .setNegativeButton(R.string.btn_do_not_download, null)
                .setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The explicit class name keeps the intent within the app's own
                        // DownloadService.
                        activity.startService(new Intent("com.fenlerel.msdict.RESUME")
                                .setClassName(activity, "com.fenlerel.msdict.viewer.DownloadService"));
                    }
                })
                .show();
    }
}
