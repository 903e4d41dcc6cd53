package com.fenlerel.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.VisibleForTesting;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.premium.observer.PremiumStateObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's billing, over Google Play Billing: the products the app sells (one-time and
 * subscriptions), their store prices, the purchase flow and what the store says the user owns.
 * A one-time purchase is kept by MSDictApp.setPremium, an active subscription by
 * MSDictApp.setSubscribed. Without the Play Store the client cannot connect:
 * no price is known, no flow starts and the user stays unpaid.
 */
public final class BillingFacade {

    /** Told when the store resolved the products and when a purchase completed. */
    public interface BillingListener {
        void onProductResolved(String productId);

        void onPurchaseCompleted(String sku);
    }

    /** The subscription plans the offers sell. */
    public enum PurchaseType {
        SubscriptionYearly20, SubscriptionYearly, SubscriptionQuarterly, SubscriptionMonthly
    }

    private static Context appContext;
    private static BillingClient client;
    private static Context clientContext;
    private static final List<String> inAppIds = new ArrayList<>();
    private static final List<String> subscriptionIds = new ArrayList<>();
    private static final Map<String, SkuDetails> skuDetails = new HashMap<>();
    private static String currentSku;
    private static boolean premium;
    private static BillingListener flowListener;
    private static boolean flowSubscription;

    private BillingFacade() {
    }

    /** The products this app sells, and the one a purchase buys until another is chosen. */
    public static synchronized void setProducts(Context context, List<String> inApp, List<String> subscriptions, String current) {
        // Both id lists are cleared and refilled on every call, and null or empty ids are dropped.
        // current is kept even when it is in neither list, in which case no price is ever fetched
        // for it.
        appContext = context.getApplicationContext();
        inAppIds.clear();
        subscriptionIds.clear();
        for (String id : inApp)
            if (id != null && !id.isEmpty())
                inAppIds.add(id);
        for (String id : subscriptions)
            if (id != null && !id.isEmpty())
                subscriptionIds.add(id);
        currentSku = current;
    }

    /** The product the next purchase buys (its price is getCurrentPrice, its offer getCurrentPurchase). */
    public static synchronized void setCurrentProduct(String sku) {
        currentSku = sku;
    }

