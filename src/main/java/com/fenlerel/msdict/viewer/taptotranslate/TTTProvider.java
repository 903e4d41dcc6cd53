/*
 * Exposes Tap To Translate settings and state to other packages through a content provider whose
 * query method is used as a command channel. The selection string carries an action name, and the
 * projection array carries six positional text arguments rather than column names. The two state
 * actions answer with a one-column cursor. The other actions read or write default shared
 * preferences under ttt_dict_package, ttt_translate_switch and ttt_prompt_type, then update the
 * app's translate state and return null. The static helpers build a provider URI from a package
 * name plus ".TTTProvider" and call query on peer packages or on this one.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.TTTSettingsFragment;

import java.util.List;

public class TTTProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // The provider holds no fields; every query reads preferences or app state afresh.
        return false;
    }

    /**
     * Argument slots in the projection: 0 target package, 1 query package, 2 notifier or selected
     * dictionary package, 3 enabled flag as text, 4 prompt type, 5 sending package. Only the
     * app-state and has-ttt actions produce a cursor; every other path returns null.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] args,
                        @Nullable String action, @Nullable String[] selectionArgs,
                        @Nullable String sortOrder) {
        MatrixCursor matrixCursor = null;
        // The two state actions are checked before the projection is touched, because isTttEnabled
        // and isTttInstalled pass a null projection.
        if (action.equals("com.fenlerel.msdict.intent.action.ttt.app.state")) {
            matrixCursor = queryAppState();
        } else
        if (action.equals("com.fenlerel.msdict.intent.action.has.ttt")) {
            matrixCursor = queryHasTtt();
        } else
        if (args != null) {
            String packageTargetText = args[0];
            String packageQueryText = args[1];
            String packageNotifierText = args[2];
            // Boolean.valueOf gives true only for "true", ignoring case; for example, "false", ""
            // or null all give false.
            boolean tttEnabled = Boolean.valueOf(args[3]);
            String tttPromptType = args[4];
            String packageName = args[5];

            if (action.equals("com.fenlerel.msdict.intent.action.ttt.query")) {
                respondToQuery(getContext(), packageTargetText, packageQueryText);
            } else if (action.equals("com.fenlerel.msdict.intent.action.ttt.response")) {
                // Slot 1 names the package that should apply the settings, and slot 2 carries the
                // chosen dictionary package.
                applySettings(getContext(), packageQueryText, packageNotifierText, tttEnabled, tttPromptType);
            } else if (action.equals("com.fenlerel.msdict.intent.action.ttt.notify")) {
                applyNotification(getContext(), packageName);
            } else if (action.equals("com.fenlerel.msdict.intent.action.ttt.disable")) {
                handleDisable(getContext(), packageName);
            }
        }
        return matrixCursor;
    }

    /**
     * Answers only when this package is the target. It broadcasts the stored settings under the
     * response action, with package-query set so that only the asking package's receiver applies
     * them. Defaults are enabled true, a null selection and the icon prompt string resource.
     */
    private void respondToQuery(Context context, String packageTarget, String packageQuery) {
        if (packageTarget.equals(context.getPackageName())) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String packageNameSelected = sharedPreferences.getString("ttt_dict_package", null);
            boolean tttEnabled = sharedPreferences.getBoolean("ttt_translate_switch", true);
            String tttPromptType = (sharedPreferences.getString("ttt_prompt_type",
                    context.getString(R.string.settings_ttt_prompt_icon)));
            Intent intent = new Intent("com.fenlerel.msdict.intent.action.ttt.response");
            intent.putExtra("ttt-enabled", tttEnabled);
            intent.putExtra("ttt-package-selected", packageNameSelected);
            intent.putExtra("ttt-prompt-type", tttPromptType);
            intent.putExtra("package-query", packageQuery);
            context.sendBroadcast(intent);
        }
    }

    // Commit settings to shared preferences.
    private void applySettings(Context context, String packageTarget,
                               String packageNameSelected, boolean tttEnabled, String tttPromptType) {
        // Only the package named in slot 1 applies the settings. An empty selection falls back to
        // this package, so a blank answer means this app is the active dictionary.
        if (context.getPackageName().equals(packageTarget)) {
            String currentPackage = context.getPackageName();
            if (TextUtils.isEmpty(packageNameSelected)){
                packageNameSelected = currentPackage;
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("ttt_dict_package", packageNameSelected);
            editor.putBoolean("ttt_translate_switch", tttEnabled);
            editor.putString("ttt_prompt_type", tttPromptType);
            // commit writes synchronously, so the new values are stored before
            // MSDictApp.updateTttState runs below.
            editor.putBoolean("ttt_settings_initialized", true);
            editor.commit();

            // Both branches refresh the state. When another package's dictionary was selected,
            // this app also stops its own translate feature.
            if (currentPackage.equals(packageNameSelected)) {
                MSDictApp.updateTttState(context);
            } else {
                MSDictApp.updateTttState(context);
                MSDictApp.stopTtt(context);
            }
        }
    }

    /**
     * Reacts only to notifications sent by other packages. Preferences are read first, then
     * TTTStateStore reloads, and only keys whose value differs are written back.
     * oldPackageSelected and oldTttPromptType default to null, so equals is false and those keys
     * are written.
     */
    private void applyNotification(Context context, String packageNotifier) {
        if (!context.getPackageName().equals(packageNotifier)) {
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
                // apply writes asynchronously, unlike the commit in applySettings.
                editor.apply();
                // Build.VERSION_CODES.Q is API 29; below it the overlay permission is not checked
                // and the refresh branch runs. launchLookup acts only if the selected package is
                // this app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(context)) {
                    // Without the overlay permission, open the lookup screen instead
                    launchLookup(context, packageNameSelected);
                } else {
                    MSDictApp.refreshTapToTranslate(context);
                }
            }
        }
    }

    /**
     * Acts only when the named package is this one, which is what notifyDisabled sends, since it
     * queries this app's own provider. It then turns translation off through the settings
     * fragment.
     */
    private void handleDisable(Context context, String packageName) {
        if (context.getPackageName().equals(packageName)) {
            // Initialize tap to translate state controller if needed
            TTTStateStore.initialize(context);
            // Ensure it was created
            if (TTTStateStore.getInstance() != null) {
                TTTSettingsFragment.applyTranslateEnabled(context, false);
            }
        }
    }

    /**
     * Does nothing unless the given package is this app. FLAG_ACTIVITY_NEW_TASK is required
     * because startActivity is called from a non-activity context. FLAG_ACTIVITY_CLEAR_TOP brings
     * an existing MainActivity to the top instead of stacking another.
     */
    private static void launchLookup(Context context, String packageName) {
        if (context.getPackageName().equals(packageName)) {
            // Launch lookup activity
            Intent intent = new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", null, context,
                    MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * The provider backs no table, so update, delete, getType and insert are no-ops returning 0 or
     * null.
     */
    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues contentValues, @Nullable String s,
                      @Nullable String[] strings) {
        return 0;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String s, @Nullable String[] strings) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues contentValues) {
        return null;
    }

    private MatrixCursor queryAppState() {
        String[] columns = new String[] {"visible"};
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        // The Boolean is stored as an object; MatrixCursor.getString returns its text, "true" or
        // "false", which isTttEnabled parses back.
        matrixCursor.addRow(new Object[]{MSDictApp.isTttActive()});
        return matrixCursor;
    }

    private MatrixCursor queryHasTtt() {
        String[] columns = new String[] {"visible"};
        MatrixCursor matrixCursor = new MatrixCursor(columns);
        // Always true: a package answers this query at all only if it ships this provider.
        matrixCursor.addRow(new Object[]{true});
        return matrixCursor;
    }

    /**
     * Sends the notify action to the provider of every other package that has a query receiver. On
     * the receiving side, applyNotification reads only slot 5 to skip self, then reloads its own
     * TTTStateStore; the values in slots 2 and 3 are not read by that path.
     */
    public static void notifyDictPackage(Context context, String packageSelected) {

        List<ResolveInfo> resolveInfoList = TTTReceiver.queryTttReceivers(context);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (context.getPackageName().equals(resolveInfo.activityInfo.packageName)) {
                // We are not interested in notifying self
                continue;
            }

            String authority = resolveInfo.activityInfo.packageName + ".TTTProvider";
            String authorityContent = "content://" + authority;

            String tttEnabledText = "false";
            String warningEnabledText = "";
            String packageName = context.getPackageName();
            String[] argsArray = new String[]{"", "", packageSelected, tttEnabledText, warningEnabledText, packageName};

            ContentResolver contentResolver = context.getContentResolver();
            // The returned cursor is not used; for the notify action the provider returns null
            // anyway.
            contentResolver.query(Uri.parse(authorityContent), argsArray,
                    "com.fenlerel.msdict.intent.action.ttt.notify", null, null);
        }
    }

    /**
     * Same fan-out as notifyDictPackage, with the enabled flag as text in slot 3 and an empty
     * selection in slot 2.
     */
    public static void notifyEnabled(Context context, boolean tttEnabled) {

        List<ResolveInfo> resolveInfoList = TTTReceiver.queryTttReceivers(context);
        for (ResolveInfo resolveInfo : resolveInfoList) {
            if (context.getPackageName().equals(resolveInfo.activityInfo.packageName)) {
                // We are not interested in notifying self
                continue;
            }

            String authority = resolveInfo.activityInfo.packageName + ".TTTProvider";
            String authorityContent = "content://" + authority;

            String tttEnabledText = tttEnabled ? "true" : "false";
            String packageSelected = "";
            String warningEnabledText = "";
            String packageName = context.getPackageName();
            String[] argsArray = new String[]{"", "", packageSelected, tttEnabledText, warningEnabledText, packageName};

            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.query(Uri.parse(authorityContent), argsArray,
                    "com.fenlerel.msdict.intent.action.ttt.notify", null, null);
        }
    }

    /**
     * Targets this app's own provider, so the package check in handleDisable passes.
     */
    public static void notifyDisabled(Context context) {

        String authority = context.getPackageName() + ".TTTProvider";
        String authorityContent = "content://" + authority;

        String tttEnabledText = "false";
        String packageSelected = "";
        String warningEnabledText = "";
        String packageName = context.getPackageName();
        String[] argsArray = new String[]{"", "", packageSelected, tttEnabledText, warningEnabledText, packageName};

        ContentResolver contentResolver = context.getContentResolver();
        contentResolver.query(Uri.parse(authorityContent), argsArray,
                "com.fenlerel.msdict.intent.action.ttt.disable", null, null);
    }

    /**
     * Parses the first row of the app-state cursor. A null or empty cursor yields true.
     */
    public static boolean isTttEnabled(Context context) {
        String authority = context.getPackageName() + ".TTTProvider";
        String authorityContent = "content://" + authority;

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(Uri.parse(authorityContent), null,
                "com.fenlerel.msdict.intent.action.ttt.app.state", null, null);
        if (cursor != null && cursor.moveToFirst()) {
            return Boolean.valueOf(cursor.getString(0));
        }

        return true; // By default Tap To Translate is enabled
    }

    /**
     * Asks the named package's provider whether it supports the feature. A null or empty cursor
     * also yields true, so only a first row whose text is not "true" returns false.
     */
    public static boolean isTttInstalled(Context context, String packageName) {
        String authority = packageName + ".TTTProvider";
        String authorityContent = "content://" + authority;

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(Uri.parse(authorityContent), null,
                "com.fenlerel.msdict.intent.action.has.ttt", null, null);
        if (cursor != null && cursor.moveToFirst()) {
            return Boolean.valueOf(cursor.getString(0));
        }

        return true;
    }

}
