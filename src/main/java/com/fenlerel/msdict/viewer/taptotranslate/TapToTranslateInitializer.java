package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * First start of the main screen: this app takes tap-to-translate when no app holds it yet, asks
 * the sibling apps for their settings once (answers arrive as ttt.response) and applies the state.
 */
public class TapToTranslateInitializer {

    public static void init(Context context) {
        // initialize loads only on its first call; loadState picks up what a sibling has stored
        // since.
        TTTStateStore.initialize(context);
        TTTStateStore.getInstance().loadState(context);
        String self = context.getPackageName();
        // The feature is taken only while unclaimed; an owner already named stays.
        if (TTTStateStore.getInstance().getPackageName() == null) {
            TTTStateStore.getInstance().setPackageName(self, true, context);
        }
        // Siblings are asked only while ttt_settings_initialized is unset.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ttt_settings_initialized", false)) {
            for (ResolveInfo info : TTTReceiver.queryTttReceivers(context)) {
                String target = info.activityInfo.packageName;
                // The app doesn't query itself.
                if (self.equals(target)) {
                    continue;
                }
                // Below Android 8 the query goes out as a broadcast; from 8 on it goes to the
                // sibling's TTTProvider, since implicit broadcasts are limited there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent query = new Intent("com.fenlerel.msdict.intent.action.ttt.query");
                    query.putExtra("package-target", target);
                    query.putExtra("package-query", self);
                    context.sendBroadcast(query);
                } else {
                    // The projection carries the target and the asking package; the selection
                    // names the action.
                    context.getContentResolver().query(Uri.parse("content://" + target + ".TTTProvider"),
                            new String[]{target, self, "", "", "", self},
                            "com.fenlerel.msdict.intent.action.ttt.query", null, null);
                }
            }
        }
        // Last, so the watch follows the owner settled above.
        TapToTranslateManager.getInstance().refresh(context);
    }
}
