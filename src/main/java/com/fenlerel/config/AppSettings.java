/*
 * Gives the app one static entry point for configuration: every method except isSimulatedPurchase
 * and getStoreUrl forwards to a single SettingsSource held in a static field. That source is built
 * on first use and, as getInstance is written, is always a RemoteConfigSettings, so values come
 * from Firebase Remote Config reads or from constants that source hard-codes. isSimulatedPurchase
 * skips the source and queries SettingsProviderReader instead, and getStoreUrl joins two forwarded
 * values. Callers that want fetched values must run fetchConfig and wait for its listener; until a
 * fetch is activated, the getters return whatever defaults applyDefaults or fetchConfig installed.
 */
package com.fenlerel.config;

import android.content.Context;

import androidx.annotation.NonNull;

import com.fenlerel.msdict.store.StoreEdition;

public class AppSettings {

    /**
     * Shared by all the static methods; it stays null until the first getInstance call and is
     * never reassigned afterwards.
     */
    private static SettingsSource instance = null;

    private static @NonNull
    SettingsSource getInstance() {
        // The unlocked check skips locking once the source exists; the repeated check inside the
        // class lock makes a thread that waited for the lock reuse the source the first thread
        // built instead of making a second one.
        if (instance == null) {
            synchronized (AppSettings.class) {
                if (instance == null) {
                    instance = new RemoteConfigSettings();
                }
            }
        }
        return instance;
    }

    /**
     * Returns before the network request ends; the listener, which may be null, hears of success
     * or failure later.
     */
    public static void fetchConfig(FetchListener fetchListener) {
        getInstance().fetchConfig(fetchListener);
    }

    /**
     * Like every int getter here, the value is a Remote Config long narrowed to int by
     * RemoteConfig.getRemoteInt.
     */
    public static int getAdFreeDaysFc() {
        return getInstance().getAdFreeDaysFc();
    }

    public static int getAdFreeDaysMedia() {
        return getInstance().getAdFreeDaysMedia();
    }

    public static int getAdFreeDaysOffice() {
        return getInstance().getAdFreeDaysOffice();
    }

    public static int getAdFreeDaysQpdf() {
        return getInstance().getAdFreeDaysQpdf();
    }

    public static int getAdFreeDaysTranslator() {
        return getInstance().getAdFreeDaysTranslator();
    }

    public static int getArticleDownloadFirst() {
        return getInstance().getArticleDownloadFirst();
    }

    public static int getArticleGoPremiumFirst() {
        return getInstance().getArticleGoPremiumFirst();
    }

    public static int getArticleInterstitialFirst() {
        return getInstance().getArticleInterstitialFirst();
    }

    public static int getArticleLicenseFirst() {
        return getInstance().getArticleLicenseFirst();
    }

    public static String getArticleNativeAd() {
        return getInstance().getArticleNativeAd();
    }

    public static int getArticleOfferAppFirst() {
        return getInstance().getArticleOfferAppFirst();
    }

    public static int getArticlePopupInterval() {
        return getInstance().getArticlePopupInterval();
    }

    public static int getArticleRateFirst() {
        return getInstance().getArticleRateFirst();
    }

    public static int getArticleRemoveAdsFirst() {
        return getInstance().getArticleRemoveAdsFirst();
    }

    public static String getArticlePopupTypes() {
        return getInstance().getArticlePopupTypes();
    }

    public static String getBannerTypeNew() {
        return getInstance().getBannerTypeNew();
    }

    public static String getBulkNotificationBigPicture() {
        return getInstance().getBulkNotificationBigPicture();
    }

    public static String getBulkNotificationDate() {
        return getInstance().getBulkNotificationDate();
    }

    public static String getBulkNotificationDiscount() {
        return getInstance().getBulkNotificationDiscount();
    }

    /**
     * Constant true under RemoteConfigSettings, whatever any fetched value says.
     */
    public static boolean isGooglePlayBuild() {
        return getInstance().isGooglePlayBuild();
    }

    public static String getBulkNotificationInapp() {
        return getInstance().getBulkNotificationInapp();
    }

    public static String getBulkNotificationTargetScreen() {
        return getInstance().getBulkNotificationTargetScreen();
    }

    public static String getBulkNotificationText() {
        return getInstance().getBulkNotificationText();
    }

    public static String getBulkNotificationTitle() {
        return getInstance().getBulkNotificationTitle();
    }

    public static String getBulkNotificationType() {
        return getInstance().getBulkNotificationType();
    }

