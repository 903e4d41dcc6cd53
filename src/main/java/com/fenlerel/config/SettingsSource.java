package com.fenlerel.config;

import android.content.Context;

import com.fenlerel.msdict.store.StoreEdition;

/**
 * Where AppSettings reads the app's settings from; RemoteConfigSettings is the remote config one.
 */
public interface SettingsSource {

    int getAdFreeDaysFc();
    int getAdFreeDaysMedia();
    int getAdFreeDaysOffice();
    int getAdFreeDaysQpdf();
    int getAdFreeDaysTranslator();
    int getArticleDownloadFirst();
    int getArticleGoPremiumFirst();
    int getArticleInterstitialFirst();
    int getArticleLicenseFirst();
    String getArticleNativeAd();
    int getArticleOfferAppFirst();
    int getArticlePopupInterval();
    int getArticleRateFirst();
    int getArticleRemoveAdsFirst();
    String getArticlePopupTypes();
    String getBannerTypeNew();
    String getBulkNotificationBigPicture();
    String getBulkNotificationDate();
    String getBulkNotificationDiscount();
    boolean isGooglePlayBuild();
    String getBulkNotificationInapp();
    String getBulkNotificationTargetScreen();
    String getBulkNotificationText();
    String getBulkNotificationTitle();
    String getBulkNotificationType();
    boolean isCardPremiumInArticle();
    String getCommercialScreenType();
    String getDictsWithRemoveAds();
    StoreEdition getStoreEdition();
    String getPackageName(Context context);
    boolean isEnabledTranslatorCard();
    boolean isHomeRateEnabled();
    String getInappType();
    String getInterstitialTypeNew();
    boolean isFixedWotdEnabled();
    boolean isHindiCardEnabled();
    String getLookupHelpShowDisable();
    String getOfferApps();
    boolean isOnStartBuyScreenEnabled();
    boolean isOnStartRemoveAdsEnabled();
    boolean isOnStartOfferApp();
    String getPaymentMethod();
    String getPersonalPromoBody();
    String getPersonaNotificationDiscount();
    int getPersonalPromoInterval();
    String getPersonalPromoTitle();
    String getPremiumCards();
    boolean isRemoteConfigEnabled();
    boolean isRateDialogEnabled();
    int getRateInterval();
    int getRateShowFirst();
    /**
     * Ends with exactly one FetchListener call, as FetchListener describes.
     */
    void fetchConfig(FetchListener fetchListener);
    void applyDefaults();
    boolean isTestBuild();
    boolean isUserNotSpend();
    int getWebCheckoutTimeout();
    String getStoreUrlPrefix();
    boolean isAmazonStore();
    boolean isLookupEnabled();
    boolean isPremiumSupported();
}
