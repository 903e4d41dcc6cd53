/*
 * Supplies AppSettings with values for a Google Play build: most SettingsSource methods forward
 * straight to the matching RemoteConfig static, while store and build answers are fixed here. The
 * fixed answers are true for isGooglePlayBuild, isRemoteConfigEnabled, isLookupEnabled and
 * isPremiumSupported, false for isTestBuild and isAmazonStore, gplay for getStoreEdition, plus the
 * Play Store URL prefix. The class keeps no fields, so any number of instances behave alike, and
 * all state lives in the FirebaseRemoteConfig singleton behind RemoteConfig. getPackageName is the
 * only method that needs a Context.
 */
package com.fenlerel.config;

import android.content.Context;

import com.fenlerel.msdict.store.StoreEdition;

public final class RemoteConfigSettings implements SettingsSource {

    /**
     * Forwarding getters like this one add nothing of their own; RemoteConfig.getRemoteInt has
     * already narrowed the long value to int.
     */
    @Override
    public int getAdFreeDaysFc() {
        return RemoteConfig.getAdFreeDaysFc();
    }

    @Override
    public int getAdFreeDaysMedia() {
        return RemoteConfig.getAdFreeDaysMedia();
    }

    @Override
    public int getAdFreeDaysOffice() {
        return RemoteConfig.getAdFreeDaysOffice();
    }

    @Override
    public int getAdFreeDaysQpdf() {
        return RemoteConfig.getAdFreeDaysQpdf();
    }

    @Override
    public int getAdFreeDaysTranslator() {
        return RemoteConfig.getAdFreeDaysTranslator();
    }

    @Override
    public int getArticleDownloadFirst() {
        return RemoteConfig.getArticleDownloadFirst();
    }

    @Override
    public int getArticleGoPremiumFirst() {
        return RemoteConfig.getArticleGoPremiumFirst();
    }

    @Override
    public int getArticleInterstitialFirst() {
        return RemoteConfig.getArticleInterstitialFirst();
    }

    @Override
    public int getArticleLicenseFirst() {
        return RemoteConfig.getArticleLicenseFirst();
    }

    @Override
    public String getArticleNativeAd() {
        return RemoteConfig.getArticleNativeAd();
    }

    @Override
    public int getArticleOfferAppFirst() {
        return RemoteConfig.getArticleOfferAppFirst();
    }

    @Override
    public int getArticlePopupInterval() {
        return RemoteConfig.getArticlePopupInterval();
    }

    @Override
    public int getArticleRateFirst() {
        return RemoteConfig.getArticleRateFirst();
    }

    @Override
    public int getArticleRemoveAdsFirst() {
        return RemoteConfig.getArticleRemoveAdsFirst();
    }

    @Override
    public String getArticlePopupTypes() {
        return RemoteConfig.getArticlePopupTypes();
    }

    @Override
    public String getBannerTypeNew() {
        return RemoteConfig.getBannerTypeNew();
    }

    @Override
    public String getBulkNotificationBigPicture() {
        return RemoteConfig.getBulkNotificationBigPicture();
    }

    @Override
    public String getBulkNotificationDate() {
        return RemoteConfig.getBulkNotificationDate();
    }

    @Override
    public String getBulkNotificationDiscount() {
        return RemoteConfig.getBulkNotificationDiscount();
    }

    /**
     * Hard-coded, so no Remote Config key can turn it off.
     */
    @Override
    public boolean isGooglePlayBuild() {
        return true;
    }

    @Override
    public String getBulkNotificationInapp() {
        return RemoteConfig.getBulkNotificationInapp();
    }

    @Override
    public String getBulkNotificationTargetScreen() {
        return RemoteConfig.getBulkNotificationTargetScreen();
    }

    @Override
    public String getBulkNotificationText() {
        return RemoteConfig.getBulkNotificationText();
    }

    @Override
    public String getBulkNotificationTitle() {
        return RemoteConfig.getBulkNotificationTitle();
    }

    @Override
    public String getBulkNotificationType() {
        return RemoteConfig.getBulkNotificationType();
    }

    /**
     * Boolean flags forward to RemoteConfig booleans, so a key with neither a fetched nor a
     * default value reads as false.
     */
    @Override
    public boolean isCardPremiumInArticle() {
        return RemoteConfig.isCardPremiumInArticle();
    }

    @Override
    public String getCommercialScreenType() {
        return RemoteConfig.getCommercialScreenType();
    }

    @Override
    public String getDictsWithRemoveAds() {
        return RemoteConfig.getDictsWithRemoveAds();
    }

