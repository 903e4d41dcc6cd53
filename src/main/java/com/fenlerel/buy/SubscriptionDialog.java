/*
 * Offers a yearly subscription in a dialog built on BaseDialog. onCreate reads the "comes-from"
 * argument and the settings manager, and onCreateView binds the views and wires the close and buy
 * clicks. Each onResume hides the price views and starts a worker thread that restores purchases
 * with this dialog as the billing listener. onProductResolved then runs on the UI thread, reads
 * the promo or regular yearly price and reveals the price views. A buy click starts the
 * subscription purchase through the host activity; any click dismisses the dialog, and onDismiss
 * logs a dismissal unless buy was clicked, then marks the purchase state as handled.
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

public class SubscriptionDialog extends BaseDialog implements View.OnClickListener,
        BillingFacade.BillingListener {

    public static final String TAG = SubscriptionDialog.class.getCanonicalName();

    private ImageView closeButton;
    private ImageView offBadge;
    private TextView discountView;

    private Button buyButton;
    private TextView buttonDiscountView;
    private ProgressBar progressBar;
    private DictionaryManager appSettings;

    /**
     * Set only by a buy click and read in onDismiss; the close button leaves it false.
     */
    private boolean buyClicked;
    private String comesFrom;

    public SubscriptionDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("comes-from")) {
            this.comesFrom = getArguments().getString("comes-from");
        }
        // Needed by getPriceText to look up the yearly product ids.
        appSettings = DictionaryManager.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        closeButton = view.findViewById(R.id.imageClose);
        offBadge = view.findViewById(R.id.off_50);
        discountView = view.findViewById(R.id.textDiscount);

        buyButton = view.findViewById(R.id.buy_button);
        buttonDiscountView = view.findViewById(R.id.textButtonDiscount);
        progressBar = view.findViewById(R.id.progressPrice);

        closeButton.setOnClickListener(this);
        // The listener is set now, but the button stays hidden by showLoading until a price is
        // shown.
        buyButton.setOnClickListener(this);
        buyClicked = false;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadPrice();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Any dismissal without a buy click, including the close button or a back press, is logged
        // as a dismissal.
        if (!buyClicked) {
            PromoTracker.logAnalyticsEvent(getActivity(), AnalyticsEvents.getDismissEvent(comesFrom));
        }
        if (!PurchaseStateHelper.isHandled(getActivity())) {
            PurchaseStateHelper.markHandled(getActivity());
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.subscription_single;
    }

    private String getPriceText() {
        String price;
        // The promo state decides which yearly product's price is read; the result can be null
        // when that product has no price.
        if (Notificator.shouldShowPromoNotification(getActivity())) {
            price = BillingFacade.getPrice(appSettings.getInAppIdYearly20Promo());
        } else {
            price = BillingFacade.getPrice(appSettings.getInAppIdYearly20());
        }
        return price;
    }

    /**
     * Hides every price view; the off badge comes back only during a promo.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        discountView.setVisibility(View.GONE);
        buttonDiscountView.setVisibility(View.GONE);
        buyButton.setVisibility(View.GONE);
        offBadge.setVisibility(View.GONE);
    }



    private void logBuyEvent() {
        PromoTracker.logAnalyticsEvent(getActivity(), AnalyticsEvents.getBuyEvent(comesFrom));
    }

    private void onBuyClicked(View v) {
        buyClicked = true;
        logBuyEvent();

        // Always starts the yearly subscription type.
        startPurchase(BillingFacade.PurchaseType.SubscriptionYearly20);
    }

    private void loadPrice() {
        showLoading();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Prepares a Looper for this worker thread before the billing call, which reports
                // back through onProductResolved.
                Looper.prepare();
                if (getActivity() != null) {
                    BillingFacade.restorePurchases(getActivity(), SubscriptionDialog.this);
                }
            }
        }).start();
    }

    private void startPurchase(BillingFacade.PurchaseType type) {
        // Throws IllegalStateException when the host activity is not a BillingListener.
        if (getActivity() instanceof BillingFacade.BillingListener) {
            ((BillingBaseActivity) getActivity()).startPurchaseFlow(type);
        } else {
            throw new IllegalStateException("BuyFragment must be called from activity that " +
                    "implements BillingUtils.BillingListener.");
        }
    }



    /**
     * Puts the same formatted text into both discount views; for example, a price of "$9.99" fills
     * the single placeholder of the per-year string.
     */
    private void showPrice(String price) {
        String value = String.format(getString(R.string.price_then_per_year), price);
        showPriceViews();
        discountView.setText(value, TextView.BufferType.SPANNABLE);
        buttonDiscountView.setText(value, TextView.BufferType.SPANNABLE);
        buyButton.setOnClickListener(this);

    }

    private void showPriceViews() {
        if (Notificator.shouldShowPromoNotification(getActivity())) {
            offBadge.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
        discountView.setVisibility(View.VISIBLE);
        buttonDiscountView.setVisibility(View.VISIBLE);
        buyButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v == closeButton) {
            dismiss();
        } else if (v == buyButton) {
            onBuyClicked(buyButton);
        }
        // Every click ends in dismiss(), so the dialog closes right after the purchase flow
        // starts.
        dismiss();
    }

    @Override
    public void onProductResolved(String productId) {
        // The callback may come after detachment; it is dropped unless an activity is attached.
        if (getActivity() != null && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        String price = getPriceText();
                        // With a null price, the loading state stays on screen.
                        if (price != null) {
                            showPrice(price);
                        }
                    }

                    // The activity is told about the resolved product even if this dialog is no
                    // longer added.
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
        // Purchase completion is not handled by this dialog.
        return;
    }
}
