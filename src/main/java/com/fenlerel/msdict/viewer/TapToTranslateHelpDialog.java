/*
 * Shows a help dialog for tap-to-translate and, on Android Q and later, asks for the overlay
 * permission the feature needs. newInstance packs the text to look up, a continue mode and a show
 * flag into arguments. onCreateView reads those with an app setting and the overlay permission to
 * choose which controls are visible. A layout listener sizes the window as a bounded pane or at
 * full screen. Clicks dismiss the dialog and then open settings, continue to a search or
 * definition, turn the feature off, or request the permission. On Q and later, onDismiss turns the
 * feature off if the permission is still missing and was not just requested.
 */
package com.fenlerel.msdict.viewer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.fenlerel.config.AppSettings;
import com.fenlerel.monetization.PromoTracker;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.misc.DeviceUtils;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.taptotranslate.TTTReceiver;
import com.fenlerel.msdict.viewer.taptotranslate.TTTStateStore;

public class TapToTranslateHelpDialog extends DialogFragment implements
        View.OnClickListener {
    public static final String TAG = TapToTranslateHelpDialog.class
            .getCanonicalName();

    /**
     * Argument keys written by newInstance and read back in onCreateView and onClick.
     */
    private static final String KEY_DISPLAY_TEXT = "word-or-href";
    private static final String KEY_CONTINUE = "continue";
    private static final String KEY_SHOW = "show";

    private DialogInterface.OnDismissListener dismissListener;
    /** Set once the allow button has asked for overlay permission; the dismiss that follows is no refusal. */
    private boolean permissionRequested;

    private RelativeLayout topLayout;
    private ImageView closeImage;
    private TextView titleView;
    private ImageView explanationImage;
    private LinearLayout buttonsLayout;
    private TextView settingsText;
    private Button disableButton;
    private Button continueButton;
    private TextView allowText;
    private Button allowButton;

    private View.OnLayoutChangeListener layoutChangeListener;

    /**
     * Pane size caps in dp, turned into pixels by applyPaneSize; the _AC height is used when the
     * isAmericanHeritagePlus check is true.
     */
    private static final int MAX_MULTIPANE_WIDTH = 400;
    private static final int MAX_MULTIPANE_HEIGHT = 650;
    private static final int MAX_MULTIPANE_HEIGHT_AC = 600;
    /**
     * Continue modes: define opens the text as a URL, search runs a search for it.
     */
    private static final String VALUE_SEARCH = "search";
    private static final String VALUE_DEFINE = "define";

    /**
     * Default-preferences flag set by markHelpShown and read by shouldShowHelp below Android Q.
     */
    private static final String SHARED_PREFERENCES_LAUNCH_KEY = "look"
            + "up-help-shown";

    /**
     * Builds the fragment with its arguments in a Bundle, so the values are available again when
     * the system recreates the fragment.
     */
    public static TapToTranslateHelpDialog newInstance(String displayText,
            String continueMode, boolean show) {
        TapToTranslateHelpDialog fragment = new TapToTranslateHelpDialog();
        Bundle args = new Bundle();
        args.putString(KEY_DISPLAY_TEXT, displayText);
        args.putString(KEY_CONTINUE, continueMode);
        args.putBoolean(KEY_SHOW, show);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates a bare dialog with no title, a transparent background and a full-screen window; the
     * real content comes from onCreateView, and the layout listener later resizes the window.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;

        RelativeLayout layout = new RelativeLayout(getActivity());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        layout.setLayoutParams(params);

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(width, height);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs on every layout pass of the root view and resizes the dialog window using the
        // multi_pane_layout resource flag.
        layoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                if (isMultiPane()) {
                    applyPaneSize();
                } else {
                    applyFullSize();
                }
            }
        };

        PromoTracker.logAnalyticsEvent(getActivity(), "TTT_Help_Shown");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lookup_fragment, container,
                false);

        topLayout = view.findViewById(R.id.relativeTop);
        closeImage = view.findViewById(R.id.imageClose);
        titleView = view.findViewById(R.id.title);
        explanationImage = view.findViewById(R.id.imageExplanation);
        buttonsLayout = view.findViewById(R.id.linearButtons);
        settingsText = view.findViewById(R.id.textSettings);
        disableButton = view.findViewById(R.id.buttonDisable);
        continueButton = view.findViewById(R.id.buttonContinue);
        allowText = view.findViewById(R.id.textAllow);
        allowButton = view.findViewById(R.id.buttonAllow);

        // animation
        RelativeLayout pulse = view.findViewById(R.id.pulse_circle);
        // The cast assumes the pulse view's background in the layout is an AnimationDrawable; it
        // is started at once so the pulse animates while the dialog is open.
        AnimationDrawable anim = (AnimationDrawable) pulse.getBackground();
        anim.start();

        // layout size listener
        view.addOnLayoutChangeListener(layoutChangeListener);

        bindListeners();

        // The setting "always" always shows the buttons row. "once" shows it only when the show
        // argument is false. Any other value shows the settings link instead.
        String disable = AppSettings.getLookupHelpShowDisable();
        boolean show = getArguments().getBoolean(KEY_SHOW);
        if (disable.equals("always") ||
                (disable.equals("once") && !show))
        {
            if (settingsText != null) {
                settingsText.setVisibility(View.GONE);
            }
            if (buttonsLayout != null) {
                buttonsLayout.setVisibility(View.VISIBLE);
            }

            // The help counts as seen only when the feature can already work, so on Q and later it
            // is not marked while the overlay permission is missing.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || Settings.canDrawOverlays(getActivity())) {
                markHelpShown(getActivity());
            }

        } else {
            if (buttonsLayout != null) {
                buttonsLayout.setVisibility(View.GONE);
            }
            if (settingsText != null) {
                settingsText.setVisibility(View.VISIBLE);
            }
        }

        // Before Q no overlay permission is needed, so the allow controls are hidden; from Q on,
        // updateButtons decides based on the permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            hideAllowViews();
        } else {
            updateButtons();
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nothing to detach if the view was never created.
        if (getView() == null) {
            return;
        }

        if (layoutChangeListener != null) {
            getView().removeOnLayoutChangeListener(layoutChangeListener);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }

        // Closing the dialog from Q on without overlay permission turns tap-to-translate off, unless
        // the allow button closed it to ask for the permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The feature stays as it is if the permission was granted or the allow button caused
            // this dismiss.
            if (!permissionRequested && !Settings.canDrawOverlays(getActivity())) {
                // initialize is called before getInstance, which may still return null, so the
                // store is checked first.
                TTTStateStore.initialize(getActivity());
                if (TTTStateStore.getInstance() != null) {
                    TTTStateStore.getInstance().setTttEnabled(false, true,
                            getActivity());
                }
            }
        }
    }

    /**
     * Routes every clickable view to onClick; both action buttons get the themed buy-button
     * background.
     */
    private void bindListeners() {
        if (closeImage != null) {
            closeImage.setOnClickListener(this);
        }

        if (disableButton != null) {
            disableButton.setOnClickListener(this);
        }

        if (continueButton != null) {
            continueButton.setOnClickListener(this);
            continueButton.setBackground(ThemeDrawables.
                    getBuyButton(getActivity()));
        }

        if (allowButton != null) {
            allowButton.setOnClickListener(this);
            allowButton.setBackground(ThemeDrawables.
                    getBuyButton(getActivity()));
        }

        if (settingsText != null) {
            settingsText.setOnClickListener(this);
        }
    }

    /**
     * Reports GONE only on Q and later when overlays are not allowed, and VISIBLE in every other
     * case; updateButtons uses it as a permission check.
     */
    private int getOverlayVisibility() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Settings.canDrawOverlays(getActivity())) {
                // Overlays are not permitted yet
                return View.GONE;
            }
        }

        return View.VISIBLE;
    }

    /**
     * From Q on, the answer depends only on the overlay permission, and the stored flag is
     * ignored. Before Q, the help shows until markHelpShown has set the flag.
     */
    public static boolean shouldShowHelp(Context context) {
        boolean launched = PreferenceManager.getDefaultSharedPreferences(
                context).getBoolean(SHARED_PREFERENCES_LAUNCH_KEY, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Settings.canDrawOverlays(context)) {
                return true;
            } else {
                return false;
            }
        }

        if (!launched) {
            return true;
        }
        return false;
    }

    /**
     * apply() writes the flag in the background, so a later shouldShowHelp on the same preferences
     * already sees it.
     */
    private void markHelpShown(Context context) {
        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHARED_PREFERENCES_LAUNCH_KEY, true);
        editor.apply();
    }

    private boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    /**
     * Caps the window at the pane size only where the screen is larger. For example, with density
     * 2 and a 600 dp wide screen, 600 > 400 gives width 800 px, while a 500 dp tall screen is
     * within 650 and keeps MATCH_PARENT.
     */
    public void applyPaneSize() {
        try {
            int maxHeight = MSDictApp.isAmericanHeritagePlus(getActivity()) ?
                    MAX_MULTIPANE_HEIGHT_AC : MAX_MULTIPANE_HEIGHT;

            Configuration config = getResources().getConfiguration();
            float density = getResources().getDisplayMetrics().density;
            int width = config.screenWidthDp > MAX_MULTIPANE_WIDTH ?
                    Math.round(density * MAX_MULTIPANE_WIDTH)
                    : ViewGroup.LayoutParams.MATCH_PARENT;
            int height = config.screenHeightDp > maxHeight ?
                    Math.round(density * maxHeight)
                    : ViewGroup.LayoutParams.MATCH_PARENT;
            getDialog().getWindow().setLayout(width, height);
        } catch (NullPointerException e) {
            // No dialog or window available
        }
    }

    /**
     * With a notch the window simply fills its parent. Otherwise the size is computed from the
     * configuration, for example 360 dp × density 3 gives 1080 px. Both cases anchor the window to
     * the bottom.
     */
    public void applyFullSize() {
        try {
            if (DeviceUtils.hasNotch()) {
                getDialog().getWindow().setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            } else {
                Configuration config = getResources().getConfiguration();
                float density = getResources().getDisplayMetrics().density;

                int width = Math.round(config.screenWidthDp * density);
                int height = Math.round(config.screenHeightDp * density);
                getDialog().getWindow().setLayout(width, height);
                getDialog().getWindow().setGravity(Gravity.BOTTOM);
            }
        } catch (NullPointerException e) {
            // No dialog or window available
        }
    }

    private void hideAllowViews() {
        allowButton.setVisibility(View.GONE);
        allowText.setVisibility(View.GONE);
    }

    /**
     * Called only on Q and later. Without overlay permission the buttons give way to the allow
     * prompt; with it, the settings link replaces the buttons row, overriding the choice made from
     * the disable setting.
     */
    private void updateButtons() {
        boolean overlaysAllowed = getOverlayVisibility() == View.VISIBLE;
        if (!overlaysAllowed) {
            disableButton.setVisibility(View.GONE);
            continueButton.setVisibility(View.GONE);

            allowButton.setVisibility(View.VISIBLE);
            allowText.setVisibility(View.VISIBLE);
        } else {
            if (buttonsLayout != null) {
                buttonsLayout.setVisibility(View.GONE);
            }
            if (settingsText != null) {
                settingsText.setVisibility(View.VISIBLE);
            }

            hideAllowViews();
        }
    }

    @Override
    public void onClick(View v) {
        // Every branch calls dismiss(), except that the disable branch dismisses only when the
        // state store is available.
        if (v == closeImage) {
            dismiss();
        } else if (v == settingsText) {
            PromoTracker.logAnalyticsEvent(getActivity(), "TTT_Help_Settings");
            dismiss();
            // The settings screen opens only when the host is MainActivity.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity)getActivity()).showTapToTranslateSettings();
            }
        } else if (v == continueButton) {
            PromoTracker.logAnalyticsEvent(getActivity(), "TTT_Help_Continue");
            dismiss();
            // Continuing to a lookup happens only before Q, and only when there is non-empty text
            // to look up.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String wordOrHref = null;
                if (getArguments() != null) {
                    wordOrHref = getArguments().getString(KEY_DISPLAY_TEXT);
                }
                if (TextUtils.isEmpty(wordOrHref)) {
                    return;
                }

                // Search is the default when there are no arguments; a stored mode that is neither
                // define nor search does nothing.
                String continueMode = VALUE_SEARCH;
                if (getArguments() != null) {
                    continueMode = getArguments().getString(KEY_CONTINUE);
                }

                if (VALUE_DEFINE.equals(continueMode)) {
                    ((MainActivity) getActivity()).openUrl((Fragment) null,
                            wordOrHref);
                } else if (VALUE_SEARCH.equals(continueMode)) {
                    ((MainActivity) getActivity()).openSearch(wordOrHref, true);
                }
            }
        } else if (v == disableButton) {
            PromoTracker.logAnalyticsEvent(getActivity(), "TTT_Help_Disable");

            // Turns the feature off in the stored state, notifies the receiver, and stops the
            // service before closing.
            TTTStateStore.initialize(getActivity());
            if (TTTStateStore.getInstance() != null) {
                TTTStateStore.getInstance().setTttEnabled(false, true,
                        getActivity());
                TTTReceiver.sendEnabled(getActivity(), false);
                MSDictApp.stopTtt(getActivity());
                dismiss();
            }
        } else if (v == allowButton) {
            // Dismissed right after the request; onDismiss() leaves the feature as it is while the
            // user answers in the system screen.
            NetworkUtils.requestOverlayPermission(getActivity());
            // Must be set before dismiss(), because onDismiss reads this flag to avoid turning the
            // feature off.
            permissionRequested = true;
            dismiss();
        }
    }
}
