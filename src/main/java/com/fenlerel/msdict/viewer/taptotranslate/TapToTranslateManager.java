package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.fenlerel.msdict.viewer.R;

/**
 * Watches the clipboard while tap-to-translate is on and this app owns it, and offers each copied
 * text for lookup: the bubble (TTTCircleActivity, extra "ttt-text") or, for the notification
 * prompt type, a notification. Nothing is offered while this app is in front (hidden).
 */
public class TapToTranslateManager implements ClipboardManager.OnPrimaryClipChangedListener {
    private static TapToTranslateManager instance;

    private ClipboardManager clipboard;
    private Context appContext;
    /**
     * True while this app is in front.
     */
    private boolean hidden;

    public static synchronized TapToTranslateManager getInstance() {
        if (instance == null) {
            instance = new TapToTranslateManager();
        }
        return instance;
    }

    /** Makes packageName the app that answers tap-to-translate. */
    public void start(String packageName, boolean save, Context context) {
        TTTStateStore.initialize(context);
        // Only the owner changes; the watch follows at the next refresh or watch.
        TTTStateStore.getInstance().setPackageName(packageName, save, context);
    }

    /** Re-reads the shared state and watches or stops accordingly. */
    public void refresh(Context context) {
        TTTStateStore.initialize(context);
        TTTStateStore.getInstance().loadState(context);
        watch(context);
    }

    public synchronized void watch(Context context) {
        Context app = context.getApplicationContext();
        // Hidden or not allowed stops the watch; otherwise the listener is registered once.
        if (hidden || !isAllowed(context)) {
            stop(context);
        } else if (clipboard == null || appContext != app) {
            // Drops the listener from the previous clipboard first.
            stop(context);
            appContext = app;
            clipboard = (ClipboardManager) appContext.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.addPrimaryClipChangedListener(this);
        }
    }

    /**
     * Does nothing when not watching.
     */
    public synchronized void stop(Context context) {
        if (clipboard != null) {
            clipboard.removePrimaryClipChangedListener(this);
            clipboard = null;
        }
    }

    /** While this app is in front copies are not offered; unhiding watches again if allowed. */
    public void setHidden(boolean hide, Context context) {
        // Set before watch, which reads it.
        hidden = hide;
        watch(context);
    }

    /**
     * True only while the listener is registered, not merely when allowed.
     */
    public boolean isActive() {
        return clipboard != null;
    }

    public static boolean isAllowed(Context context) {
        TTTStateStore.initialize(context);
        TTTStateStore store = TTTStateStore.getInstance();
        String owner = store.getPackageName();
        // An unclaimed feature counts as this app's; from Android 10 the overlay permission is
        // needed as well.
        return store.isTttEnabled()
                && (owner == null || owner.equals(context.getPackageName()))
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || Settings.canDrawOverlays(context));
    }

    @Override
    public void onPrimaryClipChanged() {
        ClipboardManager cm;
        Context context;
        // Both are read under the lock and used outside it, so a stop during the callback can't
        // clear them midway.
        synchronized (this) {
            cm = clipboard;
            context = appContext;
        }
        ClipData clip = cm != null ? cm.getPrimaryClip() : null;
        // Checked again, since the state may have changed after watch started.
        if (clip == null || clip.getItemCount() == 0 || !isAllowed(context)) {
            return;
        }
        // Only the first item is offered; coerceToText also turns a URI or intent item into text.
        CharSequence copied = clip.getItemAt(0).coerceToText(context);
        // Whitespace-only copies end up empty and are dropped below.
        String text = copied != null ? copied.toString().trim() : "";
        if (TextUtils.isEmpty(text)) {
            return;
        }
        TTTStateStore store = TTTStateStore.getInstance();
        // From Android 10 the bubble switch decides, below it the prompt type.
        boolean bubble = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? store.isPopupEnabled()
                : context.getString(R.string.settings_ttt_prompt_icon).equals(store.getPromptMode());
        if (bubble) {
            Intent intent = new Intent().setComponent(
                    new ComponentName(context, "com.fenlerel.msdict.viewer.TTTCircleActivity"));
            intent.putExtra("ttt-text", text);
            // Needed because the context is the application's, not an activity's.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            TapToTranslateNotifier.showPrompt(context, text);
        }
    }
}
