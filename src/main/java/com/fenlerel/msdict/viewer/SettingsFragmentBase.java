package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * A support-library fragment that shows a screen of framework preferences (android.preference)
 * in a list, the way the framework's PreferenceFragment does: the screen is inflated from XML,
 * its values are kept in the default shared preferences, and a tap on a row clicks its preference.
 */
public class SettingsFragmentBase extends Fragment {
    /**
     * First request code the PreferenceManager hands to activities its preferences start.
     */
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    /** Inflates the preferences of an XML resource into this screen (after any already there). */
    public void addPreferencesFromResource(int preferencesResId) {
        // Made on the first call and kept, so later resources add to the same screen. This needs
        // the fragment attached.
        if (preferenceManager == null)
            preferenceManager = new PreferenceManager(requireActivity(), FIRST_REQUEST_CODE);
        // The current screen is passed as the root, so a second resource appends to it instead of
        // replacing it.
        preferenceScreen = preferenceManager.inflateFromResource(requireActivity(), preferencesResId, preferenceScreen);
        bindPreferences();
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen != null ? preferenceScreen.findPreference(key) : null;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        // This binds a screen added before the view existed; later additions bind in
        // addPreferencesFromResource.
        bindPreferences();
        return listView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that an addition after the view is gone binds nothing until onCreateView
        // makes a new list.
        listView = null;
        super.onDestroyView();
    }

    private void bindPreferences() {
        if (listView != null && preferenceScreen != null)
            preferenceScreen.bind(listView);
    }
}
