/*
 * Shows a theme chooser as a list preference whose dialog is a custom list of rows, each with a
 * colour swatch, a radio button and an optional label. Before each dialog opens, the dark and
 * automatic values are dropped from the entry values when the device lacks system theme support,
 * and the adapter works from a copy of the result. Tapping either a row or its radio button passes
 * the value to the change listener, stores it if accepted, and dismisses the dialog. The
 * preference's own row takes its title and summary colours from theme attributes, or uses the
 * background colour when disabled.
 */
package com.fenlerel.msdict.viewer.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fenlerel.msdict.misc.NightModeUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.ThemeActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ThemesListPreference extends ListPreference {

    /**
     * Copy of the entry values, filtered if needed, taken when the dialog is prepared; the adapter
     * reads its row count and theme names from it.
     */
    private CharSequence[] entryValues;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private Context context;
    private LayoutInflater inflater;

    private ThemesAdapter themesAdapter;

    private int titleColor;
    private int summaryColor;

    public ThemesListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        inflater = LayoutInflater.from(this.context);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        editor = preferences.edit();

        titleColor = ThemeActivity.resolveThemeColor(context, R.attr.color_text_preference_title);
        summaryColor = ThemeActivity.resolveThemeColor(context, R.attr.color_text_preference_summary);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Must run before the copy below, so the adapter counts and names only the remaining
        // entries.
        filterThemeEntries();

        entryValues = Arrays.copyOf(getEntryValues(), getEntryValues().length);

        // A missing theme key gives null; in that case the adapter leaves every radio button's
        // checked state as it is.
        String theme = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("theme", null);
        themesAdapter = new ThemesAdapter(context, theme);
        // Rows install their own click listeners, so the list click callback does nothing.
        builder.setAdapter(themesAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // no-op
            }
        });
        // Removes the confirm button; choosing a row saves and closes the dialog by itself.
        builder.setPositiveButton(null, null);
    }

    /**
     * Replaces the preference's entry values for good, so later calls filter an already filtered
     * array, which leaves it unchanged. With system theme support nothing is replaced.
     */
    private void filterThemeEntries() {
        CharSequence[] entryValues = Arrays.copyOf(getEntryValues(), getEntryValues().length);

        if (!NightModeUtils.isSystemThemeSupported(context)) {
            ArrayList<CharSequence> filteredValues = new ArrayList<CharSequence>();
            for (CharSequence value : entryValues) {
                if (context.getString(R.string.theme_dark).equals(value) ||
                        context.getString(R.string.theme_auto).equals(value))
                    continue;
                filteredValues.add(value);
            }
            setEntryValues(filteredValues.toArray(new CharSequence[filteredValues.size()]));
        }
    }

    private class ThemesAdapter extends BaseAdapter {

        private String selectedTheme;

        /**
         * Radio buttons handed out by getView, keyed by list position, so that a click can uncheck
         * all the others.
         */
        private HashMap<Integer,RadioButton> radioButtons;

        private Context context;

        public ThemesAdapter(Context context, String selectedTheme) {
            this.context = context;
            this.selectedTheme = selectedTheme;
            radioButtons = new HashMap<Integer, RadioButton>();
        }

        @Override
        public int getCount() {
            return entryValues.length;
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ThemeViewHolder holder = null;

            if (null == convertView) {
                convertView = inflater.inflate(R.layout.theme_choice_item, parent, false);
                holder = new ThemeViewHolder();
                holder.imageView = (ImageView) convertView.findViewById(R.id.imageThemeIcon);
                holder.radioButton = (RadioButton) convertView.findViewById(R.id.radioThemeChoice);
                holder.textView = (TextView) convertView.findViewById(R.id.text);
            } else {
                holder = (ThemeViewHolder) convertView.getTag();
            }

            // Each radio's id is set to its position, and the radio is remembered under that
            // position.
            final String stringThemeName = entryValues[position].toString();
            holder.radioButton.setId(position);
            radioButtons.put(position, holder.radioButton);

            // Only the row whose value equals the saved theme is checked; with no saved theme the
            // checked state is not touched.
            if (!TextUtils.isEmpty(selectedTheme)) {
                if (selectedTheme.equals(stringThemeName)) {
                    holder.radioButton.setChecked(true);
                } else {
                    holder.radioButton.setChecked(false);
                }
            }

            holder.radioButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String stringThemeName = entryValues[position].toString();

                    // Checks the button stored for this position and unchecks every other stored
                    // one before saving.
                    Iterator iterator = radioButtons.entrySet().iterator();
                    while(iterator.hasNext()){
                        Map.Entry entry = (Map.Entry) iterator.next();
                        int radioButtonPosition = (Integer) entry.getKey();
                        RadioButton radioButton = (RadioButton) entry.getValue();
                        if (radioButtonPosition == position)
                            radioButton.setChecked(true);
                        else
                            radioButton.setChecked(false);
                    }

                    // The value is stored only if the change listener accepts it, but the dialog
                    // closes either way.
                    if (callChangeListener(stringThemeName)) setValue(stringThemeName);
                    getDialog().dismiss();
                }
            });

            // With system theme support, row 0 shows the brown swatch when dark mode is active,
            // and otherwise the swatch of the current named theme via getThemeIndex. For example,
            // theme orange gives index 4 and color_orange_1. All other rows take the swatch for
            // their own position.
            if (NightModeUtils.isSystemThemeSupported(context) && position != 0) {
                holder.imageView.setImageResource(getThemeColorRes(position));
            } else if (NightModeUtils.isSystemThemeSupported(context) && position == 0 && ThemeActivity.isDarkTheme(context)) {
                holder.imageView.setImageResource(R.color.color_brown_7);
            } else if (NightModeUtils.isSystemThemeSupported(context) && position == 0) {
                holder.imageView.setImageResource(getThemeColorRes(getThemeIndex(context)));
            } else {
                holder.imageView.setImageResource(getThemeColorRes(position));
            }

            // Only the first two rows get labels, and only with system theme support; every other
            // row is set to empty, because a recycled view may still show an old label.
            if (position == 1 && NightModeUtils.isSystemThemeSupported(ThemesListPreference.this.context)) {
                holder.textView.setText(context.getString(R.string.night_mode));
            } else if (position == 0 && NightModeUtils.isSystemThemeSupported(ThemesListPreference.this.context)) {
                holder.textView.setText(context.getString(R.string.auto));
            } else {
                holder.textView.setText("");
            }

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String stringThemeName = entryValues[position].toString();

                    if (callChangeListener(stringThemeName)) setValue(stringThemeName);
                    getDialog().dismiss();
                }
            });

            // Stored so a recycled view can reuse its looked-up children.
            convertView.setTag(holder);
            return convertView;
        }
    }

    /**
     * A disabled preference draws its title and summary in the background colour, which makes them
     * invisible.
     */
    @Override
    public View getView(View convertView, ViewGroup parent){

        View view = super.getView(convertView, parent);

        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        TextView summaryView = (TextView)view.findViewById(android.R.id.summary);

        titleView.setTextColor(isEnabled() ? titleColor : ThemeActivity.getBackgroundColor(getContext()));
        summaryView.setTextColor(isEnabled() ? summaryColor : ThemeActivity.getBackgroundColor(getContext()));

        return view;
    }

    private static class ThemeViewHolder {
        ImageView imageView;
        RadioButton radioButton;
        TextView textView;
    }

    /**
     * With system theme support, positions 1 to 5 map to fixed colours and anything else maps to
     * 0. Without it, the position indexes the four-colour array directly. For example, position 2
     * gives color_blue_15 with support and color_orange_1 without.
     */
    private int  getThemeColorRes(int position) {
        int colorRes = 0;
        int[] colorBlueTints = {R.color.color_blue_15, R.color.color_blue_14, R.color.color_orange_1, R.color.color_red_2};

        if (NightModeUtils.isSystemThemeSupported(context)) {
            switch (position) {
                case 1:
                    colorRes = R.color.color_brown_7;
                    break;
                case 2:
                    colorRes = R.color.color_blue_15;
                    break;
                case 3:
                    colorRes = R.color.color_blue_14;
                    break;
                case 4:
                    colorRes = R.color.color_orange_1;
                    break;
                case 5:
                    colorRes = R.color.color_red_2;
                    break;
                default:
                    colorRes = 0;
            }
        } else {
            colorRes = colorBlueTints[position];
        }
        return colorRes;
    }

    /**
     * Maps the current theme name to the position getThemeColorRes uses with system theme support;
     * blue-dark is 2 and red is 5. Any other name gives -1, which getThemeColorRes turns into 0.
     */
    private static int getThemeIndex(Context context) {
        String theme = ThemeActivity.getThemeName(context);
        int position = -1;
        switch (theme) {
            case "blue-dark":
                position = 2;
                break;
            case "blue-light":
                position = 3;
                break;
            case "orange":
                position = 4;
                break;
            case "red":
                position = 5;
                break;
        }
        return position;
    }
}
