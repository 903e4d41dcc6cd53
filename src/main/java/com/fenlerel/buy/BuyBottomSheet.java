/*
 * Offers a one-time premium purchase in a bottom sheet. onCreate reads the "comes-from" argument
 * and works out from the edition and trial state whether the user is already premium and whether a
 * trial offer applies. onCreateView binds the views and hides sections that do not apply. Each
 * onResume refreshes the trial text, dismisses the sheet if billing now reports premium, applies
 * promo or plain styling, and starts a background price lookup whose callback updates the price UI
 * on the main thread. A click starts the purchase or opens the redeem dialog and then dismisses
 * the sheet; onDestroy may finish the host activity, logs a dismissal when buy was not clicked,
 * and marks the purchase state as handled.
 */
package com.fenlerel.buy;

import android.os.Bundle;
import android.os.Looper;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.billing.BillingFacade;
import com.fenlerel.monetization.PromoTracker;
import com.fenlerel.msdict.misc.PromoText;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.BillingBaseActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dialogs.AnalyticsEvents;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.TrialManager;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;

public class BuyBottomSheet extends BaseBottomSheet implements View.OnClickListener {

    public static final String TAG = BuyBottomSheet.class.getCanonicalName();

    private Button buyButton;
    private TextView topView;
    private TextView trialDaysView;
    private TextView discountView;
    private TextView redeemCodeView;
    private ProgressBar priceProgress;
    private TextView titleView;

    // Benefits
    private ImageView noAdsIcon;
    private ImageView supportIcon;
    private TextView supportLabel;
    private ImageView audioIcon;
    private ImageView offlineIcon;

    // Sections
    private View audioSection;
    private View noAdsSection;

