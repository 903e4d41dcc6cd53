package com.fenlerel.msdict.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenlerel.billing.BillingFacade;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodDialog;
import com.fenlerel.msdict.viewer.download.DictionaryManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's activity base for setup and billing: it starts the setup, asks the billing layer for
 * the user's purchases, starts the purchase flows the offers ask for, and hands billing's first answer
 * and each changed purchase state on to the screen (onPurchaseStateChanged).
 */
public abstract class BillingBaseActivity extends ThemeActivity implements BillingFacade.BillingListener {

    /**
     * Makes onInitialized run once, whichever comes first: the restore answer or a purchase.
     */
    private boolean billingInitialized;
    private boolean paid;
    /**
     * Forces the first check to report even when the paid state matches the one seeded in
     * finishSetup.
     */
    private boolean stateReported;
    private boolean subscribed;

    private final BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For a "package:com.example.app" data URI the scheme-specific part is
            // "com.example.app".
            if (intent.getData() != null)
                onPackageInstalled(intent.getData().getSchemeSpecificPart());
        }
    };

    protected abstract void checkStoragePermission();

    protected abstract void setupDictionaries();

    protected abstract boolean needsBillingCheck();

    /** The subscription that gave access has ended. */
    protected abstract void onLicenseRevoked();

    protected abstract void refreshDrawer();

    protected abstract void refreshPremiumState();

    protected abstract void hidePurchaseDialog();

    protected abstract void hideRemoveAdsDialog();

    /** Opens the card checkout page (PayWithCardWebActivity). */
    public abstract void payWithCard();

    /** A fresh start: the storage permission is asked for and the dictionaries are set up. */
    protected void initialize() {
        checkStoragePermission();
        setupDictionaries();
    }

    /** Every start: the known purchase state, and the store check a subscriber needs. */
    protected void finishSetup() {
        // Seeded from the stored state, so checkPurchaseState reacts only to what the store
        // changes afterwards.
        paid = BillingFacade.refreshPremium(this);
        subscribed = MSDictApp.isSubscribed(this);
        registerProducts();
        if (needsBillingCheck())
            initBilling();
    }

    /** Billing is set up: the screen takes in the purchase state. */
    public void onInitialized() {
        refreshPremiumState();
    }

    private void registerProducts() {
        DictionaryManager dm = DictionaryManager.getInstance(this);
        BillingFacade.setProducts(this, Arrays.asList(dm.getPrimaryLanguage()),
                Arrays.asList(dm.getInAppIdYearly20(), dm.getInAppIdYearly20Promo(),
                        dm.getInAppIdYearly(), dm.getInAppIdYearlyPromo(),
                        dm.getInAppIdQuarterly(), dm.getInAppIdQuarterlyPromo(),
                        dm.getInAppIdMonthly(), dm.getInAppIdMonthlyPromo()),
                dm.getPrimaryLanguage());
    }

    /**
     * Connects billing and asks the store for the purchases; onInitialized follows once, posted so that it comes
     * after the screen is built even when the store answers at once.
     */
    protected void initBilling() {
        // Registered again so the product list is in place even when this is called apart from
        // finishSetup.
        registerProducts();
        BillingFacade.restorePurchases(this, new BillingFacade.BillingListener() {
            @Override
            public void onProductResolved(String productId) {
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked before onInitialized so the screen's first refresh already sees
                        // the store's answer.
                        checkPurchaseState();
                        if (!billingInitialized) {
                            billingInitialized = true;
                            onInitialized();
                        }
                    }
                });
            }

            @Override
            public void onPurchaseCompleted(String sku) {
                BillingBaseActivity.this.onPurchaseCompleted(sku);
            }
        });
    }

    /** Asks the store again for the user's purchases. */
    protected void refreshPurchases() {
        BillingFacade.restorePurchases(this, this);
    }

    private void checkPurchaseState() {
        boolean nowSubscribed = MSDictApp.isSubscribed(this);
        // Revoked only on a change from subscribed to not subscribed; a user who never subscribed
        // gets no call.
        if (subscribed && !nowSubscribed)
            onLicenseRevoked();
        subscribed = nowSubscribed;
        boolean nowPaid = BillingFacade.refreshPremium(this);
        // Reported when the value changes or on the first check; repeated equal answers stay
        // silent.
        if (nowPaid != paid || !stateReported) {
            stateReported = true;
            paid = nowPaid;
            onPurchaseStateChanged(nowPaid);
        }
    }

    @Override
    public void onProductResolved(String productId) {
        // Moved to the UI thread because the refresh that follows touches views.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkPurchaseState();
            }
        });
    }

    @Override
    public void onPurchaseCompleted(final String sku) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onPurchased(sku);
            }
        });
    }

    /** A purchase is owned: the offers close and the screen takes in the paid state. */
    protected void onPurchased(String sku) {
        hidePurchaseDialog();
        hideRemoveAdsDialog();
        // Set before reporting, so a later store check reports again only if it disagrees.
        paid = true;
        onPurchaseStateChanged(true);
        if (!billingInitialized) {
            billingInitialized = true;
            onInitialized();
        }
    }

    protected void onPurchaseStateChanged(boolean paid) {
        refreshPremiumState();
    }

    /** The one-time purchase: by the payment method chooser when there are several methods. */
    public void startOneTimePurchase() {
        BillingFacade.setCurrentProduct(DictionaryManager.getInstance(this).getPrimaryLanguage());
        ArrayList<String> methods = PaymentMethodDialog.getAvailablePaymentMethods();
        // The chooser appears only for two or more methods; a lone "card" goes straight to the
        // card page; otherwise the store flow runs, also when the list is empty.
        if (methods.size() > 1)
            PaymentMethodDialog.newInstance(methods).show(getSupportFragmentManager(), PaymentMethodDialog.TAG);
        else if (methods.contains("card"))
            payWithCard();
        else
            purchase(false);
    }

    /** A subscription plan, at its promo product while the promotion runs. */
    public void startPurchaseFlow(BillingFacade.PurchaseType type) {
        DictionaryManager dm = DictionaryManager.getInstance(this);
        // The promotion is checked at the moment of purchase, not when the offer was shown.
        boolean promo = Notificator.shouldShowPromoNotification(this);
        String sku;
        switch (type) {
            case SubscriptionYearly20:
                sku = promo ? dm.getInAppIdYearly20Promo() : dm.getInAppIdYearly20();
                break;
            case SubscriptionQuarterly:
                sku = promo ? dm.getInAppIdQuarterlyPromo() : dm.getInAppIdQuarterly();
                break;
            case SubscriptionMonthly:
                sku = promo ? dm.getInAppIdMonthlyPromo() : dm.getInAppIdMonthly();
                break;
            // Covers the plain yearly plan and any other type.
            default:
                sku = promo ? dm.getInAppIdYearlyPromo() : dm.getInAppIdYearly();
        }
        BillingFacade.setCurrentProduct(sku);
        purchase(true);
    }

    private void purchase(boolean subscription) {
        try {
            BillingFacade.purchase(this, subscription, this);
        } catch (IllegalStateException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The card checkout's answer (RESPONSE_CODE 0 paid, 1 cancelled, else an error). A payment the
     * page reports is taken only as the billing layer confirms it, so purchases are asked for again.
     */
    protected void onCardPaymentResult(int resultCode, Intent data) {
        // No data counts as a cancel and shows nothing; data without the extra reads as 6 and
        // shows the error.
        int code = data != null ? data.getIntExtra("RESPONSE_CODE", 6) : 1;
        if (code == 0)
            refreshPurchases();
        else if (code != 1)
            Toast.makeText(this, R.string.card_payment_error, Toast.LENGTH_LONG).show();
    }

    /** The dictionary chosen becomes the one opened next time. */
    public void onDictionarySelected(String dictionaryId) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("LastOpenDict", dictionaryId).apply();
    }

    /** Shares the words through the apps that take text. */
    public void onWordsShared(ArrayList<String> sharedWords) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", sharedWords));
        startActivity(Intent.createChooser(send, null));
    }

    /** A package was installed (a partner app may change the ad state). */
    public void onPackageInstalled(String packageName) {
        refreshPremiumState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // PACKAGE_ADDED carries a "package:" data URI; a filter without that scheme would match
        // none of these broadcasts.
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        // The export flag exists only from API 33; a receiver that is not exported still gets
        // system broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(packageReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(packageReceiver, filter);
    }

    @Override
    protected void onPause() {
        // Paired with onResume, so installs that happen while the screen is paused are not seen.
        unregisterReceiver(packageReceiver);
        super.onPause();
    }
}
