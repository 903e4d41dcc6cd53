package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Starts watching the clipboard shortly after the app leaves the screen, so moving between the
 * app's own screens doesn't start and stop it; held while an interstitial covers the app.
 */
public class TapToTranslateScheduler {
    private static final long START_DELAY_MS = 1000;
    /**
     * The main looper, so the delayed start runs on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static boolean held;

    public static synchronized void schedule(Context context) {
        // A schedule during a hold is dropped, not deferred.
        if (held) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        // At most one start is pending: each leave restarts the 1 s delay.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Unhiding starts the watch when it is allowed.
                TapToTranslateManager.getInstance().setHidden(false, appContext);
            }
        }, START_DELAY_MS);
    }

    /** Drops a pending start and ends a hold. */
    public static synchronized void cancel(Context context) {
        handler.removeCallbacksAndMessages(null);
        held = false;
    }

    /** Drops a pending start and keeps new ones back until cancel. */
    public static synchronized void hold(Context context) {
        cancel(context);
        held = true;
    }
}
