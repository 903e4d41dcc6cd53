package com.fenlerel.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.fenlerel.monetization.DefaultTracker;
import com.fenlerel.msdict.viewer.PayWithCardWebActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.stubs.CardCheckoutServer;
import com.fenlerel.stubs.RedirectServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class CardCheckoutTest {
    @Test
    public void theCardPagesErrorResultIsReportedAndLeavesTheAppUnpaid() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The stub serves the card payment URL from the app's resources, so it takes that URL's
        // fixed port.
        CardCheckoutServer page = new CardCheckoutServer(app.getString(R.string.payment_url_card));
        try {
            BillingFacade.setCurrentProduct("premium-card");
            BillingFacade.setSkuDetails("{\"productId\":\"premium-card\",\"type\":\"inapp\",\"price\":\"$4.99\","
                    + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}");
            PayWithCardWebActivity activity = Robolectric.buildActivity(PayWithCardWebActivity.class,
                    new Intent(app, PayWithCardWebActivity.class).putExtra("show_progress_bar", true)).setup().get();
            WebView webView = activity.findViewById(R.id.webView);
            awaitLoad(webView);
            // The page receives the amount without the currency sign: 4.99 for the listing's
            // $4.99.
            assertEquals("4.99", page.requests.get(0).get("amount"));
            assertEquals("premium-card", page.requests.get(0).get("inapp"));
            // The WebView reaches the page's result (a payment error) and ends its progress, as a device's would.
            shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
            // The card error shows up as a tracker log line under the tracker's tag.
            assertTrue(ShadowLog.getLogsForTag(DefaultTracker.TAG).stream().anyMatch(l -> l.msg.endsWith("Payment_Card_Error")));
            // The error does not close the page; the user leaves with Back.
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
            // Back still sets a result with RESPONSE_CODE 1. A -1 here would mean the extra was
            // missing.
            assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("RESPONSE_CODE", -1));
            assertFalse(BillingFacade.refreshPremium(activity));
        } finally {
            // Stop the server even when an assert fails, because the next test binds the same
            // port.
            page.stop();
        }
    }

    @Test
    public void aCheckoutPageRedirectingInACircleIsStillLoaded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Card paths redirect to /checkout/moved, and every other path redirects back to the card
        // path, making a loop.
        RedirectServer page = new RedirectServer(URI.create(app.getString(R.string.payment_url_card)).getPort(),
                uri -> uri.startsWith("/checkout/card") ? "/checkout/moved" : "/checkout/card");
        try {
            PayWithCardWebActivity activity = Robolectric.buildActivity(PayWithCardWebActivity.class,
                    new Intent(app, PayWithCardWebActivity.class)).setup().get();
            WebView webView = activity.findViewById(R.id.webView);
            awaitLoad(webView);
            // Despite the loop, the WebView's last loaded URL is still the payment URL it started
            // with.
            assertEquals(app.getString(R.string.payment_url_card), shadowOf(webView).getLastLoadedUrl());
        } finally {
            page.stop();
        }
    }

    private static void awaitLoad(WebView webView) throws InterruptedException {
        // Waits up to 200 × 25 ms = 5 s and stops as soon as a URL has loaded.
        for (int i = 0; i < 200 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(25);
            // Idle after each sleep so work posted to the main thread runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
