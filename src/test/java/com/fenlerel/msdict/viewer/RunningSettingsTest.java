package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RunningSettingsTest {

    /** Settings, as the drawer's item 501 opens them. */
    static SettingsFragment openSettings(MainActivity main) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++)
            if (drawer.getItemIdAtPosition(i) == 501)
                drawer.performItemClick(null, i, 501);
        RunningApp.idle();
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    private static int primary(MainActivity main) {
        return ThemeActivity.resolveThemeColor(main, R.attr.colorPrimary);
    }

    @Test
    public void choosingAThemeRecreatesTheAppInItAndARestartKeepsIt() {
        ActivityController<MainActivity> app = RunningApp.start();
        MainActivity main = app.get();
        assertEquals(main.getColor(R.color.color_blue_14), primary(main));
        // Row 0 of the settings list opens the theme chooser.
        openSettings(main).getListView().performItemClick(null, 0, 0);
        AlertDialog themes = (AlertDialog) ShadowDialog.getLatestDialog();
        // The fifth theme is the one whose primary is color_orange_1.
        themes.getListView().getAdapter().getView(4, null, themes.getListView()).performClick();
        RunningApp.idle();

        // Choosing a theme recreates the activity, so app.get() is a new instance.
        assertNotSame(main, app.get());
        assertEquals(main.getColor(R.color.color_orange_1), primary(app.get()));
        // A fresh start must read the stored choice.
        MainActivity restarted = RunningApp.start().get();
        assertEquals(main.getColor(R.color.color_orange_1), primary(restarted));
    }

    @Test
    public void theScreenShowsItsTitleNotTheEntriesThisEditionRemovesAndTheIndexBuilt() {
        MainActivity main = RunningApp.start().get();
        SettingsFragment settings = openSettings(main);
        assertEquals(main.getString(R.string.title_settings), main.getTitleView().getText().toString());
        assertEquals(View.VISIBLE, main.getTitleView().getVisibility());
        // not a Plus or trial edition, not a test build, tap-to-translate off
        for (String key : new String[] {"redeem_code", "check_for_update", "ttt_translate_group"})
            assertNull(key, settings.findPreference(key));
        // without a trial the whole dictionary is open: its word list counts as built
        Preference index = settings.findPreference("cache_index");
        assertEquals(settings.getString(R.string.index_cached), index.getSummary());
        // The entry is disabled because there is nothing left to build.
        assertFalse(index.isEnabled());
    }
}
