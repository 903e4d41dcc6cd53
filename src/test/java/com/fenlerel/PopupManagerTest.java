package com.fenlerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.fenlerel.PopupManager.PopupType;

import com.fenlerel.msdict.viewer.RateTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class PopupManagerTest {

    @Test
    public void firstStartShowsTheLicenceThenArticlesFollowTheRotation() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Remote config is fetched with no values, so every count below is a default.
        RateTest.fetch(new HashMap<String, String>());

        // as MainActivity asks: once dictionaries are ready, then once billing has told its state
        String action = Intent.ACTION_MAIN;
        // Search and lookup show nothing here. Only the article check brings up the licence.
        assertEquals(PopupType.None, PopupManager.getPopupForSearch(app, action));
        assertEquals(PopupType.LicenseAgreement, PopupManager.getPopupForArticle(app, action));
        assertTrue(PopupManager.licenseText.startsWith("END USER LICENCE AGREEMENT\n"));
        // accepted; no second system popup in this run
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("show_license_agreement", false).commit();
        assertEquals(PopupType.None, PopupManager.getPopupForLookup(app, action));

        // the download prompt was answered "don't ask again", so only the rotation speaks
        PopupManager.setDownloadPromptSuppressed(app, true);
        // defaults: GoPremium first at article 5 (skipped once after the licence), then each
        // type its own first count after the last, then GoPremium again an interval later
        StringBuilder shown = new StringBuilder();
        // Each step opens one article, 0 to 25. GoPremium falls due at 5 but is skipped. The other
        // types follow 3 articles apart: 8, 11, 14, 17, 20. GoPremium comes back at 20 + 5 = 25.
        for (int article = 0; article < 26; article++) {
            PopupType popup = PopupManager.getNextPopup(app);
            if (popup != PopupType.None)
                shown.append(article).append(':').append(popup).append(' ');
        }
        assertEquals("8:Interstitial 11:RemoveAds 14:OfferApp 17:Rate 20:Download 25:GoPremium ",
                shown.toString());
    }

    @Test
    public void aShorterOrderGoesOnFromTheLastRunsRotation() {
        Application app = RuntimeEnvironment.getApplication();
        // This two-type order replaces the default six for this run.
        RateTest.fetch(Collections.singletonMap("article_popup_types", "GoPremium-Interstitial"));
        // Suppressed so only the rotation can show a popup.
        PopupManager.setDownloadPromptSuppressed(app, true);
        // the last run's six types had reached the sixth (Download), the last one shown at article 20
        app.getSharedPreferences("popup_on_article", 0).edit().putInt("index-commercial-type", 5)
                .putInt("index-last-commercial", 20).putInt("index-popup", 21).commit();
        StringBuilder shown = new StringBuilder();
        for (int article = 21; article < 32; article++) {
            PopupType popup = PopupManager.getNextPopup(app);
            if (popup != PopupType.None)
                shown.append(article).append(':').append(popup).append(' ');
        }
        // The stored index 5 is past the end of a two-type order, yet the rotation goes on:
        // Interstitial at 20 + 3 = 23, GoPremium at 23 + 5 = 28, Interstitial at 28 + 3 = 31.
        assertEquals("23:Interstitial 28:GoPremium 31:Interstitial ", shown.toString());
    }
}
