/*
 * Shows a dialog offering yearly, quarterly and monthly subscriptions and keeps the purchase
 * buttons hidden until all three prices are known. Each time the dialog resumes, it shows a
 * progress bar and asks BillingFacade to restore purchases on a worker thread, with this dialog as
 * the listener. When onProductResolved arrives, it switches to the UI thread, fills in the prices
 * and passes the callback on to the host activity. A plan click logs a buy event tagged with the
 * "comes-from" argument, asks the host BillingBaseActivity to start that purchase flow and closes
 * the dialog. Closing without a plan click logs a dismiss event instead.
 */
package com.fenlerel.buy;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.fenlerel.billing.BillingFacade;
import com.fenlerel.monetization.PromoTracker;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.BillingBaseActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.dialogs.AnalyticsEvents;
import com.fenlerel.msdict.viewer.download.DictionaryManager;

public class TripleSubscriptionDialog extends BaseDialog implements
        View.OnClickListener, BillingFacade.BillingListener {
    public static final String TAG = TripleSubscriptionDialog.class
            .getCanonicalName();

    private ImageView closeButton;
    private ImageView discountBadge;
    private TextView titleView;
    private TextView discountText;
    private Button yearlyButton;
    private TextView discountButtonText;
    private Button quarterlyButton;
    private Button monthlyButton;
    private ProgressBar progressBar;
    /**
     * Origin tag read from the "comes-from" argument and passed into both the buy and the dismiss
     * analytics events; it stays null when the argument is absent.
     */
    private String comesFrom;
    /**
     * Set by every plan click before the dialog closes, so onDismiss skips the dismiss event; it
     * is reset each time the view is built.
     */
    private boolean purchased;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be missing entirely, so both null and the absent key are checked before
        // reading.
        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            comesFrom = getArguments().getString("comes-from");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        closeButton = view.findViewById(R.id.imageClose);
        discountBadge = view.findViewById(R.id.off_50);
        titleView = view.findViewById(R.id.title);
        discountText = view.findViewById(R.id.textDiscount);
        yearlyButton = view.findViewById(R.id.buy_button);
        discountButtonText = view.findViewById(R.id.textButtonDiscount);
        quarterlyButton = view.findViewById(R.id.buy_button_three_months);
        monthlyButton = view.findViewById(R.id.buy_button_month);
        progressBar = view.findViewById(R.id.progressPrice);

        closeButton.setOnClickListener(this);
        yearlyButton.setOnClickListener(this);
        quarterlyButton.setOnClickListener(this);
        monthlyButton.setOnClickListener(this);

        purchased = false;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Prices are reloaded on every resume, for example after returning from the purchase
        // screen, so the buttons stay hidden until fresh prices arrive.
        loadPrices();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!purchased) {
            PromoTracker.logAnalyticsEvent(getActivity(), AnalyticsEvents.getDismissEvent(comesFrom));
        }

        // The handled flag is written only once; later dismissals find it already set.
        if (!PurchaseStateHelper.isHandled(getActivity())) {
            PurchaseStateHelper.markHandled(getActivity());
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.subscription_triple;
    }

    private String getYearlyText() {
        final String productId;
        // The promo flag picks between promo and regular product ids; showPriceViews uses the same
        // flag for the badge, so both must agree.
        if (Notificator.shouldShowPromoNotification(getActivity())) {
            productId = DictionaryManager
                    .getInstance(getActivity())
                    .getInAppIdYearlyPromo();
        } else {
            productId = DictionaryManager
                    .getInstance(getActivity())
                    .getInAppIdYearly();
        }

        String price = BillingFacade.getPrice(productId);
        // A null price means billing has not resolved this product yet; showPrices then keeps the
        // loading state.
        if (price == null) {
            return null;
        }
        // For example, a price of "$9.99" gives "then $9.99 per year".
        return String.format("then %s per year", price);
    }


    private String getQuarterlyText() {
        final String productId;
        if (Notificator.shouldShowPromoNotification(getActivity())) {
            productId = DictionaryManager
                    .getInstance(getActivity())
                    .getInAppIdQuarterlyPromo();
        } else {
            productId = DictionaryManager
                    .getInstance(getActivity())
                    .getInAppIdQuarterly();
        }

        String price = BillingFacade.getPrice(productId);
        if (price == null) {
            return null;
        }
        // For example, "$4.99" gives "3 months $4.99".
        return String.format("3 months %s", price);
    }

    private String getMonthlyText() {
        final String productId;
        if (Notificator.shouldShowPromoNotification(getActivity())) {
            productId = DictionaryManager
                    .getInstance(getActivity())
                    .getInAppIdMonthlyPromo();
        } else {
            productId = DictionaryManager
                    .getInstance(getActivity())
                    .getInAppIdMonthly();
        }

        String price = BillingFacade.getPrice(productId);
        if (price == null) {
            return null;
        }
        return String.format("1 month %s", price);
    }

    /**
     * Hides every purchase button and the badge so that no plan can be clicked until showPrices
     * has all three prices.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        discountText.setVisibility(View.GONE);
        discountButtonText.setVisibility(View.GONE);
        yearlyButton.setVisibility(View.GONE);
        quarterlyButton.setVisibility(View.GONE);
        monthlyButton.setVisibility(View.GONE);
        discountBadge.setVisibility(View.GONE);

    }

    private void logEvent() {
        PromoTracker.logAnalyticsEvent(getActivity(), AnalyticsEvents.getBuyEvent(comesFrom));
    }

    private void onYearlyClick(View v) {
        // The flag is set before logging and starting the purchase so that the dismiss which
        // follows in onClick does not log a dismiss event.
        purchased = true;
        logEvent();
        startPurchase(BillingFacade.PurchaseType.SubscriptionYearly);
    }

    private void onQuarterlyClick(View v) {
        purchased = true;
        logEvent();
        startPurchase(BillingFacade.PurchaseType.SubscriptionQuarterly);

    }

    private void onMonthlyClick(View v) {
        purchased = true;
        logEvent();
        startPurchase(BillingFacade.PurchaseType.SubscriptionMonthly);
    }

    private void loadPrices() {
        showLoading();

        // queries the billing service on a background thread with its own Looper
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker thread a Looper before it calls into billing; loop() is not
                // called here.
                Looper.prepare();
                // The fragment may have detached before this thread runs, so a null activity skips
                // the billing call.
                if (getActivity() != null) {
                    BillingFacade.restorePurchases(getActivity(), TripleSubscriptionDialog.this);
                }
            }
        }).start();
    }

    private void startPurchase(BillingFacade.PurchaseType purchaseType) {
        // The activity must implement BillingListener before it is cast to BillingBaseActivity to
        // start the flow.
        if (!(getActivity() instanceof BillingFacade.BillingListener)) {
            throw new IllegalStateException("BuyFragment must be called from " +
                    "activity that implements BillingUtils.BillingListener.");
        }
        ((BillingBaseActivity) getActivity()).startPurchaseFlow(purchaseType);
    }

    private void showPrices() {
        String yearlyText = getYearlyText();
        String quarterlyText = getQuarterlyText();
        String monthlyText = getMonthlyText();
        // This is all or nothing: if any of the three prices is still null, the progress bar stays
        // visible until a later onProductResolved succeeds.
        if (yearlyText == null || quarterlyText == null || monthlyText == null) {
            return;
        }

        showPriceViews();

        // The yearly text appears twice, once above the buttons and once inside the yearly button
        // area.
        discountText.setText(yearlyText, TextView.BufferType.SPANNABLE);
        discountButtonText.setText(yearlyText, TextView.BufferType.SPANNABLE);
        quarterlyButton.setText(quarterlyText, TextView.BufferType.SPANNABLE);
        monthlyButton.setText(monthlyText, TextView.BufferType.SPANNABLE);

        yearlyButton.setOnClickListener(this);
        quarterlyButton.setOnClickListener(this);
        monthlyButton.setOnClickListener(this);
    }

    private void showPriceViews() {
        // The badge is shown only in promo mode, using the same flag that chose the promo product
        // ids; otherwise it stays hidden from showLoading.
        if (Notificator.shouldShowPromoNotification(getActivity())) {
            discountBadge.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
        discountText.setVisibility(View.VISIBLE);
        discountButtonText.setVisibility(View.VISIBLE);
        yearlyButton.setVisibility(View.VISIBLE);
        quarterlyButton.setVisibility(View.VISIBLE);
        monthlyButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view == closeButton) {
            dismiss();
        } else if (view == yearlyButton) {
            onYearlyClick(yearlyButton);
        } else if (view == quarterlyButton) {
            onQuarterlyClick(quarterlyButton);
        } else if (view == monthlyButton) {
            onMonthlyClick(monthlyButton);
        }
        // Runs after every click, so a plan click closes the dialog as soon as its purchase flow
        // has been requested.
        dismiss();
    }

    @Override
    public void onPurchaseCompleted(String sku) {

    }

    @Override
    public void onProductResolved(final String productId) {
        // Callbacks can arrive from the billing thread after the dialog has been detached, so they
        // are dropped in that case.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The dialog is checked again on the UI thread because it may have been removed
                // between posting this runnable and running it.
                if (TripleSubscriptionDialog.this.isAdded()) {
                    showPrices();
                }

                // The host activity still receives the product callback even when the dialog is no
                // longer added.
                if (getActivity() instanceof BillingFacade.BillingListener) {
                    ((BillingFacade.BillingListener) getActivity()).onProductResolved(productId);
                }
            }
        });

    }
}
