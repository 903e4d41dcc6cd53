package com.fenlerel.monetization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.activation.OfferManager;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

/** The ad networks are not reachable here: loads end in the SDKs' own failure callbacks, or never answer (AdMob). */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Activity activity;
    private boolean noAd;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.Theme_MSDict_BlueLight);
        // Restore the defaults so remote values set by an earlier test do not leak in.
        AppSettings.applyDefaults();
        // AdMob requests are counted from the log, so the count starts from an empty log.
        ShadowLog.clear();
    }

    private static void remote(String key, String value) {
        Map<String, String> values = new HashMap<>();
        values.put(key, value);
        FirebaseRemoteConfig.getInstance().setRemoteValues(values);
        FirebaseRemoteConfig.getInstance().fetch();
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    /** AdMob logs each request it is asked for. */
    private static int admobRequests() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads"))
            if (item.msg.contains("request is sent"))
                n++;
        return n;
    }

    private SmartNativeAd nativeAd(final PremiumCardView card) {
        SmartNativeAd ad = new SmartNativeAd(activity, null);
        ad.setSmartNativeAdListener(new SmartNativeAd.SmartNativeAdListener() {
            @Override
            public void onAdLoaded(Object o, String type) {
            }

            @Override
            public void onNoAd() {
                noAd = true;
                // A null card means there is no fallback, and only the flag is set.
                if (card != null)
                    new PremiumCardManager().showCard(activity, card);
            }
        });
        return ad;
    }

    @Test
    public void failedNativeAdFallsThroughToPremiumCard() throws InterruptedException {
        remote("article_native_ad", "facebook");
        View home = LayoutInflater.from(activity).inflate(R.layout.premium_card, null);
        PremiumCardView card = new PremiumCardView(activity, home, true);
        card.hide();
        SmartNativeAd ad = nativeAd(card);
        assertEquals(View.VISIBLE, ad.getVisibility());
        // Waits up to 300 × (idle + 100 ms), about 30 s, for the network's failure callback.
        for (int i = 0; i < 300 && !noAd; i++)
            idle();
        assertTrue(noAd);
        // On failure the ad view hides and the premium card takes its place.
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.cardPremium).getVisibility());
        assertEquals(activity.getString(R.string.card_offline_dictionary_title),
                ((TextView) home.findViewById(R.id.textPremiumTitle)).getText().toString());
    }

    private static void idle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        // The sleep gives SDK threads time to answer, and the next idle runs what they posted.
        Thread.sleep(100);
    }

    @Test
    public void failedBannerShowsPremiumCard() throws InterruptedException {
        remote("banner_type_new", "facebook");
        SmartAdBanner banner = new SmartAdBanner(activity, null);
        final boolean[] goPremium = new boolean[1];
        banner.setOnGoPremiumListener(new SmartAdBanner.OnGoPremiumListener() {
            @Override
            public void onGoPremiumClicked() {
                goPremium[0] = true;
            }
        });
        banner.show(activity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // Waits until the failed banner has been replaced by the premium card layout.
        for (int i = 0; i < 300 && banner.findViewById(R.id.buttonGo) == null; i++)
            idle();
        assertEquals(activity.getString(R.string.card_offline_dictionary_title),
                ((TextView) banner.findViewById(R.id.textPremiumTitle)).getText().toString());
        banner.findViewById(R.id.buttonGo).performClick();
        assertTrue(goPremium[0]);
    }

    @Test
    public void interstitialIsAskedForAndAgainAfterShowingNone() {
        remote("interstitial_type_new", "admob");
        InterstitialAdManager manager = new InterstitialAdManager(activity);
        manager.maybeLoadAd(activity);
        assertEquals(1, admobRequests());
        // No ad had loaded, so nothing shows and a second request goes out.
        assertFalse(manager.showAd(activity));
        assertEquals(2, admobRequests());
    }

    @Test
    public void interstitialWithNoOrderAsksForNone() {
        // An empty order names no network, so nothing is requested.
        remote("interstitial_type_new", "");
        InterstitialAdManager manager = new InterstitialAdManager(activity);
        manager.maybeLoadAd(activity);
        assertFalse(manager.showAd(activity));
        assertEquals(0, admobRequests());
    }

    @Test
    public void premiumOrPartnerRewardShowsNoAdAndAsksForNone() {
        remote("interstitial_type_new", "admob");
        // A premium user sees no ads, and no ad requests go out.
        MSDictApp.setPremium(true, activity);
        assertNoAds();

        MSDictApp.setPremium(false, activity);
        // An installed partner app with its offer accepted also turns ads off.
        PackageInfo office = new PackageInfo();
        office.packageName = "com.fenlerel.office";
        shadowOf(activity.getPackageManager()).installPackage(office);
        OfferManager.init(activity);
        OfferManager.getInstance().setOfficeAccepted(true, true, activity);
        assertNoAds();
    }

    private void assertNoAds() {
        // AdMob is named for the native ad too, yet no request may go out.
        remote("article_native_ad", "admob");
        SmartNativeAd ad = nativeAd(null);
        ad.loadAds(activity);
        assertEquals(View.GONE, ad.getVisibility());
        InterstitialAdManager manager = new InterstitialAdManager(activity);
        manager.maybeLoadAd(activity);
        assertFalse(manager.showAd(activity));
        assertEquals(0, admobRequests());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void shortWindowHidesNativeAd() {
        remote("article_native_ad", "admob");
        SmartNativeAd ad = nativeAd(null);
        ad.loadAds(activity);
        // In a window only 360 dp high, onNoAd fires at once without idling the looper, and no
        // request is sent.
        assertTrue(noAd);
        assertEquals(View.GONE, ad.getVisibility());
        assertEquals(0, admobRequests());
    }
}