    public static boolean isCardPremiumInArticle() {
        return getInstance().isCardPremiumInArticle();
    }

    public static String getCommercialScreenType() {
        return getInstance().getCommercialScreenType();
    }

    public static boolean isEnabledTranslatorCard() {
        return getInstance().isEnabledTranslatorCard();
    }

    public static boolean isFixedWotdEnabled() {
        return getInstance().isFixedWotdEnabled();
    }

    public static String getDictsWithRemoveAds() {
        return getInstance().getDictsWithRemoveAds();
    }

    /**
     * Comes from the source as StoreEdition.gplay, not from a config key.
     */
    public static StoreEdition getStoreEdition() {
        return getInstance().getStoreEdition();
    }

    /**
     * Reads the application context's package name, so any Activity or Service context of this app
     * gives the same result.
     */
    public static String getPackageName(Context context) {
        return getInstance().getPackageName(context);
    }

    /**
     * Concatenates with no separator: for a package name p, the result is getStoreUrlPrefix()
     * followed directly by p, so the prefix itself must supply any separator.
     */
    public static String getStoreUrl(Context context) {
        return getStoreUrlPrefix() + getPackageName(context);
    }

    public static String getStoreUrlPrefix() {
        return getInstance().getStoreUrlPrefix();
    }

    /**
     * isAmazonStore, isLookupEnabled and isPremiumSupported are fixed in the source as false, true
     * and true rather than read from Remote Config.
     */
    public static boolean isAmazonStore() {
        return getInstance().isAmazonStore();
    }

    public static boolean isLookupEnabled() {
        return getInstance().isLookupEnabled();
    }

    public static boolean isPremiumSupported() {
        return getInstance().isPremiumSupported();
    }

    public static boolean isHindiCardEnabled() {
        return getInstance().isHindiCardEnabled();
    }

    public static boolean isHomeRateEnabled() {
        return getInstance().isHomeRateEnabled();
    }

    public static String getInappType() {
        return getInstance().getInappType();
    }

    public static String getInterstitialTypeNew() {
        return getInstance().getInterstitialTypeNew();
    }

    public static String getLookupHelpShowDisable() {
        return getInstance().getLookupHelpShowDisable();
    }

    public static String getOfferApps() {
        return getInstance().getOfferApps();
    }

    public static boolean isOnStartBuyScreenEnabled() {
        return getInstance().isOnStartBuyScreenEnabled();
    }

    public static boolean isOnStartOfferApp() {
        return getInstance().isOnStartOfferApp();
    }

    public static boolean isOnStartRemoveAdsEnabled() {
        return getInstance().isOnStartRemoveAdsEnabled();
    }

    public static String getPaymentMethod() {
        return getInstance().getPaymentMethod();
    }

    public static String getPersonaNotificationDiscount() {
        return getInstance().getPersonaNotificationDiscount();
    }

    public static String getPersonalPromoBody() {
        return getInstance().getPersonalPromoBody();
    }

    /**
     * Fixed true in the source; it does not test whether any fetch ever succeeded.
     */
    public static boolean isRemoteConfigEnabled() {
        return getInstance().isRemoteConfigEnabled();
    }

    public static int getPersonalPromoInterval() {
        return getInstance().getPersonalPromoInterval();
    }

    public static String getPersonalPromoTitle() {
        return getInstance().getPersonalPromoTitle();
    }

    public static String getPremiumCards() {
        return getInstance().getPremiumCards();
    }

    public static boolean isRateDialogEnabled() {
        return getInstance().isRateDialogEnabled();
    }

    public static int getRateShowFirst() {
        return getInstance().getRateShowFirst();
    }

    public static int getRateInterval() {
        return getInstance().getRateInterval();
    }

    /**
     * Apply default settings from R.xml.default_config
     */
    public static void applyDefaults() {
        // Installs default values only and starts no fetch, so the getters return those defaults
        // until a fetched set is activated.
        getInstance().applyDefaults();
    }

    public static boolean isSimulatedPurchase(@NonNull Context context) {
        // Bypasses the SettingsSource: each call queries the external settings provider again, and
        // a missing or unverified provider, an empty cursor or an absent column yields false.
        return SettingsProviderReader.isSimulatedPurchase(context);
    }

    public static boolean isTestBuild() {
        // Fixed false under RemoteConfigSettings.
        return getInstance().isTestBuild();
    }

    public static boolean isUserNotSpend() {
        return getInstance().isUserNotSpend();
    }

    public static int getWebCheckoutTimeout() {
        return getInstance().getWebCheckoutTimeout();
    }
}
