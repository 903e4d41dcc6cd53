package com.fenlerel.msdict.viewer.taptotranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.ArticlePagerFragment;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.RunningApp;
import com.fenlerel.msdict.viewer.TTTCircleActivity;
import com.fenlerel.msdict.viewer.TTTSettingsFragment;
import com.fenlerel.msdict.viewer.TapToTranslateHelpDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Tap-to-translate in the running app: the bubble over other apps, its settings switch and the sibling-app provider. */
@RunWith(RobolectricTestRunner.class)
public class TapToTranslateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The user leaves the app and copies text elsewhere; gives what the app starts then. */
    private Intent leaveAndCopy(ActivityController<MainActivity> main, String text) {
        main.pause().stop();
        // Two seconds of idling run what the app posts with a delay after leaving, before the
        // clipboard changes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", text));
        // Null when the app starts nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The TTT settings screen of the running app, its switch tapped. */
    private static void tapSwitch(MainActivity main) {
        main.showTapToTranslateSettings();
        // Lets the settings fragment be committed into the details pane before it is looked up.
        RunningApp.idle();
        TTTSettingsFragment settings = (TTTSettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        // Item 0 is the switch row.
        settings.getListView().performItemClick(null, 0, 0);
    }

    @Test
    public void aCopiedHeadwordStartsTheBubbleAndItsTapOpensTheArticle() {
        // The bubble needs the overlay permission.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> main = RunningApp.start();
        // The spaces around the copied word are trimmed in the extra.
        Intent bubble = leaveAndCopy(main, " cheese ");
        assertEquals(TTTCircleActivity.class.getName(), bubble.getComponent().getClassName());
        assertEquals("cheese", bubble.getStringExtra("ttt-text"));

        TTTCircleActivity circle = Robolectric.buildActivity(TTTCircleActivity.class, bubble).setup().get();
        circle.findViewById(R.id.imageCircleIcon).performClick();
        Intent lookUp = shadowOf(app).getNextStartedActivity();
        // The bubble's tap is delivered to the running main activity as a new intent.
        main.newIntent(lookUp).start().resume();
        RunningApp.idle();
        // the dictionary is not all on the device: the tap searches the word, and its row opens the article
        ListView rows = main.get().getSupportFragmentManager().findFragmentById(R.id.details_pane).getView().findViewById(R.id.search_results);
        // Search results arrive in the background. Row 1 is tapped, so this idles up to 100 times
        // until there are at least two rows.
        for (int i = 0; i < 100 && rows.getCount() < 2; i++)
            RunningApp.idle();
        rows.performItemClick(null, 1, 1);
        RunningApp.idle();
        ArticlePagerFragment article = (ArticlePagerFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.details_pane);
        assertEquals("cheese", article.getCurrentTitle());
    }

    @Test
    public void switchedOffNoBubbleAndWithoutOverlayPermissionSwitchingOnOpensTheHelp() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> main = RunningApp.start();
        tapSwitch(main.get());
        // TTT starts enabled, so the one tap turned it off.
        assertFalse(TTTStateStore.getInstance().isTttEnabled());
        // Null: no bubble was started.
        assertNull(leaveAndCopy(main, "cheese"));

        ShadowSettings.setCanDrawOverlays(false);
        // Back in the app after the copy.
        main.start().resume();
        tapSwitch(main.get());
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", help.getAction());
        // Without the overlay permission the switch stays off, and the app asks for the help
        // instead.
        assertFalse(TTTStateStore.getInstance().isTttEnabled());
        // The help intent is handed back to the main activity, which shows the dialog.
        main.newIntent(help);
        RunningApp.idle();
        assertTrue(main.get().getSupportFragmentManager().findFragmentByTag(TapToTranslateHelpDialog.TAG) != null);
    }

    @Test
    public void allowingOverlaysFromTheHelpKeepsTheBubbleOnForWhenTheUserGrantsThem() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> main = RunningApp.start();
        main.newIntent(new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", null, app, MainActivity.class));
        RunningApp.idle();
        TapToTranslateHelpDialog help = (TapToTranslateHelpDialog) main.get().getSupportFragmentManager().findFragmentByTag(TapToTranslateHelpDialog.TAG);
        help.getView().findViewById(R.id.buttonAllow).performClick();
        // Allow sends the user to the system's overlay permission screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).getNextStartedActivity().getAction());
        main.pause().stop();
        ShadowSettings.setCanDrawOverlays(true); // granted in the system screen
        // On returning with the permission granted, TTT is on without the switch being touched.
        main.start().resume();
        Intent bubble = leaveAndCopy(main, "cheese");
        assertTrue(bubble != null && TTTCircleActivity.class.getName().equals(bubble.getComponent().getClassName()));
    }

    @Test
    public void aSiblingsAnswerThatItOwnsTheBubbleStopsOursAndOneNamingThisAppStartsIt() {
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<MainActivity> main = RunningApp.start();
        // A sibling answers our query, naming "other.dictionary" as the app that shows the bubble,
        // so ours stays off.
        app.sendBroadcast(new Intent("com.fenlerel.msdict.intent.action.ttt.response")
                .putExtra("package-query", app.getPackageName()).putExtra("ttt-package-selected", "other.dictionary"));
        RunningApp.idle();
        assertNull(leaveAndCopy(main, "milk"));

        main.start().resume();
        // The response action goes in the selection and its fields in the projection. The fields
        // name this app, so the bubble returns here.
        app.getContentResolver().query(Uri.parse("content://" + app.getPackageName() + ".TTTProvider"),
                new String[] {"", app.getPackageName(), app.getPackageName(), "true", app.getString(R.string.settings_ttt_prompt_icon), ""},
                "com.fenlerel.msdict.intent.action.ttt.response", null, null);
        assertEquals(TTTCircleActivity.class.getName(), leaveAndCopy(main, "milk").getComponent().getClassName());
    }

    @Test
    public void theProviderAnswersHasTttAndASiblingsQuery() {
        assertTrue(TTTProvider.isTttInstalled(app, app.getPackageName()));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to P to take the older devices' path, and restored in finally so the
        // change does not outlive this check.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P); // on a device before Android 10 too
        try {
            assertTrue(TTTProvider.isTttInstalled(app, app.getPackageName()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // With the query action, the provider returns no cursor and answers by broadcast instead.
        Cursor none = app.getContentResolver().query(Uri.parse("content://" + app.getPackageName() + ".TTTProvider"),
                new String[] {app.getPackageName(), "other.dictionary", "", "", "", ""}, "com.fenlerel.msdict.intent.action.ttt.query", null, null);
        assertNull(none);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The provider's answer is the last broadcast sent.
        Intent response = sent.get(sent.size() - 1);
        assertEquals("com.fenlerel.msdict.intent.action.ttt.response", response.getAction());
        // The answer is addressed to the asking package, the second entry of the projection.
        assertEquals("other.dictionary", response.getStringExtra("package-query"));
        assertTrue(response.getBooleanExtra("ttt-enabled", false));
    }
}
