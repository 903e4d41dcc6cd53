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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CardCheckoutTest {
    @Test
    public void theCardPagesErrorResultIsReportedAndLeavesTheAppUnpaid() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        CardCheckoutServer page = new CardCheckoutServer(app.getString(R.string.payment_url_card));
        try {
            BillingFacade.setCurrentProduct("premium-card");
            BillingFacade.setSkuDetails("{\"productId\":\"premium-card\",\"type\":\"inapp\",\"price\":\"$4.99\","
                    + "\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}");
            PayWithCardWebActivity activity = Robolectric.buildActivity(PayWithCardWebActivity.class,
                    new Intent(app, PayWithCardWebActivity.class).putExtra("show_progress_bar", true)).setup().get();
            WebView webView = activity.findViewById(R.id.webView);
            for (int i = 0; i < 200 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("4.99", page.requests.get(0).get("amount"));
            assertEquals("premium-card", page.requests.get(0).get("inapp"));
            // The WebView reaches the page's result (a payment error) and ends its progress, as a device's would.
            shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
            assertTrue(ShadowLog.getLogsForTag(DefaultTracker.TAG).stream().anyMatch(l -> l.msg.endsWith("Payment_Card_Error")));
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
            assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("RESPONSE_CODE", -1));
            assertFalse(BillingFacade.refreshPremium(activity));
        } finally {
            page.stop();
        }
    }
}