    @Override
    public StoreEdition getStoreEdition() {
        // A fixed edition, independent of where the app was actually installed from.
        return StoreEdition.gplay;
    }

    @Override
    public String getPackageName(Context context) {
        // Uses the application context, so any Context from this app yields the same name; a null
        // context throws NullPointerException.
        return context.getApplicationContext().getPackageName();
    }

    @Override
    public boolean isEnabledTranslatorCard() {
        return RemoteConfig.isEnabledTranslatorCard();
    }

    @Override
    public boolean isHomeRateEnabled() {
        return RemoteConfig.isHomeRateEnabled();
    }

    @Override
    public String getInappType() {
        return RemoteConfig.getInappType();
    }

    @Override
    public String getInterstitialTypeNew() {
        return RemoteConfig.getInterstitialTypeNew();
    }

    @Override
    public boolean isFixedWotdEnabled() {
        return RemoteConfig.isFixedWotdEnabled();
    }

    @Override
    public boolean isHindiCardEnabled() {
        return RemoteConfig.isHindiCardEnabled();
    }

    @Override
    public String getLookupHelpShowDisable() {
        return RemoteConfig.getLookupHelpShowDisable();
    }

    @Override
    public String getOfferApps() {
        return RemoteConfig.getOfferApps();
    }

    @Override
    public boolean isOnStartBuyScreenEnabled() {
        return RemoteConfig.isOnStartBuyScreenEnabled();
    }

    @Override
    public boolean isOnStartRemoveAdsEnabled() {
        return RemoteConfig.isOnStartRemoveAdsEnabled();
    }

    @Override
    public boolean isOnStartOfferApp() {
        return RemoteConfig.isOnStartOfferApp();
    }

    @Override
    public String getPaymentMethod() {
        return RemoteConfig.getPaymentMethod();
    }

    @Override
    public String getPersonalPromoBody() {
        return RemoteConfig.getPersonalPromoBody();
    }

    @Override
    public String getPersonaNotificationDiscount() {
        return RemoteConfig.getPersonaNotificationDiscount();
    }

    @Override
    public int getPersonalPromoInterval() {
        return RemoteConfig.getPersonalPromoInterval();
    }

    @Override
    public String getPersonalPromoTitle() {
        return RemoteConfig.getPersonalPromoTitle();
    }

    @Override
    public String getPremiumCards() {
        return RemoteConfig.getPremiumCards();
    }

    /**
     * Constant true; it does not reflect whether any fetch has succeeded or been activated.
     */
    @Override
    public boolean isRemoteConfigEnabled() {
        return true;
    }

    @Override
    public boolean isRateDialogEnabled() {
        return RemoteConfig.isRateDialogEnabled();
    }

    @Override
    public int getRateInterval() {
        return RemoteConfig.getRateInterval();
    }

    @Override
    public int getRateShowFirst() {
        return RemoteConfig.getRateShowFirst();
    }

    /**
     * Delegates the asynchronous fetch; listener handling, including a null listener, belongs to
     * RemoteConfig.fetchConfig.
     */
    @Override
    public void fetchConfig(FetchListener fetchListener) {
        RemoteConfig.fetchConfig(fetchListener);
    }

    /**
     * Installs default_config values with no network request.
     */
    @Override
    public void applyDefaults() {
        RemoteConfig.applyDefaults();
    }

    @Override
    public boolean isTestBuild() {
        // Constant false, so AppSettings.isTestBuild is false whenever this source is in use.
        return false;
    }

    /**
     * Read live on each call, so its answer can change once a fetch is activated.
     */
    @Override
    public boolean isUserNotSpend() {
        return RemoteConfig.isUserNotSpend();
    }

    @Override
    public int getWebCheckoutTimeout() {
        // An int read live from Remote Config, with the same narrowing from long.
        return RemoteConfig.getWebCheckoutTimeout();
    }

    @Override
    public String getStoreUrlPrefix() {
        // AppSettings.getStoreUrl appends the package name directly after this string, so the
        // trailing "id=" must stay.
        return "https://play.google.com/store/apps/details?id=";
    }

    @Override
    public boolean isAmazonStore() {
        // Fixed false, in line with getStoreEdition and isGooglePlayBuild describing a Play build.
        return false;
    }

    @Override
    public boolean isLookupEnabled() {
        // Fixed true; this source offers no remote switch for lookup.
        return true;
    }

    @Override
    public boolean isPremiumSupported() {
        // Fixed true, like lookup, with no remote switch.
        return true;
    }

}
