package com.fenlerel.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final StringBuilder told = new StringBuilder();

    private void fetch() {
        AppSettings.fetchConfig(new FetchListener() {
            @Override
            public void onFetchSucceeded() {
                told.append("succeeded;");
            }

            @Override
            public void onFetchFailed() {
                told.append("failed;");
            }
        });
        // Idle the main looper so the fetch callback is delivered before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchedValuesOverrideTheDefaults() {
        Map<String, String> remote = new HashMap<>();
        remote.put("commercial_screen_type", "removeAds");
        remote.put("article_popup_interval", "9");
        remote.put("rate_dialog_enabled", "false");
        remote.put("rate_show_first", "2");
        remote.put("rate_interval", "11");
        FirebaseRemoteConfig.getInstance().setRemoteValues(remote);
        fetch();
        // Exactly one callback fired, and it was the success one.
        assertEquals("succeeded;", told.toString());
        assertEquals("removeAds", AppSettings.getCommercialScreenType());
        assertEquals(9, AppSettings.getArticlePopupInterval());
        assertFalse(AppSettings.isRateDialogEnabled());
        assertEquals(2, AppSettings.getRateShowFirst());
        assertEquals(11, AppSettings.getRateInterval());
        // payment_method was not among the fetched values, so its default "google" stands.
        assertEquals("google", AppSettings.getPaymentMethod());
    }

    @Test
    public void defaultsStandWhenTheFetchFails() {
        // With no remote values, the fetch fails and only the failure callback runs.
        FirebaseRemoteConfig.getInstance().setRemoteValues(null);
        fetch();
        assertEquals("failed;", told.toString());
        assertEquals("buy", AppSettings.getCommercialScreenType());
        // The defaults are an article popup interval of 5, a first rate prompt at 3, and rate and
        // promo intervals of 7.
        assertEquals(5, AppSettings.getArticlePopupInterval());
        assertEquals(3, AppSettings.getRateShowFirst());
        assertEquals(7, AppSettings.getRateInterval());
        assertEquals(7, AppSettings.getPersonalPromoInterval());
    }
}
