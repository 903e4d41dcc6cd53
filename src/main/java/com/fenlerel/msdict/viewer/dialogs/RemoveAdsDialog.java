/*
 * Asks whether to remove ads or keep them, and logs which way the user went. Both buttons dismiss
 * the dialog. onDismiss then stores the "choice" flag in the default shared preferences if it is
 * missing, so hasSavedChoice becomes true after any dismissal while attached. onDismiss also logs
 * the continue-with-ads event unless remove ads was tapped.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;

import com.fenlerel.monetization.PromoTracker;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class RemoveAdsDialog extends BaseDialog
{
    public static final String TAG = RemoveAdsDialog.class.getCanonicalName();

    private Button removeAdsButton, continueButton;
    /**
     * Set only by the remove-ads button; it decides which analytics event onDismiss sends.
     */
    private boolean choiceMade;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
            choiceMade = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        removeAdsButton = v.findViewById(R.id.buttonRemoveAds);
        removeAdsButton.setBackground(ThemeDrawables.getBuyButton(getActivity()));
        continueButton = v.findViewById(R.id.buttonContinueWithAds);

        removeAdsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Logs the remove event at most once per instance, even if the button is tapped
                // again before the dialog closes.
                if (!choiceMade)
                {
                    PromoTracker.logAnalyticsEvent(getActivity(), "RemoveAds_Remove_Ads");
                    choiceMade = true;
                }

                // Other hosts get no premium screen, but the dialog still closes.
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).showGoPremium("Remove_Ads");

                dismiss();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveChoice();
                dismiss();
            }
        });

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        if (isAdded() && !hasSavedChoice(getActivity()))
            saveChoice();

        // Back presses, outside taps and the continue button all count here as continuing with
        // ads.
        if (!choiceMade)
            PromoTracker.logAnalyticsEvent(getActivity(), "RemoveAds_Continue_With_Ads");
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.remove_ads;
    }

    private void saveChoice()
    {
        // Skipped when detached, since there is no activity to get preferences from. apply writes
        // asynchronously.
        if (isAdded())
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();

            editor.putBoolean("choice", true);
            editor.apply();
        }
    }

    public static boolean hasSavedChoice(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // False until some dialog has saved the flag.
        return prefs.getBoolean("choice", false);
    }
}
