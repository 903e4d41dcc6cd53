package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /** The settings screen as the base hosts it, without MainActivity's toolbar. */
    public static class Screen extends SettingsFragmentBase {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }
    }

    @Test
    public void choosingAThemeInTheListStoresItAndARestartAppliesIt() {
        ActivityController<ThemeActivity> controller = Robolectric.buildActivity(ThemeActivity.class).setup();
        Screen screen = new Screen();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();

        screen.getListView().performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        rows.getView(4, null, dialog.getListView()).performClick();

        assertEquals("orange", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("theme", null));
        ThemeActivity restarted = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        assertEquals(restarted.getColor(R.color.color_orange_1), ThemeActivity.resolveThemeColor(restarted, R.attr.colorPrimary));
    }
}
