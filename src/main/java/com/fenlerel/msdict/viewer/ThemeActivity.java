package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.msdict.misc.NightModeUtils;

/**
 * Provides centralized theme management functionality
 */
public class ThemeActivity extends AppCompatActivity {

    /**
     * Called when the activity is starting. Loads theme settings before creating the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate so the theme set by applyTheme is in place before any
        // view or window is created from it.
        loadThemePreference();
        if (isDarkTheme(this)) {
            // The dark case is set again after loadThemePreference: the app's own dark style, an
            // AppCompat (MaterialComponents) theme as AppCompatActivity requires.
            setTheme(R.style.Theme_MSDict_Dark);
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Applies a theme to the current activity
     * @param theme Theme name (e.g. "blue-light"); replaced by the resolved theme when the auto theme is enabled
     * @param recreate Whether to recreate the activity to apply the theme
     */
    public void applyTheme(String theme, boolean recreate) {
        // When "auto" is stored, the passed name is ignored and becomes "dark" or the edition's
        // default theme; an unknown name matches no case below and leaves the current theme.
        theme = resolveTheme(theme);

        // Only "dark" changes the navigation bar; other themes keep whatever colour the window
        // already has.
        applyNavigationBarColor(theme);

        switch (theme) {
            case "blue-light":
                setTheme(R.style.Theme_MSDict_BlueLight);
                break;

            case "blue-dark":
                setTheme(R.style.Theme_MSDict_BlueDark);
                break;

            case "orange":
                setTheme(R.style.Theme_MSDict_Orange);
                break;

            case "red":
                setTheme(R.style.Theme_MSDict_Red);
                break;

            case "dark":
                setTheme(R.style.Theme_MSDict_Dark);
                break;
        }

        if (recreate) {
            recreate();
        }
    }

    /**
     * Applies navigation bar color based on current theme
     */
    private void applyNavigationBarColor(String theme) {
        Window window = getWindow();

        if ("dark".equals(theme)) {
            if (window != null) {
                window.setNavigationBarColor(Color.BLACK);
            }
        }
    }

    /**
     * Returns the default theme name for the current app
     * @return Theme name (e.g. "blue-light")
     */
    public static String getThemeName(Context context) {
        // Editions are checked before variants, so an app matching both takes the edition's theme;
        // anything unmatched falls back to "blue-light".
        if (MSDictApp.isBlueLightEdition(context)) {
            return "blue-light";
        } else if (MSDictApp.isBlueDarkEdition(context)) {
            return "blue-dark";
        } else if (MSDictApp.isOrangeEdition(context)) {
            return "orange";
        } else if (MSDictApp.isRedEdition(context)) {
            return "red";
        } else if (MSDictApp.isBlueLightVariant(context)) {
            return "blue-light";
        } else if (MSDictApp.isOrangeVariant(context)) {
            return "orange";
        } else if (MSDictApp.isRedVariant(context)) {
            return "red";
        } else {
            return "blue-light";
        }
    }

    /**
     * Resolves the theme to be applied, checking for auto theme
     */
    private String resolveTheme(String theme) {
        if (isAutoTheme(this)) {
            // Auto mode maps system dark to "dark" and system light to the edition default, never
            // to "blue-dark".
            theme = isSystemDarkMode(this) ? "dark" : getThemeName(this);
        }
        return theme;
    }

    /**
     * Gets the theme preference to store in shared preferences
     * @return "auto" if using system theme, or specific theme name
     */
    public static String getThemePreference(Context context) {
        // On devices that support a system theme the stored preference is "auto" rather than a
        // fixed name.
        if (NightModeUtils.isSystemThemeSupported(context)) {
            return "auto";
        }

        return getThemeName(context);
    }

    /**
     * Loads the theme from the shared preferences and applies it
     */
    private void loadThemePreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String stored = prefs.getString("theme", null);

        // A stored dark choice is dropped when the system theme is unsupported, so the edition
        // default is written back in its place.
        if (!NightModeUtils.isSystemThemeSupported(this) && isDarkTheme(this)) {
            stored = null;
        }

