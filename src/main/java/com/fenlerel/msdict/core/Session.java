package com.fenlerel.msdict.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.viewer.download.DictionaryManager;

/**
 * What the running app knows of its surroundings: the clipboard, the dictionary selection, and
 * whether a licence check can reach its server.
 */
public class Session {

    /** The text the user copied last, or null. */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // null when there is no clipboard service or nothing is copied.
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0)
            return null;
        // Only the first item is read; coerceToText turns a copied URI or intent into text as
        // well.
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }

    public static boolean isDictionaryChanged(Context context) {
        return DictionaryManager.getInstance(context).isDictionaryChanged();
    }

    /** Licence checks ask the activation server, so they run only online. */
    public static boolean isLicenseCheckAllowed(Context context) {
        // Only being online is checked; no licence state is consulted.
        return NetworkUtils.isConnected(context);
    }
}
