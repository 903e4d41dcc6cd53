/*
 * Maps each configuration value to one Firebase Remote Config key, read as a boolean, an int
 * narrowed from a long, or a string through three private helpers that query the
 * FirebaseRemoteConfig singleton on every call; nothing is cached here. fetchConfig installs the
 * XML defaults, starts a network fetch and, if it succeeds, activates the fetched values before
 * notifying the optional listener, while applyDefaults only installs the defaults. Because reads
 * are live, the same getter can return one value before a successful fetch and another after it.
 */
package com.fenlerel.config;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.msdict.viewer.R;

/**
 * Thin typed readers of Firebase Remote Config keys; values fall back to the defaults set from
 * R.xml.default_config when not fetched.
 */
public final class RemoteConfig {

	/**
	 * A key with neither an active nor a default value reads as false, the library's static
	 * default for booleans.
	 */
	private static boolean getRemoteBoolean(String key) {
		return FirebaseRemoteConfig.getInstance().getBoolean(key);
	}

	/**
	 * getLong is narrowed with a plain cast that keeps the low 32 bits: 4294967297 (2^32 + 1)
	 * becomes 1, and 2147483648 becomes -2147483648. A key with no value reads as 0.
	 */
	private static int getRemoteInt(String key) {
		return (int) FirebaseRemoteConfig.getInstance().getLong(key);
	}

	/**
	 * Strings come back as stored, with no trimming or parsing here; callers that need lists or
	 * numbers must split or parse them.
	 */
	private static String getRemoteString(String key) {
		return FirebaseRemoteConfig.getInstance().getString(key);
	}

	/**
	 * Each of the five ad_free_days getters goes through getRemoteInt, so the 32-bit narrowing
	 * applies to all of them.
	 */
	public static int getAdFreeDaysFc() {
		return getRemoteInt("ad_free_days_fc");
	}

	public static int getAdFreeDaysMedia() {
		return getRemoteInt("ad_free_days_media");
	}

	public static int getAdFreeDaysOffice() {
		return getRemoteInt("ad_free_days_office");
	}

	public static int getAdFreeDaysQpdf() {
		return getRemoteInt("ad_free_days_qpdf");
	}

	public static int getAdFreeDaysTranslator() {
		return getRemoteInt("ad_free_days_translator");
	}

	public static int getArticleDownloadFirst() {
		return getRemoteInt("article_download_first");
	}

	public static int getArticleGoPremiumFirst() {
		return getRemoteInt("article_go_premium_first");
	}

	public static int getArticleInterstitialFirst() {
		return getRemoteInt("article_interstitial_first");
	}

	public static int getArticleLicenseFirst() {
		return getRemoteInt("article_license_first");
	}

	@NonNull
	public static String getArticleNativeAd() {
		return getRemoteString("article_native_ad");
	}

	public static int getArticleOfferAppFirst() {
		return getRemoteInt("article_offer_app_first");
	}

	public static int getArticlePopupInterval() {
		return getRemoteInt("article_popup_interval");
	}

	public static int getArticleRateFirst() {
		return getRemoteInt("article_rate_first");
	}

	public static int getArticleRemoveAdsFirst() {
		return getRemoteInt("article_remove_ads_first");
	}

	@NonNull
	public static String getArticlePopupTypes() {
		return getRemoteString("article_popup_types");
	}

	@NonNull
	public static String getBannerTypeNew() {
		return getRemoteString("banner_type_new");
	}

	@NonNull
	public static String getBulkNotificationBigPicture() {
		return getRemoteString("bulk_notification_big_picture");
	}

	@NonNull
	public static String getBulkNotificationDate() {
		return getRemoteString("bulk_notification_date");
	}

	@NonNull
	public static String getBulkNotificationDiscount() {
		return getRemoteString("bulk_notification_discount");
	}

	@NonNull
	public static String getBulkNotificationInapp() {
		return getRemoteString("bulk_notification_inapp");
	}

	@NonNull
	public static String getBulkNotificationTargetScreen() {
		return getRemoteString("bulk_notification_target_screen");
	}

	@NonNull
	public static String getBulkNotificationText() {
		return getRemoteString("bulk_notification_text");
	}

	@NonNull
	public static String getBulkNotificationTitle() {
		return getRemoteString("bulk_notification_title");
	}

	@NonNull
	public static String getBulkNotificationType() {
		return getRemoteString("bulk_notification_type");
	}

	public static boolean isCardPremiumInArticle() {
		return getRemoteBoolean("card_premium_in_article");
	}

