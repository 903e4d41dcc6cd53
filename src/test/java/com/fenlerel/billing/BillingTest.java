package com.fenlerel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.premium.observer.PremiumStateObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Activity activity;
    private final List<String> resolved = new ArrayList<>();
    private final List<String> completed = new ArrayList<>();
    private final BillingFacade.BillingListener listener = new BillingFacade.BillingListener() {
        public void onProductResolved(String productId) {
            resolved.add(productId);
        }

        public void onPurchaseCompleted(String sku) {
            completed.add(sku);
        }
    };

    @Before
    public void setUp() {
        // Premium state is static and outlives a test, so it is cleared before and after each one.
        BillingFacade.setPremium(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingFacade.setProducts(activity, Arrays.asList("premium"), Arrays.asList("yearly"), "premium");
    }

    @After
    public void leaveUnpaid() {
        BillingFacade.setPremium(false);
    }

    @Test
    public void buyWithoutTheStoreLeavesTheAppUnpaid() throws Exception {
        // As the offers ask: on a worker thread with a Looper prepared.
        Thread worker = new Thread(() -> {
            // restorePurchases needs a Looper on its own thread.
            Looper.prepare();
            BillingFacade.restorePurchases(activity, listener);
        });
        worker.start();
        worker.join();
        // Idle the main looper so callbacks queued there run before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        // The current product resolves even without the store.
        assertEquals(Arrays.asList("premium"), resolved);
        // With no listing, both the price and the offer are null rather than a default.
        assertNull(BillingFacade.getCurrentPrice());
        assertNull(BillingFacade.getCurrentPurchase());
        try {
            // Without the store, purchase throws instead of returning quietly.
            BillingFacade.purchase(activity, false, listener);
            fail("the purchase flow started without the store");
        } catch (IllegalStateException expected) {
        }
        // No flow was started, so this result is not handled.
        assertFalse(BillingFacade.handleActivityResult(activity, 1, Activity.RESULT_OK, null));
        assertTrue(completed.isEmpty());
        assertFalse(BillingFacade.refreshPremium(activity));
        assertFalse(MSDictApp.isPremium(activity) || MSDictApp.isSubscribed(activity));
        assertTrue(BillingFacade.isPromotionAllowed(activity));
    }

    @Test
    public void aKnownPriceIsShownButTheFlowStillNeedsTheStore() throws Exception {
        BillingFacade.setCurrentProduct("premium-promo"); // (listings stay for the run: a product of its own)
        BillingFacade.setSkuDetails("{\"productId\":\"premium-promo\",\"type\":\"inapp\",\"price\":\"$4.99\","
                + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}");
        assertEquals("$4.99", BillingFacade.getPrice("premium-promo"));
        assertEquals("$4.99", BillingFacade.getCurrentPrice());
        // yearly has no listing here, so its price is null.
        assertNull(BillingFacade.getPrice("yearly"));
        Purchase offer = BillingFacade.getCurrentPurchase();
        // 4990000 micros is $4.99, since one dollar is 1,000,000 micros.
        assertEquals(4990000L, offer.getPriceMicros());
        assertEquals("USD", offer.getCurrency());
        try {
            BillingFacade.purchase(activity, false, listener);
            fail("the purchase flow started without the store");
        } catch (IllegalStateException expected) {
        }
        assertFalse(BillingFacade.refreshPremium(activity));
    }

    @Test
    public void testSetPurchasesMakeTheAppPaidAndTellObservers() {
        // A one-element array lets the lambda count, because captured locals must be effectively
        // final.
        final int[] told = {0};
        PremiumStateObserver observer = new PremiumStateObserver(() -> told[0]++);
        BillingFacade.setPurchase(activity, "yearly", true);
        assertTrue(MSDictApp.isSubscribed(activity));
        // Only the yearly purchase is set so far, so the app is subscribed but not premium.
        assertFalse(MSDictApp.isPremium(activity));
        // refreshPremium already counts the subscription.
        assertTrue(BillingFacade.refreshPremium(activity));
        BillingFacade.setPurchase(activity, "premium", false);
        assertTrue(MSDictApp.isPremium(activity));
        // Two setPurchase calls, yet the observer ran once.
        assertEquals(1, told[0]);
        assertFalse(BillingFacade.isPromotionAllowed(activity));
        assertTrue(observer != null); // observers are held weakly: kept to the end
    }
}
