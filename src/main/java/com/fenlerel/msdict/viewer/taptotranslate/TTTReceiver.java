/*
 * Runs the Tap To Translate exchange over broadcasts, mirroring the provider-based commands in
 * TTTProvider. Each handler compares a package-name extra with its own package to decide whether a
 * broadcast concerns it: the target for query, the asker for response, and anyone but the sender
 * for notify. Settings live in default shared preferences under the same three keys.
 * queryTttReceivers lets TTTProvider find peer packages by which ones handle the query action.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;

import java.util.List;
import java.util.Random;

/**
 * Broadcast receiver for Tap To Translate.
 *
 * A query broadcasted with action query will make the target
 * broadcast receiver respond with action response.
 */
public class TTTReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Actions other than the three handled here are ignored.
        if (action.equals("com.fenlerel.msdict.intent.action.ttt.query")) {
            handleQuery(context, intent);
        } else if (action.equals("com.fenlerel.msdict.intent.action.ttt.response")) {
            handleResponse(context, intent);
        } else if (action.equals("com.fenlerel.msdict.intent.action.ttt.notify")) {
            handleNotify(context, intent);
        }
    }

    /**
     * Flag 0 applies no extra filtering, so the list includes this app's own receiver; callers
     * skip it by package name.
     */
    public static List<ResolveInfo> queryTttReceivers(Context context) {
        Intent i = new Intent("com.fenlerel.msdict.intent.action.ttt.query");
        return context.getPackageManager()
                .queryBroadcastReceivers(i, 0);
    }

    /**
     * Only the package named in package-target answers, echoing package-query back so that only
     * the asker applies the reply. Defaults are enabled true, a null selection and the icon prompt
     * string resource.
     */
    private void handleQuery(Context context, Intent intent) {
        String packageTarget = intent.getStringExtra("package-target");
        String packageQuery = intent.getStringExtra("package-query");
        if (packageTarget.equals(context.getPackageName())) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String packageNameSelected = sharedPreferences.getString("ttt_dict_package", null);
            boolean tttEnabled = sharedPreferences.getBoolean("ttt_translate_switch", true);
            String tttPromptType = sharedPreferences.getString("ttt_prompt_type",
                    context.getString(R.string.settings_ttt_prompt_icon));
            Intent i = new Intent("com.fenlerel.msdict.intent.action.ttt.response");
            i.putExtra("ttt-enabled", tttEnabled);
            i.putExtra("ttt-package-selected", packageNameSelected);
            i.putExtra("ttt-prompt-type", tttPromptType);
            i.putExtra("package-query", packageQuery);
            context.sendBroadcast(i);
        }
    }

    /**
     * Applies the reply only in the package that asked. A missing ttt-enabled extra defaults to
     * true. An empty selected package falls back to this package, so the app treats itself as the
     * chosen dictionary.
     */
    private void handleResponse(Context context, Intent intent) {
        String packageQuery = intent.getStringExtra("package-query");
        if (context.getPackageName().equals(packageQuery)) {
            String packageNameSelected = intent.getStringExtra("ttt-package-selected");
            String currentPackage = context.getPackageName();
            if (TextUtils.isEmpty(packageNameSelected)) {
                packageNameSelected = currentPackage;
            }
            boolean tttEnabled = intent.getBooleanExtra("ttt-enabled", true);
            String tttPromptType = intent.getStringExtra("ttt-prompt-type");

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("ttt_dict_package", packageNameSelected);
            editor.putBoolean("ttt_translate_switch", tttEnabled);
            editor.putString("ttt_prompt_type", tttPromptType);
            editor.putBoolean("ttt_settings_initialized", true);
            // commit is synchronous, so the stored values are in place before updateTttState reads
            // state.
            editor.commit();

            // Both branches refresh the state. When another package was selected, this app also
            // stops its own translate feature.
            if (currentPackage.equals(packageNameSelected)) {
                MSDictApp.updateTttState(context);
            } else {
                MSDictApp.updateTttState(context);
                MSDictApp.stopTtt(context);
            }
        }
    }

    /**
     * Ignores the sender's own broadcast. Other extras on the intent are not read; each receiver
     * reloads its settings from TTTStateStore instead.
     */
    private void handleNotify(final Context context, Intent intent) {
        String packageNotifier = intent.getStringExtra("package-notifier");
        if (!context.getPackageName().equals(packageNotifier)) {

            // Add a random delay of up to 1.5 seconds
            Random random = new Random();
            // nextInt(1500) yields 0 to 1499 ms, which staggers the reloads of several packages
            // answering the same broadcast.
            int delay = random.nextInt(1500);
            // Call update after the random delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Snapshots the current preferences so that only values that differ from the
                    // reloaded state are written; null defaults always count as different.
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    boolean oldTttStatus = sharedPreferences.getBoolean("ttt_translate_switch", true);
                    String oldPackageSelected = sharedPreferences.getString("ttt_dict_package", null);
                    String oldTttPromptType = sharedPreferences.getString("ttt_prompt_type", null);

                    // Initialize tap to translate state controller if needed
                    TTTStateStore.initialize(context);
                    // Ensure it was created
                    if (TTTStateStore.getInstance() != null) {
                        // Reload settings in case they changed
                        TTTStateStore.getInstance().loadState(context);
                        boolean tttEnabled = TTTStateStore.getInstance().isTttEnabled();
                        String packageNameSelected = TTTStateStore.getInstance().getPackageName();
                        String tttPromptType = TTTStateStore.getInstance().getPromptMode();
                        if (tttEnabled != oldTttStatus) {
                            editor.putBoolean("ttt_translate_switch", tttEnabled);
                        }
                        if (!packageNameSelected.equals(oldPackageSelected)) {
                            editor.putString("ttt_dict_package", packageNameSelected);
                        }
                        if (!tttPromptType.equals(oldTttPromptType)) {
                            editor.putString("ttt_prompt_type", tttPromptType);
                        }
                        // Unlike applyNotification in the provider, this path has no
                        // overlay-permission check and always refreshes.
                        editor.apply();
                        MSDictApp.refreshTapToTranslate(context);
                    }
                }
            }, delay);
        }
    }

    /**
     * Refreshes only when TTTStateStore could be initialized; otherwise it does nothing.
     */
    public static void notifyChanged(Context context) {
        // Initialize tap to translate state controller if needed
        TTTStateStore.initialize(context);
        // Ensure it was created
        if (TTTStateStore.getInstance() != null) {
            MSDictApp.refreshTapToTranslate(context);
        }
    }

    /**
     * Each send method broadcasts the notify action with this package as package-notifier, so the
     * sender skips its own copy. Receivers in handleNotify read only that extra.
     */
    public static void sendDictPackage(Context context, String packageSelected) {
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");
        intent.putExtra("package-notifier", context.getPackageName());
        intent.putExtra("ttt-package-selected", packageSelected);
        context.sendBroadcast(intent);
    }

    /**
     * The enabled flag rides as a boolean extra; handleNotify on receivers does not read it.
     */
    public static void sendEnabled(Context context, boolean tttEnabled) {
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");
        intent.putExtra("package-notifier", context.getPackageName());
        intent.putExtra("ttt-enabled", tttEnabled);
        context.sendBroadcast(intent);
    }

    /**
     * The prompt type extra is likewise carried but not read by handleNotify.
     */
    public static void sendPromptType(Context context, String tttPromptType) {
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.ttt.notify");
        intent.putExtra("package-notifier", context.getPackageName());
        intent.putExtra("ttt-prompt-type", tttPromptType);
        context.sendBroadcast(intent);
    }
}