    private static synchronized BillingClient getClient(Context context) {
        appContext = context.getApplicationContext();
        // A new client is built when the application context differs from the one the current
        // client was made with.
        if (client == null || clientContext != appContext) {
            clientContext = appContext;
            client = BillingClient.newBuilder(appContext).enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult result, List<com.android.billingclient.api.Purchase> purchases) {
                            // Every purchase in one update is classed by the flag of the last
                            // started flow. A failed result or a null list records nothing.
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
                                for (com.android.billingclient.api.Purchase p : purchases)
                                    onStorePurchase(p, flowSubscription, true);
                        }
                    }).build();
        }
        return client;
    }

    /** Runs the step once the client is connected, or at once when it can't connect. */
    private static void connect(Context context, final Runnable then) {
        final BillingClient c = getClient(context);
        // A ready client runs the step at once on the calling thread.
        if (c.isReady()) {
            then.run();
            return;
        }
        c.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // This runs on every setup result, failures included, so each step checks isReady
                // itself.
                then.run();
            }

            // A later disconnect does nothing here. The next connect call finds the client not
            // ready and connects again.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Asks the store for the products' prices and the user's purchases; the listener then gets the
     * current product, whose price getPrice now knows when the store answered.
     */
    public static void restorePurchases(Activity activity, final BillingListener listener) {
        final Context context = activity.getApplicationContext();
        connect(context, new Runnable() {
            @Override
            public void run() {
                // Without a connection the listener is still told, so the caller can go on.
                // getPrice then stays null for products never fetched.
                if (!client.isReady()) {
                    listener.onProductResolved(currentSku);
                    return;
                }
                // Order: one-time details, then subscription details, then purchases. The listener
                // hears only at the end of the chain.
                queryDetails(BillingClient.SkuType.INAPP, inAppIds, new Runnable() {
                    @Override
                    public void run() {
                        queryDetails(BillingClient.SkuType.SUBS, subscriptionIds, new Runnable() {
                            @Override
                            public void run() {
                                queryPurchases(context, listener);
                            }
                        });
                    }
                });
            }
        });
    }

    private static void queryDetails(String type, List<String> ids, final Runnable then) {
        // An empty list skips the store query but still continues the chain.
        if (ids.isEmpty()) {
            then.run();
            return;
        }
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(new ArrayList<>(ids)).setType(type).build(),
                (result, list) -> {
                    // A failed query leaves earlier details in place. Details are only ever added
                    // or replaced, never removed.
                    if (list != null)
                        synchronized (BillingFacade.class) {
                            for (SkuDetails d : list)
                                skuDetails.put(d.getSku(), d);
                        }
                    then.run();
                });
    }

    private static void queryPurchases(final Context context, final BillingListener listener) {
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, inApp) -> {
            // Owned one-time purchases only ever set premium; a missing one does not clear it.
            for (com.android.billingclient.api.Purchase p : inApp != null ? inApp : new ArrayList<com.android.billingclient.api.Purchase>())
                onStorePurchase(p, false, false);
            client.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subs) -> {
                // Only a store answer changes the subscription: a failed query leaves it as it was.
                if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK && subs != null) {
                    boolean active = false;
                    for (com.android.billingclient.api.Purchase p : subs)
                        active |= p.getPurchaseState() == com.android.billingclient.api.Purchase.PurchaseState.PURCHASED;
                    // The record is written and observers are notified only when the state really
                    // changes.
                    if (active != MSDictApp.isSubscribed(context)) {
                        MSDictApp.setSubscribed(active, context);
                        PremiumStateObserver.notifyChanged();
                    }
                }
                // Each PURCHASED subscription then goes through recordPurchase, which only ever
                // sets subscribed to true.
                for (com.android.billingclient.api.Purchase p : subs != null ? subs : new ArrayList<com.android.billingclient.api.Purchase>())
                    onStorePurchase(p, true, false);
                // Reached even when either purchase query failed.
                listener.onProductResolved(currentSku);
            });
        });
    }

    private static void onStorePurchase(com.android.billingclient.api.Purchase p, boolean subscription, boolean fromFlow) {
        // Pending purchases are ignored until a later update or query reports them as PURCHASED.
        if (p.getPurchaseState() != com.android.billingclient.api.Purchase.PurchaseState.PURCHASED)
            return;
        // The acknowledgement result is not checked. A purchase still unacknowledged comes back
        // from the next query and is acknowledged again.
        if (!p.isAcknowledged())
            client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(),
                    result -> { });
        // A purchase may carry several skus. Only the first can reach the flow listener, because
        // recordPurchase clears it.
        for (String sku : p.getSkus())
            recordPurchase(sku, subscription, fromFlow);
    }

    /** A purchase the store reported: kept, and the app told of the new state. */
    private static void recordPurchase(String sku, boolean subscription, boolean fromFlow) {
        // changed is computed before the state is written, so it reflects the state before this
        // purchase.
        boolean changed;
        if (subscription) {
            changed = !MSDictApp.isSubscribed(appContext);
            MSDictApp.setSubscribed(true, appContext);
        } else {
            // refreshPremium also counts an active subscription. A one-time purchase made while
            // subscribed therefore notifies no one.
            changed = !refreshPremium(appContext);
            premium = true;
            MSDictApp.setPremium(true, appContext);
        }
        BillingListener listener = flowListener;
        // The listener is cleared before it is called, so a flow completes at most once. Purchases
        // found by a query (fromFlow false) never reach it.
        if (fromFlow && listener != null) {
            flowListener = null;
            listener.onPurchaseCompleted(sku);
        }
        if (changed)
            PremiumStateObserver.notifyChanged();
    }

    /** A purchase set by a test (the store is not on these machines), as the store would report it. */
    @VisibleForTesting
    static void setPurchase(Context context, String sku, boolean subscription) {
        // fromFlow is true, so a flow listener left by purchase() hears this test purchase.
        appContext = context.getApplicationContext();
        recordPurchase(sku, subscription, true);
    }

    /** A product's store listing set by a test, as the store would report it. */
    @VisibleForTesting
    static synchronized void setSkuDetails(String json) throws org.json.JSONException {
        SkuDetails d = new SkuDetails(json);
        skuDetails.put(d.getSku(), d);
    }

    /** True when the user owns a premium purchase or an active subscription. */
    public static boolean refreshPremium(Context context) {
        // The stored record only ever latches the field to true; this method never clears it.
        if (MSDictApp.isPremium(context))
            premium = true;
        return premium || MSDictApp.isSubscribed(context);
    }

    /** The premium state restored from the app's own record of a purchase. */
    public static void setPremium(boolean value) {
        // Clearing the field has no lasting effect while MSDictApp.isPremium still reports a
        // purchase, because refreshPremium sets it again.
        premium = value;
    }

    /** Promotions go to users who have not bought premium. */
    public static boolean isPromotionAllowed(Context context) {
        return !refreshPremium(context);
    }

    /** The store's price of a product, or null while the store has not told it. */
    public static synchronized String getPrice(String sku) {
        // A null sku returns null without looking up the map.
        SkuDetails d = sku != null ? skuDetails.get(sku) : null;
        return d != null ? d.getPrice() : null;
    }

    /** The price of the product the next purchase buys, or null while unknown. */
    public static String getCurrentPrice() {
        return getPrice(currentSku);
    }

    /** The offer the next purchase buys, with the store's price, or null while unknown. */
    public static synchronized Purchase getCurrentPurchase() {
        SkuDetails d = currentSku != null ? skuDetails.get(currentSku) : null;
        // A new Purchase is built on each call from the cached listing.
        return d != null ? new Purchase(d.getSku(), d.getPriceAmountMicros(), d.getPriceCurrencyCode()) : null;
    }

    /**
     * Starts the store's purchase flow for the current product; the listener hears of the completed
     * purchase. Throws IllegalStateException, with a message for the user, when the flow can't start.
     */
    public static void purchase(Activity activity, boolean subscription, BillingListener listener) {
        SkuDetails details;
        synchronized (BillingFacade.class) {
            // Only the listing is read under the lock. The flow itself is launched outside it.
            details = currentSku != null ? skuDetails.get(currentSku) : null;
        }
        BillingClient c = getClient(activity);
        // This does not connect. restorePurchases must already have fetched the current product's
        // listing on a ready client.
        if (details == null || !c.isReady())
            throw new IllegalStateException("Google Play billing is not available");
        // The listener and flag are set before launching, so the purchase listener finds them when
        // the store answers.
        flowListener = listener;
        flowSubscription = subscription;
        BillingResult result = c.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(details).build());
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // When the flow fails to start, the listener is cleared so no later update reaches it.
            flowListener = null;
            throw new IllegalStateException(result.getDebugMessage());
        }
    }

    /**
     * An activity result that ends a purchase flow: the store's answer came through the purchase
     * listener, so the flow is closed and the purchases are asked for again.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        final BillingListener listener = flowListener;
        // Returns false when no flow is open, leaving the result to the caller.
        if (listener == null)
            return false;
        // After this, a late purchase update still records the purchase but calls no listener. The
        // listener gets onProductResolved from the new query instead.
        flowListener = null;
        restorePurchases(activity, listener);
        return true;
    }
}