	@NonNull
	public static String getCommercialScreenType() {
		return getRemoteString("commercial_screen_type");
	}

	@NonNull
	public static String getDictsWithRemoveAds() {
		return getRemoteString("dicts_with_remove_ads");
	}

	public static boolean isEnabledTranslatorCard() {
		return getRemoteBoolean("enabled_translator_card");
	}

	public static boolean isHomeRateEnabled() {
		return getRemoteBoolean("home_rate_enabled");
	}

	@NonNull
	public static String getInappType() {
		return getRemoteString("inapp_type");
	}

	@NonNull
	public static String getInterstitialTypeNew() {
		return getRemoteString("interstitial_type_new");
	}

	public static boolean isFixedWotdEnabled() {
		return getRemoteBoolean("fixed_wotd_enabled");
	}

	public static boolean isHindiCardEnabled() {
		return getRemoteBoolean("hindi_card_enabled");
	}

	@NonNull
	public static String getLookupHelpShowDisable() {
		return getRemoteString("lookup_help_show_disable");
	}

	@NonNull
	public static String getOfferApps() {
		return getRemoteString("offer_apps");
	}

	public static boolean isOnStartBuyScreenEnabled() {
		return getRemoteBoolean("on_start_buy_screen_enabled");
	}

	public static boolean isOnStartRemoveAdsEnabled() {
		return getRemoteBoolean("on_start_remove_ads_enabled");
	}

	public static boolean isOnStartOfferApp() {
		return getRemoteBoolean("on_start_offer_app");
	}

	@NonNull
	public static String getPaymentMethod() {
		return getRemoteString("payment_method");
	}

	@NonNull
	public static String getPersonalPromoBody() {
		return getRemoteString("personal_promo_body");
	}

	@NonNull
	public static String getPersonaNotificationDiscount() {
		return getRemoteString("persona_notification_discount");
	}

	public static int getPersonalPromoInterval() {
		return getRemoteInt("personal_promo_interval");
	}

	@NonNull
	public static String getPersonalPromoTitle() {
		return getRemoteString("personal_promo_title");
	}

	@NonNull
	public static String getPremiumCards() {
		return getRemoteString("premium_cards");
	}

	public static boolean isRateDialogEnabled() {
		return getRemoteBoolean("rate_dialog_enabled");
	}

	public static int getRateInterval() {
		return getRemoteInt("rate_interval");
	}

	public static int getRateShowFirst() {
		return getRemoteInt("rate_show_first");
	}

	/**
	 * The listener may be null; the fetch and the activation still happen without one.
	 */
	public static void fetchConfig(final FetchListener fetchListener) {
		// Get Remote Config instance.
		final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

		// Set up defaults
		firebaseRemoteConfig.setDefaults(R.xml.default_config);

		// Defaults are installed before the fetch starts, so the getters fall back to
		// default_config even if this fetch fails or never completes.
		Task<Void> fetchTask = firebaseRemoteConfig.fetch();

		// Fires for success and failure alike; the isSuccessful test confines activation to good
		// fetches.
		fetchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				if (task.isSuccessful()) {
					// After config data is successfully fetched, it must be activated before
					// newly fetched values are returned.
					firebaseRemoteConfig.activateFetched();
					// A failed fetch is told through onFetchFailed alone.
					if (fetchListener != null) {
						fetchListener.onFetchSucceeded();
					}
				}
			}
		});

		// Registered on the same task, so a failed fetch reaches this listener while the complete
		// listener above skips its branch.
		fetchTask.addOnFailureListener(new OnFailureListener() {
			@Override
			public void onFailure(@NonNull Exception e) {
				// The exception is dropped: the listener learns only that the fetch failed, not
				// why.
				if (fetchListener != null) {
					fetchListener.onFetchFailed();
				}
			}
		});
	}

	/**
	 * Sets defaults without any network request; values already activated keep precedence over
	 * them.
	 */
	public static void applyDefaults() {
		FirebaseRemoteConfig.getInstance().setDefaults(R.xml.default_config);
	}
	/**
	 * Read live like the other booleans; calling it triggers no fetch.
	 */
	public static boolean isUserNotSpend() {
		return getRemoteBoolean("user_not_spend");
	}
	/**
	 * Goes through getRemoteInt, so the same 32-bit narrowing applies.
	 */
	public static int getWebCheckoutTimeout() {
		return getRemoteInt("web_checkout_timeout");
	}
}