        // Only a missing or dropped value is written, so a user's explicit choice survives later
        // starts.
        if (stored == null) {
            stored = getThemePreference(this);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("theme", stored);
            editor.apply();
        }

        // False because this runs inside onCreate, before the activity exists to be recreated.
        applyTheme(stored, false);
    }

    /**
     * Checks if auto theme is enabled in preferences
     */
    private static boolean isAutoTheme(Context context) {
        String stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("theme", null);
        return "auto".equals(stored);
    }

    /**
     * Checks if dark theme is active (either explicitly set or auto with system dark mode)
     */
    public static boolean isDarkTheme(Context context) {
        boolean isSystemDark = isAutoTheme(context) && isSystemDarkMode(context);
        String stored = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("theme", null);
        // True for an explicit "dark" choice, or for "auto" while the system is in night mode.
        return "dark".equals(stored) || isSystemDark;
    }

    /**
     * Checks if the system is in dark mode
     */
    public static boolean isSystemDarkMode(Context context) {
        int nightModeFlags = context.getResources().getConfiguration().uiMode &
                Configuration.UI_MODE_NIGHT_MASK;
        // Only UI_MODE_NIGHT_YES counts; an undefined night mode is treated as light.
        return nightModeFlags != Configuration.UI_MODE_NIGHT_NO &&
                nightModeFlags == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Gets the appropriate background color based on theme
     */
    public static int getBackgroundColor(Context context) {
        if (isDarkTheme(context)) {
            return Color.DKGRAY;
        } else {
            return Color.LTGRAY;
        }
    }

    /**
     * Resolves a theme attribute to its color value
     */
    public static int resolveThemeColor(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(attr, typedValue, true);
        // Returns the raw data word, so the attribute is expected to resolve to a colour value
        // rather than a reference.
        return typedValue.data;
    }

    /**
     * Maps a color value for the dark theme; other values are returned unchanged
     */
    public static long adjustColorForTheme(boolean isDark, long color) {
        // Colours are compared as 24-bit RGB without alpha; a value carrying an alpha byte matches
        // no case and is returned as is.
        if (isDark) {
            if (color == 0xD7E3BC) {
                return 0xD7E3BC;
            } else if (color == 0xf0f0f0) {
                return 0xf0f0f0;
            } else if (color == 0xf2f2f2) {
                return 0xf2f2f2;
            } else if (color == 0xfAfAfA) {
                return 0xfAfAfA;
            } else if (color == 0x95C5D7) {
                return 0x95C5D7;
            } else if (color == 0xADD8E6) {
                return 0xADD8E6;
            } else if (color == 0xB8CCE4) {
                return 0xB8CCE4;
            } else if (color == 0xE0B0FF) {
                return 0xE0B0FF;
            } else if (color == 0xEEECE1) {
                // Example: 0xEEECE1 becomes 0x535352 in dark mode; white and black are swapped.
                return 0x535352;
            } else if (color == 0xFFFFFF) {
                return 0x000000;
            } else if(color == 0x000000){
                return 0xFFFFFF;
            }else if (color == 0x365F91) {
                return 0x365F91;
            } else if (color == 0xCC0000) {
                return 0xCC0000;
            } else if (color == 0xff) {
                return 0xff;
            } else if (color == 0x660000) {
                return 0x660000;
            } else if (color == 0x769C3C) {
                return 0x769C3C;
            } else if (color == 0x802020) {
                return 0x802020;
            } else if (color == 0x804040) {
                return 0x804040;
            } else if (color == 0xC0504D) {
                return 0xC0504D;
            } else if (color == 0xE36C0A) {
                return 0xE36C0A;
            } else if (color == 0xF79646) {
                return 0xF79646;
            } else if (color == 0xff0000) {
                return 0xff0000;
            } else if (color == 0x202020) {
                return 0x202020;
            } else if (color == 0x404040) {
                return 0x404040;
            } else if (color == 0x5F497A) {
                return 0x5F497A;
            } else if (color == 0x632423) {
                return 0xFA8E8C;
            } else if (color == 0x800000) {
                return 0x800000;
            }
        }
        return color;
    }
}
