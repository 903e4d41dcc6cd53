/*
 * Shows error, network and storage alert dialogs, using static state to keep at most one visible
 * at a time. showError picks a message by exception type. For an IOException it first lets
 * checkStorageAndNetwork report missing network or storage; otherwise it shows the exception's own
 * message. Every dialog goes through showDialog, which skips a new one while an earlier dialog is
 * up in a live activity.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;

import com.fenlerel.debug.DebugLog;
import com.fenlerel.msdict.index.RecordNotFoundException;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.search.index.CacheException;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ErrorDialogs {
    
    /** Used only for checking if an error dialog is shown or not, so that
     * only one error dialog is shown at a time. */
    static boolean dialogShowing;
    
    /** The activity of the dialog shown: its destroy takes the dialog's window away without a dismiss. */
    static WeakReference<Activity> dialogActivity = new WeakReference<>(null);
    
    /**
     * Clears the flag whenever any dialog built by showDialog is dismissed.
     */
    static DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            dialogShowing = false;
        }
    };

    public static void showError(Context context, Throwable t) {
        showError(context, t, null);
    }
    
    public static void showError(Context context, Throwable t, DialogInterface.OnClickListener retryCallback) {
        if (context == null)
            return;
        
        // A cache error's numeric code is mapped to a string through getErrorStringId.
        if (CacheException.class.isInstance(t)) {
            if (context != null) {
                CacheException e = (CacheException) t;
                String msg = getErrorMessage(context, e);
                showErrorMessage(context, msg, retryCallback);
            }
            return;
        }
        
        if (RecordNotFoundException.class.isInstance(t)) {
            if (context != null) {
                // The dictionary cache is cleared before the user is told the dictionary changed.
                DictionaryManager.clearCache(context);
                showErrorMessage(context, 
                        context.getString(R.string.message_dictionary_changed), retryCallback);
            }
            return;
        }
        
        if (IOException.class.isInstance(t)) {
            // When a network or storage dialog was shown, the generic message is not.
            if (checkStorageAndNetwork(context, retryCallback)) {
                return;
            }
        }
        
        String msg = t.getMessage();
        // Falls back to toString when there is no message, so msg is non-null from here on.
        if (msg == null)
            msg = t.toString();
        
        if (!TextUtils.isEmpty(msg)) {
            if (msg.contains("index")) {
                // Messages that mention the index are not shown
                return;
            }
        }
        
        showErrorMessage(context, msg, retryCallback);
    }
    
    public static boolean checkStorageAndNetwork(Context context, DialogInterface.OnClickListener retryCallback) {
        ConnectivityManager cm = (ConnectivityManager)
            context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // Network is checked first; storage is checked only when connected and the
        // DictionaryManager is not ready.
        if (networkInfo == null || networkInfo.getState() != NetworkInfo.State.CONNECTED) { 
            showDialog(context, 
                    context.getString(R.string.msg_network_unavailable_title),
                    context.getString(R.string.msg_network_unavailable),
                    retryCallback);
            return true;
        } else {
            if (!DictionaryManager.getInstance(context).isReady()) {
                String state = Environment.getExternalStorageState();

                // Shared storage gets its own message; any other state except mounted gets the
                // not-mounted message.
                if (state.equals(
                        Environment.MEDIA_SHARED)) {
                    showDialog(context, 
                            context.getString(R.string.title_sdcard_not_available),
                            context.getString(R.string.msg_sdcard_shared),
                            retryCallback);
                    return true;
                }

                if (!state.equals(Environment.MEDIA_MOUNTED)) {
                    showDialog(context, 
                            context.getString(R.string.title_sdcard_not_available),
                            context.getString(R.string.msg_sdcard_not_mounted),
                            retryCallback);
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public static void showErrorMessage(Context context, String msg, DialogInterface.OnClickListener retryCallback) {
        showDialog(context, context.getString(R.string.error_title), msg, retryCallback);
    }
    
    public static void showDialog(Context context, 
            String title, String msg, DialogInterface.OnClickListener retryCallback) {
        if (context == null)
            return;
        
        Activity shownIn = dialogActivity.get();
        // A new dialog is skipped only while the flag is set and the earlier dialog's activity is
        // alive. A destroyed or collected activity, or a null owner, lets a new one through.
        if (dialogShowing && shownIn != null && !shownIn.isDestroyed()) {
            return;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setTitle(title);
        
        if (retryCallback != null) {
            builder.setPositiveButton(R.string.btn_retry, retryCallback);
            builder.setNegativeButton(android.R.string.cancel, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        
        AlertDialog alert = builder.create();
        alert.setOnDismissListener(dismissListener);
        
        try {
            // show can throw, for instance when the activity's window has gone; the exception is
            // then printed and the flag is left as it was.
            alert.show();
            dialogShowing = true;
            dialogActivity = new WeakReference<>(alert.getOwnerActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public static String getErrorMessage(Context c, CacheException e) {
        return c.getString(getErrorStringId(e.getCode()));
    }
    
    static int getErrorStringId(int code) {
        // Codes 1 to 8 all map to the audio error message; any other code fails the debug check
        // and returns 0.
        switch (code) {
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 7:
            case 8:
                return R.string.msg_audio_error;
            default:
                DebugLog.check(false);
                return 0;
        }
    }
}