    /**
     * Set only in onCreate; when true, the redeem button, the no-ads hiding, the trial-days text
     * and the shouldFinish check are all skipped.
     */
    private boolean premium;
    /**
     * Becomes true only for trial editions with no active trial, and is passed to the redeem
     * dialog.
     */
    private boolean showTrialOffer;
    /**
     * Stays null when the argument is absent; it is passed to both the buy and the dismiss
     * analytics events.
     */
    private String comesFrom;
    /**
     * Reset in onCreateView and set on a buy click; onDestroy reads it to decide whether to log a
     * dismissal.
     */
    private boolean buyClicked;
    private DictionaryManager appSettings;
    private TrialManager trialManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            comesFrom = getArguments().getString("comes-from");
        }
        // Both managers are fetched only if not already held, so an existing reference is kept
        // across onCreate calls.
        if (appSettings == null) {
            appSettings = DictionaryManager.getInstance(getContext());
        }
        if (trialManager == null) {
            trialManager = TrialManager.getInstance(getContext());
        }

        // Trial editions derive premium from the legacy-cache or HMH Plus checks. Other editions
        // are premium only when one of the four edition checks passes; otherwise premium keeps its
        // default of false.
        if (appSettings.isTrialEdition()) {
            showTrialOffer = false;
            premium = DictionaryManager.getInstance(getContext()).isLegacyCache();
            // ORs the HMH Plus check onto the legacy-cache result, so either one is enough.
            premium = premium || MSDictApp.isHmhPlus(getContext());
            if (!trialManager.isTrialActive(appSettings.getTrialSku(), appSettings.getTrialDays())) {
                showTrialOffer = true;
            }
        } else if (MSDictApp.isPremiumEdition(getActivity())
                || MSDictApp.isPromoEdition(getActivity())
                || MSDictApp.isProEdition(getActivity())
                || MSDictApp.isThesaurus(getActivity())) {
            premium = true;
        }

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The superclass inflates the layout and registers the window-sizing layout listener.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        titleView = v.findViewById(R.id.title);
        discountView = v.findViewById(R.id.textDiscount);
        priceProgress = v.findViewById(R.id.progressPrice);

        topView = v.findViewById(R.id.top);
        buyButton = v.findViewById(R.id.buy_button);
        offlineIcon = v.findViewById(R.id.icon_offline);
        supportIcon = v.findViewById(R.id.icon_support);
        noAdsIcon = v.findViewById(R.id.icon_noads);
        audioIcon = v.findViewById(R.id.icon_audio);
        supportLabel = v.findViewById(R.id.label_support);
        trialDaysView = v.findViewById(R.id.trial_days);
        redeemCodeView = v.findViewById(R.id.redeem_code);

        noAdsSection = v.findViewById(R.id.section_noads);
        audioSection = v.findViewById(R.id.section_audio);

        // Cleared here so that a recreated view starts as "not bought".
        buyClicked = false;
        if (!premium) {
            setupRedeemButton();
            hideNoAdsSection();
        }

        // The audio section is hidden when the app has no audio or audio is disabled, regardless
        // of premium.
        if (!MSDictApp.hasAudio(getActivity())
                || MSDictApp.isAudioDisabled(getActivity())) {
            hideAudioSection();
        }

        if (MSDictApp.isThesaurus(getActivity()) && supportLabel != null) {
            supportLabel.setText(getString(R.string.label_thesaurus));
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume so the remaining-days count stays current while the sheet is
        // open.
        if (!premium) {
            if (trialDaysView != null) {
                trialDaysView.setText(getTrialDaysText());
            }
        }


        // When billing is supported, the app is not trial-limited and refreshPremium reports
        // premium, the sheet closes, and the return skips styling and price loading.
        if ((MSDictApp.hasInAppBilling(getActivity()) || MSDictApp.hasSubscriptionBilling(getActivity()))
                && !MSDictApp.isTrialLimited(getActivity())
                && BillingFacade.refreshPremium(getActivity())) {
            dismiss();
            return;
        }

        // Promo styling has three variants by edition; without a promo, only the thesaurus edition
        // changes its icons.
        if (Notificator.shouldShowPromoNotification(getActivity())) {
            if (MSDictApp.isThesaurus(getActivity())) {
                showSavingsIcons();
            } else if (MSDictApp.isPromoEdition(getActivity())) {
                showTodayOnlyUI();
            } else {
                showNoUpsell();
            }
        } else {
            if (MSDictApp.isThesaurus(getActivity())) {
                showPremiumIcons();
            }
        }
        // Runs on every resume, so the price is fetched again each time the sheet returns to the
        // foreground.
        loadPrice();
    }

    private String getTrialDaysText() {
        // Zero or fewer days gives the no-trial label; otherwise the count fills the format, for
        // example 5 gives the trial-period text with 5.
        int days = trialManager.getRemainingDays();
        return days <= 0 ? getString(R.string.label_about_no_trial)
                : String.format(getString(R.string.label_about_trial_period), days);
    }

    private void hideNoAdsSection() {
        // The no-ads section is hidden only while no key is selected.
        if (appSettings.getSelectedKey() == null && noAdsSection != null) {
            noAdsSection.setVisibility(View.GONE);
        }
    }

    private void hideAudioSection() {
        if (audioSection != null) {
            audioSection.setVisibility(View.GONE);
        }
    }

    /**
     * The button stays invisible and has no click listener until updatePriceUI runs, so no
     * purchase can start before a price is resolved.
     */
    private void loadPrice() {
        priceProgress.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.INVISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepares a Looper for this worker thread before the billing call.
                Looper.prepare();
                if (getActivity() != null) {
                    BillingFacade.restorePurchases(getActivity(), new BillingFacade.BillingListener() {
                        @Override
                        public void onProductResolved(final String productId) {
                            // The callback can arrive after the fragment has been detached, so it
                            // is dropped unless an activity is still attached.
                            if (getActivity() != null && isAdded()) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Checked again on the UI thread, because the fragment can
                                        // be removed between posting and running.
                                        if (isAdded()) {
                                            updatePriceUI();
                                        }
                                        // The activity is told about the resolved product even
                                        // when this sheet is no longer added.
                                        if (getActivity() instanceof BillingFacade.BillingListener) {
                                            ((BillingFacade.BillingListener) getActivity()).
                                                    onProductResolved(productId);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onPurchaseCompleted(String sku) {
                            // Purchase completion is not handled by this sheet.
                            return;
                        }
                    });
                }
            }
        }).start();
    }


    private void setupRedeemButton() {
        if (redeemCodeView != null) {
            redeemCodeView.setOnClickListener(this);
        }
    }

    @Override
    protected int getLayoutResId() {
        if (MSDictApp.isHmhPlus(getActivity())) {
            return R.layout.buy_screen_bottom_hmh_plus;
        } else {
            return R.layout.buy_screen_bottom;
        }
    }

    @Override
    public void onClick(View v) {
        // A buy click records the flag and the analytics event before starting the purchase; if
        // the host is not a BillingListener, an IllegalStateException is thrown instead.
        if (v == buyButton) {
            buyClicked = true;
            PromoTracker.logAnalyticsEvent(getActivity(), AnalyticsEvents.getBuyEvent(comesFrom));
            if (getActivity() instanceof BillingFacade.BillingListener) {
                ((BillingBaseActivity) getActivity()).startOneTimePurchase();
            } else {
                throw new IllegalStateException("BuyFragment must be called from activity that " +
                        "implements BillingUtils.BillingListener.");
            }
        } else if (v == redeemCodeView) {
            // The redeem dialog opens only when the host is MainActivity; otherwise the click just
            // dismisses the sheet.
            if (getActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) getActivity();
                activity.showRedeemDialog(showTrialOffer);
            }
        }
        // Every click dismisses the sheet, including after the purchase flow has started.
        dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // For non-premium users whose trial has ended, destroying the sheet also closes the host
        // activity.
        if (shouldFinish()) {
            getActivity().finish();
        }
        // A redeem click or a plain dismissal both leave buyClicked false, so both are logged as a
        // dismissal.
        if (!buyClicked) {
            PromoTracker.logAnalyticsEvent(getActivity(), AnalyticsEvents.getDismissEvent(comesFrom));
        }
        // The handled mark is written only once.
        if (!PurchaseStateHelper.isHandled(getActivity())) {
            PurchaseStateHelper.markHandled(getActivity());
        }
    }

    /**
     * Swaps every benefit icon for the themed tick; each view is null-checked, so a layout without
     * one of them still works.
     */
    private void showPremiumIcons() {
        if (titleView != null) {
            titleView.setText(getString(R.string.label_go_premium));
        }

        if (offlineIcon != null) {
            offlineIcon.setImageDrawable(ThemeDrawables.getBuyTick(getActivity()));
        }

        if (supportIcon != null) {
            supportIcon.setImageDrawable(ThemeDrawables.getBuyTick(getActivity()));
        }

        if (noAdsIcon != null) {
            noAdsIcon.setImageDrawable(ThemeDrawables.getBuyTick(getActivity()));
        }

        if (audioIcon != null) {
            audioIcon.setImageDrawable(ThemeDrawables.getBuyTick(getActivity()));
        }
    }

    /**
     * Reveals the button, picks promo or plain styling, then sets the button text: a
     * struck-through price during a promo, the "only" price otherwise, and the go-premium label
     * when no price is known. The click listener is attached last, after the text is set.
     */
    private void updatePriceUI() {
        priceProgress.setVisibility(View.GONE);
        buyButton.setVisibility(View.VISIBLE);

        if (Notificator.shouldShowPromoNotification(getActivity())) {

            if (discountView != null) {
                discountView.setVisibility(View.VISIBLE);
            }

            if (MSDictApp.isThesaurus(getActivity()) || MSDictApp.isHmhPlus(getActivity())) {
                buyButton.setBackground(ThemeDrawables.getPromoBuyButton(getActivity()));
            }
        } else {
            if (discountView != null) {
                discountView.setVisibility(View.GONE);
            }
            buyButton.setBackground(ThemeDrawables.getBuyButton(getActivity()));
        }

        String alternative = getString(R.string.label_go_premium);
        String price = BillingFacade.getCurrentPrice();
        if (price != null) {
            if (Notificator.shouldShowPromoNotification(getActivity())) {
                // For example, a discount percent of 50 gives "TODAY ONLY 50% OFF".
                String value = "TODAY ONLY " + PromoText.getDiscountPercent(getActivity()) + "% OFF";
                topView.setText(value);
                topView.setVisibility(View.VISIBLE);
                // In the promo case the button text changes only inside showStrikePrice, and only
                // if the regular price is known; otherwise the button keeps its previous text.
                showStrikePrice(price);
            } else {
                String value = String.format(getString(R.string.only), price);
                buyButton.setText(value, TextView.BufferType.SPANNABLE);
                topView.setVisibility(View.INVISIBLE);
            }
        } else {
            buyButton.setText(alternative);
        }

        buyButton.setOnClickListener(this);
    }

    private void showNoUpsell() {
    }

    /**
     * Shows the discount and switches all four benefit icons to the orange tick drawable.
     */
    private void showSavingsIcons() {
        if (discountView != null) {
            discountView.setText(PromoText.getDiscountPercent(getActivity()));
        }

        if (offlineIcon != null) {
            offlineIcon.setImageResource(R.drawable.orange1_buy_tick);
        }

        if (supportIcon != null) {
            supportIcon.setImageResource(R.drawable.orange1_buy_tick);
        }

        if (noAdsIcon != null) {
            noAdsIcon.setImageResource(R.drawable.orange1_buy_tick);
        }

        if (audioIcon != null) {
            audioIcon.setImageResource(R.drawable.orange1_buy_tick);
        }
    }

    private void showTodayOnlyUI() {
        if (titleView != null) {
            String discount = PromoText.formatDiscountText(getActivity(), false);
            // Removes one trailing "!", so "50% off!" becomes "50% off".
            if (discount.endsWith("!")) {
                discount = discount.substring(0, discount.length() - 1);
            }
            titleView.setText(discount);
        }
        if (discountView != null) {
            discountView.setText(getString(R.string.today_only));
            discountView.setTextColor(getResources().getColor(R.color.color_red_1));
        }
    }

    /**
     * Builds "regular price, two non-breaking spaces, then the bold colored promo price", and
     * strikes through only the first s.length() characters. For example, with s = "$10.00",
     * characters 0 to 6 are struck and the promo price is not. The cast works because the text was
     * set with BufferType.SPANNABLE.
     */
    private void showStrikePrice(String price) {
        DictionaryManager instance = DictionaryManager.getInstance(getActivity());
        String s = BillingFacade.getPrice(instance.getPrimaryLanguage());
        if (s != null) {
            Spanned htmlText = Html.fromHtml(s + "&nbsp;&nbsp;<b><font color=\"#fee92c\">" + price + "</font></b>");
            buyButton.setText(htmlText, TextView.BufferType.SPANNABLE);
            Spannable sp = (Spannable) buyButton.getText();
            sp.setSpan(new StrikethroughSpan(), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Only non-premium users with a selected key can trigger finishing; everyone else gets false.
     */
    private boolean shouldFinish() {
        if (!premium) {

            final TrialManager instance = TrialManager.getInstance(getActivity());
            DictionaryManager dManager = DictionaryManager.getInstance(getActivity());

            if (dManager.getSelectedKey() != null) {
                int days = instance.getRemainingDays();
                // No active trial and no days left, or the trial has run out.
                if (!instance.isTrialActive(dManager.getTrialSku(), dManager.getTrialDays()) && days <= 0
                        || isTrialOver(days)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires newer data, a trial-limited app and no days left, all three together.
     */
    private boolean isTrialOver(int trialDaysLeft) {
        return DictionaryManager.getInstance(getActivity()).isDataNewer()
                && MSDictApp.isTrialLimited(getActivity()) && trialDaysLeft <= 0;
    }
}
