/*
 * Builds the settings screen from the settings XML resource and, on every resume, recomputes each
 * preference's summary, enabled state, listener or presence. It does this from the dictionary
 * manager, the indexing and download status, the licensing checks and the build type, then
 * restyles the host toolbar. Click handlers pass the real work to MainActivity: starting a
 * download, the cache-index dialog, the redeem dialog, tap-to-translate settings and theme
 * changes. The fragment passes itself to the cache-index dialog and, as a dismiss listener,
 * re-runs the cache-index update in onDismiss. Many calls cast getActivity() to MainActivity, so
 * the fragment expects that host.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.PopupManager;
import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.misc.DisplayUtils;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.update.UpdateChecker;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.TrialManager;

public class SettingsFragment extends SettingsFragmentBase implements DialogInterface.OnDismissListener, Preference.OnPreferenceChangeListener
{
    private DictionaryManager dictManager;

    public SettingsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // Cached once here; updateRedeemPreference and updateWordDayPreference read it, and
        // onResume always runs after onCreate, so it is set by then.
        dictManager = DictionaryManager.getInstance(getContext());

        setHasOptionsMenu(false);
    }

    /**
     * Tells the host activity the fragment is ready before the base class builds and returns the
     * preference list view; the cast fails if the host is not MainActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ((MainActivity) getActivity()).onFragmentReady();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Every row is re-derived on each resume because downloads, indexing, registration or
        // theme may have changed while the screen was hidden.
        configureToolbar();
        updateDownloadPreference();
        updateCacheIndexPreference();
        updateWordDayPreference();
        updateCirclePreference();
        updateRedeemPreference();
        updateTranslatePreference();
        bindThemePreference();
        updateCheckForUpdatePreference();

        // In the dark theme the list gets a black background and a 3-pixel divider in the
        // separator color; in the light theme the list keeps its default look.
        if (ThemeActivity.isDarkTheme(getActivity())) {
            this.getListView().setBackgroundColor(Color.BLACK);
            this.getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.color_pref_separator)));
            this.getListView().setDividerHeight(3);
        }
    }

    /**
     * Generic handler for list preferences: it casts to ListPreference, stores the chosen string
     * and shows the label paired with that value in the entries array as the summary. Returning
     * true lets the framework persist the value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        ListPreference listPreference = (ListPreference) preference;
        listPreference.setValue((String) value);
        listPreference.setSummary(listPreference.getEntry());
        return true;
    }

    /**
     * Callable from outside the fragment to grey out the download row; it uses the same disabled
     * summary that updateDownloadPreference shows while a download or indexing runs, and does
     * nothing if the row is absent from the screen.
     */
    public void disableDownloadPreference() {
        Preference downloadPreference = findPreference("download_data");
        if (downloadPreference != null) {
            downloadPreference.setEnabled(false);
            downloadPreference.setSummary(getString(R.string.settings_downloaded_summary));
        }
    }

    private void updateCacheIndexPreference() {

        Preference preference = findPreference("cache_index");

        // Only the trial edition consults IndexCache; any other edition treats the index as
        // already cached, so the row stays disabled there.
        boolean indexReady;
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(getActivity());
        if(dictionaryManager.isTrialEdition())
            indexReady = IndexCache.isReady(getActivity());
        else
            indexReady = true;
        boolean indexing = MainActivity.isIndexing(getActivity());
        boolean downloading = DownloadService.isDownloading();

        // While indexing or downloading, or once the index is ready, the row is disabled and reads
        // as cached; otherwise it is enabled and a click opens the cache-index dialog, passing
        // this fragment, which also implements the dismiss callback.
        if (indexing || downloading || indexReady) {
            preference.setSummary(getString(R.string.index_cached));
            preference.setEnabled(false);
        } else {
            preference.setEnabled(true);
            preference.setSummary(getString(R.string.settings_cache_index_summary));

            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The instanceof check also filters out a null activity, so a click delivered
                    // after the fragment detaches does nothing.
                    if(getActivity() instanceof MainActivity) {
                        ((MainActivity)getActivity()).showCacheIndexDialog(SettingsFragment.this);
                    }

                    return true;
                }
            });
        }
    }

    private void updateCheckForUpdatePreference() {
        Preference checkForUpdatePref = findPreference(getString(R.string.check_for_update_key));
        // Test builds get a manual update-check action; in other builds the row is removed from
        // the screen, guarded against a missing screen or row.
        if(AppSettings.isTestBuild()) {
            checkForUpdatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    UpdateChecker.checkForUpdate(getActivity());
                    return true;
                }
            });
        }
        else {
            if(this.getPreferenceScreen() != null && checkForUpdatePref != null) {
                getPreferenceScreen().removePreference(checkForUpdatePref);
            }
        }
    }

    private void updateTranslatePreference() {
        Preference preference = findPreference("ttt_translate_group");
        // When tap-to-translate is available, a click opens its settings in MainActivity;
        // otherwise the whole group is removed from the screen.
        if (TTTProvider.isTttEnabled(getActivity())) {
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((MainActivity) getActivity()).showTapToTranslateSettings();
                    return true;
                }
            });
        } else {
            if (this.getPreferenceScreen() != null && preference != null) {
                getPreferenceScreen().removePreference(preference);
            }
        }
    }

    /**
     * Also callable from outside the fragment. While indexing or a download runs the row is
     * disabled with the downloaded summary; otherwise it is enabled and a click starts the
     * dictionary download through MainActivity.
     */
    public void updateDownloadPreference() {
        Preference preference = findPreference("download_data");
        if (preference != null) {
            if (MainActivity.isIndexing(getActivity()) || DownloadService.isDownloading()) {
                preference.setEnabled(false);
                preference.setSummary(getString(R.string.settings_downloaded_summary));
            } else {
                preference.setEnabled(true);
                preference.setSummary(getString(R.string.settings_download_summary));
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if(getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).startDictionaryDownload();
                        }
                        return true;
                    }
                });
            }
        }
    }

    private void updateCirclePreference() {

        Preference preference = findPreference("circle_share");
        // The summary comes from a fixed string; the change listener accepts every new value, so
        // the framework always stores the toggle.
        preference.setSummary(R.string.summary_circle_share);

        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = Boolean.valueOf(newValue.toString()).booleanValue();
                return true;
            }
        });
    }

    private void updateRedeemPreference() {
        Preference preference = findPreference("redeem_code");
        if (preference != null) {
            boolean fullVersionAvailable;

            // A non-trial edition counts as full; in the trial edition the full version depends on
            // registration.
            boolean isTrailRequired = dictManager.isTrialEdition();
            if(isTrailRequired) {
                TrialManager trialManager = TrialManager.getInstance(getContext());
                fullVersionAvailable = MSDictApp.isRegistered(getContext());
            }
            else {
                fullVersionAvailable = true;
            }

            // The redeem row is removed when the full version is available and the edition is
            // either not Plus, or is Plus with premium or a subscription. For example, a
            // registered trial user on Plus without premium or subscription keeps the row.
            if (fullVersionAvailable &&
                    (!MSDictApp.isPlusEdition(getContext()) || MSDictApp.isPremium(getActivity()) || MSDictApp.isSubscribed(getActivity()))) {
                getPreferenceScreen().removePreference(preference);
            } else {
                preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if(getActivity() instanceof MainActivity) {
                            // Offline, the download popup is shown instead of the redeem dialog.
                            if (!NetworkUtils.isConnected(getActivity())) {
                                PopupManager.PopupType request = PopupManager.getDownloadPopup(getActivity(), false);
                                ((MainActivity) getActivity()).showPopup(request, null);
                            } else {
                                ((MainActivity) getActivity()).showRedeemDialog(false);
                            }
                        }
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Picking a theme passes the new value's string to MainActivity.applyTheme with its flag set
     * to true, then returns true so the choice is stored.
     */
    private void bindThemePreference()  {
        Preference preference = findPreference("theme");
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object value) {
                String newTheme = value.toString();
                ((MainActivity) getActivity()).applyTheme(newTheme, true);
                return true;
            }
        });
    }

    private void updateWordDayPreference() {

        Preference preference = findPreference("word_day");
        preference.setSummary(R.string.summary_word_day);
        // Only disables the row when word of the day is off; it never re-enables it here.
        if (!dictManager.isWordOfTheDayEnabled())
            preference.setEnabled(false);

        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean value = Boolean.valueOf(newValue.toString()).booleanValue();
                return true;
            }
        });

    }

    /**
     * Host setup for the settings screen: reset action bar, drawer indicator on, search and bottom
     * bars hidden, an 88 dp bar converted to pixels, home button shown and the settings title set.
     * Protected so a subclass can override it.
     */
    protected void configureToolbar() {
        ((MainActivity) getActivity()).resetActionBar();
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(true);
        ((MainActivity) getActivity()).getSearchBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setActionBarHeight((int) DisplayUtils.dpToPx(88f));
        ((MainActivity) getActivity()).setHomeButtonVisible(true);
        ((MainActivity) getActivity()).setTitle(getString(R.string.title_settings));
        ((MainActivity) getActivity()).getBottomBar().setVisibility(View.GONE);
        ((MainActivity) getActivity()).getContentContainer().setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Runs when a dialog this fragment listens to closes, such as the cache-index dialog, so
        // the cache-index row picks up any new indexing or cache state.
        updateCacheIndexPreference();
    }

}
