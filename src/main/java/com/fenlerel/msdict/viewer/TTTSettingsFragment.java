/*
 * Settings screen for tap-to-translate. On every resume it copies the state held in TTTStateStore
 * into the default SharedPreferences so the widgets show it, then attaches listeners that route
 * changes to onPreferenceChange. A change is written back to TTTStateStore and announced through
 * TTTReceiver before Android O or TTTProvider from O on. It is then followed by
 * MSDictApp.refreshTapToTranslate. On Android Q and later, enabling the feature or choosing this
 * app's own package without overlay permission opens MainActivity's lookup action instead of
 * applying the change.
 */
package com.fenlerel.msdict.viewer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.monetization.PromoTracker;
import com.fenlerel.msdict.misc.DisplayUtils;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTProvider;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TTTStateStore;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslatePrefs;
import com.fenlerel.msdict.viewer.views.DictChoiceListPreference;

public class TTTSettingsFragment extends SettingsFragmentBase
    implements Preference.OnPreferenceChangeListener, DictChoiceListPreference.OpenMarketListener {
  private DictionaryManager dictionaryManager;

  public static TTTSettingsFragment newInstance() {
    Bundle arguments = new Bundle();
    TTTSettingsFragment instance = new TTTSettingsFragment();
    instance.setArguments(arguments);
    return instance;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setupTranslateSwitch and setupDictPreference use the "ttt_translate_switch" and
    // "ttt_dict_package" preferences without null checks, so this resource is expected to define
    // both.
    addPreferencesFromResource(R.xml.settings_clipboard);
    dictionaryManager = DictionaryManager.getInstance(getContext());
    setHasOptionsMenu(false);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    ((MainActivity) getActivity()).onFragmentReady();
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    configureToolbar();
    // syncPreferences runs first and initializes TTTStateStore, which setupTranslateSwitch reads
    // through getInstance before the explicit initialize call below.
    syncPreferences();
    setupTranslateSwitch();
    TTTStateStore.initialize(getActivity());
    if (TTTStateStore.getInstance() != null) {
      setupCircleSwitch(TTTStateStore.getInstance().isTttEnabled());
    }
    setupDictPreference();
    setupPromptPreference();

    if (ThemeActivity.isDarkTheme(getActivity())) {
      getListView().setBackgroundColor(Color.BLACK);
      getListView().setDivider(new ColorDrawable(getActivity().getResources().getColor(R.color.color_pref_separator)));
      getListView().setDividerHeight(3);
    }
  }

  private void setupDictPreference() {
    final DictChoiceListPreference dictChoicePreference = (DictChoiceListPreference) findPreference("ttt_dict_package");

    dictChoicePreference.setOnPreferenceChangeListener(this);
    dictChoicePreference.setOpenMarketListener(this);
  }

  private void setupPromptPreference() {
    ListPreference promptChoicePreference = (ListPreference) findPreference("ttt_prompt_type");

    // On Q and later the prompt preference is removed from the screen. The local reference still
    // receives its value and listener below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && promptChoicePreference != null) {
      getPreferenceScreen().removePreference(promptChoicePreference);
    }

    if (promptChoicePreference != null) {
      promptChoicePreference.setValue(TTTStateStore.getInstance().getPromptMode());
      promptChoicePreference.setOnPreferenceChangeListener(this);
    }
  }

  private void setupTranslateSwitch() {
    SwitchPreference preference = (SwitchPreference) findPreference("ttt_translate_switch");
    preference.setOnPreferenceChangeListener(this);
    preference.setChecked(TTTStateStore.getInstance().isTttEnabled());
  }

  private void setupCircleSwitch(boolean tttEnabled) {
    Preference circleSwitch = findPreference("ttt_circle_switch");
    // Below Q the circle option is removed. From Q on it is enabled only while tap-to-translate is
    // on, which is why toggling the main switch calls this method again with the new value.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      if (getPreferenceScreen() != null && circleSwitch != null) {
        getPreferenceScreen().removePreference(circleSwitch);
      }
    } else {
      circleSwitch.setEnabled(tttEnabled);
      circleSwitch.setOnPreferenceChangeListener(this);
      ((SwitchPreference) circleSwitch).setChecked(TTTStateStore.getInstance().isPopupEnabled());
    }
  }

  private void syncPreferences() {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();

    // The defaults are true and null. A missing dictionary or prompt value never equals the
    // store's string, so the store's value gets written.
    boolean prefTranslate = sharedPref.getBoolean("ttt_translate_switch", true);
    String prefDict = sharedPref.getString("ttt_dict_package", null);
    String prefPrompt = sharedPref.getString("ttt_prompt_type", null);

    TTTStateStore.initialize(getActivity());

    if (TTTStateStore.getInstance() != null) {
      TTTStateStore.getInstance().loadState(getActivity());
      boolean isEnabled = TTTStateStore.getInstance().isTttEnabled();
      String dictPackage = TTTStateStore.getInstance().getPackageName();
      String promptMode = TTTStateStore.getInstance().getPromptMode();

      // Only differing values are written, and the store always wins over the saved preference.
      // commit writes synchronously before onResume continues.
      if (isEnabled != prefTranslate) {
        sharedPrefEditor.putBoolean("ttt_translate_switch", isEnabled);
      }

      // The store's package name is dereferenced here, so it is expected to be non-null at this
      // point.
      if (!dictPackage.equals(prefDict)) {
        sharedPrefEditor.putString("ttt_dict_package", dictPackage);
      }

      if (!promptMode.equals(prefPrompt)) {
        sharedPrefEditor.putString("ttt_prompt_type", promptMode);
      }

      sharedPrefEditor.commit();
    }
  }

  private void handleDictChange(Preference preference, Object newValue) {
    String packageName = newValue.toString();

    // For example, picking this app's own package on Q without overlay permission launches the
    // lookup screen and sets "change_dict" to true, leaving the store unchanged. Any other package
    // is applied right away.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Settings.canDrawOverlays(getActivity()) && getActivity().getPackageName().equals(packageName)) {
      Intent startIntent = new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", null, getActivity(), MainActivity.class);
      getActivity().startActivity(startIntent);
      PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("change_dict", true).apply();
    } else {
      TTTStateStore.getInstance().setPackageName(packageName, true, getActivity());
      PromoTracker.logAnalyticsEvent(getActivity(), "TTT_Settings_Dict_Changed");
      // Before Android O the new package goes out through TTTReceiver, and from O on through
      // TTTProvider. applyTranslateEnabled and UpdateReceiver use the same split.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        TTTReceiver.sendDictPackage(getActivity(), packageName);
      } else {
        TTTProvider.notifyDictPackage(getActivity(), packageName);
      }
      MSDictApp.refreshTapToTranslate(getActivity());
    }
  }

  private void handlePromptChange(Preference preference, Object newValue) {
    String promptMode = newValue.toString();
    TTTStateStore.getInstance().setPromptMode(promptMode, true, getActivity());
    // Prompt changes go through TTTReceiver on every Android version.
    TTTReceiver.sendPromptType(getActivity(), promptMode);

    PromoTracker.logAnalyticsEvent(getActivity(), "TTT_Settings_Prompt_Type_Changed");
  }

  /**
   * Prepares MainActivity's action bar for a settings title: the drawer indicator, the search view
   * and the title image are hidden, and the bar is 88 dp tall.
   */
  protected void configureToolbar() {
    ((MainActivity) getActivity()).resetActionBar();

    ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
    ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);

    ((MainActivity) getActivity()).setActionBarHeight((int) DisplayUtils.dpToPx(88.0F));
    ((MainActivity) getActivity()).setTitleVisible(true);
    ((MainActivity) getActivity()).setTitle(getString(R.string.title_settings));

    ((MainActivity) getActivity()).getTitleImage().setVisibility(View.GONE);
    ((MainActivity) getActivity()).getTitleView().setVisibility(View.VISIBLE);
  }

  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {
    // The method returns true for every key, so the widget always stores the new value, even when
    // handleDictChange or applyTranslateEnabled redirected to the lookup screen instead.
    switch (preference.getKey()) {
      case "ttt_translate_switch":
        // The switch reports a Boolean, so its string is "true" or "false"; "false" gives enabled
        // false.
        boolean enabled = Boolean.valueOf(newValue.toString());
        // The circle switch is refreshed first, so its enabled state follows the main switch
        // before the change is applied.
        setupCircleSwitch(enabled);
        applyTranslateEnabled(getActivity(), enabled);
        break;

      case "ttt_circle_switch":
        setCircleEnabled(getActivity(), Boolean.valueOf(newValue.toString()));
        break;

      case "ttt_dict_package":
        handleDictChange(preference, newValue);
        break;

      case "ttt_prompt_type":
        handlePromptChange(preference, newValue);
        break;

      default:
        break;
    }

    return true;
  }

  @Override
  public void openMarket() {
    try {
      Intent marketLink = new Intent(Intent.ACTION_VIEW);
      marketLink.setData(Uri.parse("market://search?q=publisher:fenlerel"));
      startActivity(marketLink);
    } catch (ActivityNotFoundException e) {
      // If the host is not MainActivity, a missing market app goes unreported.
      if (getActivity() instanceof MainActivity) {
        ((MainActivity) getActivity()).showMarketUnavailable();
      }
    }
  }

  private static void setCircleEnabled(Context context, boolean isEnabled) {
    TTTStateStore.initialize(context);
    if (TTTStateStore.getInstance() != null) {
      TTTStateStore.getInstance().setPopupEnabled(isEnabled, true, context);
    }
  }

  /**
   * This method is static so other components can call it with only a Context. On Q and later,
   * enabling without overlay permission opens the lookup screen and sets the need-refresh flag
   * instead. Disabling, or any call before Q, always updates the store, notifies, refreshes and
   * logs.
   */
  public static void applyTranslateEnabled(Context context, boolean isChecked) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isChecked && !Settings.canDrawOverlays(context)) {
      Intent startIntent = new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP", null, context, MainActivity.class);
      context.startActivity(startIntent);
      TapToTranslatePrefs.setNeedRefresh(context, true);
    } else {
      TTTStateStore.initialize(context);
      if (TTTStateStore.getInstance() != null) {
        TTTStateStore.getInstance().setTttEnabled(isChecked, true, context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          TTTReceiver.sendEnabled(context, isChecked);
        } else {
          TTTProvider.notifyEnabled(context, isChecked);
        }
        MSDictApp.refreshTapToTranslate(context);

        // Enabling and disabling log separate analytics events.
        if (isChecked) {
          PromoTracker.logAnalyticsEvent(context, "TTT_Settings_Enabled");
        } else {
          PromoTracker.logAnalyticsEvent(context, "TTT_Settings_Disabled");
        }
      }
    }
  }
}
