package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.google.android.material.button.MaterialButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {

    /** Starts a ThemeActivity with the stored theme pref and shows the home layout in it. */
    private ThemeActivity start(String pref) {
        // commit rather than apply, so the pref is on disk before create() reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("theme", pref).commit();
        ThemeActivity activity = Robolectric.buildActivity(ThemeActivity.class).create().get();
        // The layout is inflated inside the themed activity, so a theme that Material views refuse
        // fails here.
        activity.setContentView(R.layout.home);
        assertTrue(activity.findViewById(R.id.buttonGo) instanceof MaterialButton);
        return activity;
    }

    private void assertPrimary(String pref, int color) {
        ThemeActivity activity = start(pref);
        // The pref is the assertion message, so a failure names the theme.
        assertEquals(pref, activity.getColor(color), ThemeActivity.resolveThemeColor(activity, R.attr.colorPrimary));
    }

    @Test
    public void eachThemePrefIsAppliedAndMaterialViewsInflate() {
        assertPrimary("blue-light", R.color.color_blue_14);
        assertPrimary("blue-dark", R.color.color_blue_15);
        assertPrimary("orange", R.color.color_orange_1);
        assertPrimary("red", R.color.color_red_2);
        assertPrimary("dark", R.color.color_brown_7);
    }

    @Test
    public void autoFollowsTheNightModeConfiguration() {
        // The new qualifiers apply to activities built afterwards, so each start sees its own
        // night mode.
        RuntimeEnvironment.setQualifiers("+night");
        assertPrimary("auto", R.color.color_brown_7);
        // Under night mode, "auto" counts as a dark theme.
        assertTrue(ThemeActivity.isDarkTheme(RuntimeEnvironment.getApplication()));
        RuntimeEnvironment.setQualifiers("+notnight");
        assertPrimary("auto", R.color.color_blue_14);
    }
}
