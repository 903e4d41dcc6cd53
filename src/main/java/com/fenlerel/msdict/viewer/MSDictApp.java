package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.config.RemoteConfig;
import com.fenlerel.msdict.activation.BillingManager;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.download.TrialManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTStateStore;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateManager;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateScheduler;

import java.util.Arrays;

/**
 * The application: installs the crash filter and the licence state at start, and answers the
 * questions the screens ask about this build's edition and the user's licence.
 */
public class MSDictApp extends Application {

    /** A screen that hands an address (a dictionary url) back to its activity. */
    public interface FragmentCallback {
        void openUrl(Fragment fragment, String url);
    }

    /** A screen told when the app's dictionaries are ready. */
    public interface InitListener {
        void onInitialized();
    }

    /** A deferred step the app runs once it can. */
    public interface Action {
        void perform();
    }

    public static boolean strictModeEnabled = false;

    /** Debug switch: print the errors that the share texts fall back from. */
    public static boolean printShareErrors = false;

    private static final String PREF_PREMIUM = "premium";
    private static final String PREF_SUBSCRIBED = "subscribed";

    /**
     * The number of activities between resume and pause; above zero means the app is on screen.
     */
    private static int resumedActivities;
    private static Typeface symbolTypeface;

    @Override
    public void onCreate() {
        super.onCreate();
        // The crash filter is set first, so failures in the start steps below also pass through
        // it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashExceptionFilter());
        RemoteConfig.applyDefaults();
        BillingManager.init(this);
        // A new install or an update starts from an emptied cache, which the bundled dictionary then fills.
        if (!DictionaryManager.isCacheMarkedClean(this)) {
            DictionaryManager.clearCache(this);
            DictionaryManager.markCacheClean(this);
        }
    }

    /** Makes sure the state the app sets up at start is there, for code run before any activity. */
    public static void ensureInitialized(Context context) {
        BillingManager.init(context);
    }

    public static void onActivityResumed() {
        resumedActivities++;
    }

    public static void onActivityPaused() {
        // The count never goes below zero, so an unmatched pause cannot hide a later resume.
        if (resumedActivities > 0)
            resumedActivities--;
    }

    public static boolean isAppInForeground() {
        return resumedActivities > 0;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The id of the dictionary opened last, or "" before the first one. */
    public static String getLastOpenDictionary(Context context) {
        return prefs(context).getString("LastOpenDict", "");
    }

    public static SharedPreferences getHistoryPrefs(Context context) {
        return context.getSharedPreferences("history", Context.MODE_PRIVATE);
    }

    public static String getExternalMediaPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public static String getAppTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    public static String getDictionaryBrand(Context context) {
        return context.getString(R.string.dictionary_brand);
    }

    /** The font that holds the dictionaries' phonetic and special symbols. */
    public static synchronized Typeface getSymbolTypeface(Context context) {
        // The font is loaded from the assets once and kept. The method is synchronized so two
        // threads do not both load it.
        if (symbolTypeface == null)
            symbolTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/MSANDRSYM.ttf");
        return symbolTypeface;
    }

    // The edition: tags of this build, listed in the string resource "edition".

    private static boolean isEdition(Context context, String tag) {
        // The tags are split on single spaces and must match whole. With edition "plus audio
        // trial", isPlusEdition is true and isPremiumEdition false. "blue-light-variant" does not
        // make isBlueLightEdition true, and "hindi-promo" does not make isHindiApp true.
        return Arrays.asList(context.getString(R.string.edition).split(" ")).contains(tag);
    }

    public static boolean isWordNet(Context context) {
        return isEdition(context, "wordnet");
    }

    public static boolean isAmericanHeritagePlus(Context context) {
        return isEdition(context, "ahd-plus");
    }

    public static boolean isMcGrawHill(Context context) {
        return isEdition(context, "mcgraw-hill");
    }

    public static boolean isOxford(Context context) {
        return isEdition(context, "oxford");
    }

    public static boolean isHmhPlus(Context context) {
        return isEdition(context, "hmh-plus");
    }

    public static boolean isThesaurus(Context context) {
        return isEdition(context, "thesaurus");
    }

    public static boolean isPlusEdition(Context context) {
        return isEdition(context, "plus");
    }

    public static boolean isTrialLimited(Context context) {
        return isEdition(context, "trial");
    }

    public static boolean isBlueLightEdition(Context context) {
        return isEdition(context, "blue-light");
    }

    public static boolean isBlueDarkEdition(Context context) {
        return isEdition(context, "blue-dark");
    }

    public static boolean isOrangeEdition(Context context) {
        return isEdition(context, "orange");
    }

    public static boolean isRedEdition(Context context) {
        return isEdition(context, "red");
    }

    public static boolean isBlueLightVariant(Context context) {
        return isEdition(context, "blue-light-variant");
    }

    public static boolean isOrangeVariant(Context context) {
        return isEdition(context, "orange-variant");
    }

    public static boolean isRedVariant(Context context) {
        return isEdition(context, "red-variant");
    }

    public static boolean isThesaurusCardOnly(Context context) {
        return isEdition(context, "thesaurus-card");
    }

    public static boolean isPromoEdition(Context context) {
        return isEdition(context, "promo");
    }

    public static boolean isProEdition(Context context) {
        return isEdition(context, "pro");
    }

    public static boolean isPremiumEdition(Context context) {
        return isEdition(context, "premium");
    }

    public static boolean isHindiApp(Context context) {
        return isEdition(context, "hindi");
    }

    public static boolean isHindiPromoEligible(Context context) {
        return isEdition(context, "hindi-promo");
    }

    public static boolean supportsTranslatorCard(Context context) {
        return isEdition(context, "translator-card");
    }

    public static boolean isTranslatorPartner(Context context) {
        return isEdition(context, "translator-partner");
    }

    public static boolean hasInAppBilling(Context context) {
        return isEdition(context, "in-app-billing");
    }

    public static boolean hasSubscriptionBilling(Context context) {
        return isEdition(context, "subscription-billing");
    }

    public static boolean isAudioDisabled(Context context) {
        return isEdition(context, "no-audio");
    }

    public static boolean isClearDataEnabled(Context context) {
        return isEdition(context, "clear-data");
    }

    public static boolean isBillingEnabled(Context context) {
        // Either kind of store billing counts.
        return hasInAppBilling(context) || hasSubscriptionBilling(context);
    }

    /** The edition's dictionary has sound. */
    public static boolean hasAudio(Context context) {
        return isEdition(context, "audio");
    }

    public static boolean isAudioAvailable(Context context) {
        // "audio" without "no-audio" gives true; both tags give false.
        return hasAudio(context) && !isAudioDisabled(context);
    }

    /** The upgrade is a premium purchase through the store rather than the full version. */
    public static boolean usesPremiumBilling(Context context) {
        return isEdition(context, "premium-billing");
    }

    public static boolean offersPremiumUpgrade(Context context) {
        return isEdition(context, "premium-upgrade");
    }

    public static boolean offersThesaurus(Context context) {
        return isEdition(context, "thesaurus-offer");
    }

    // The licence: a premium purchase or key, a subscription, an activated licence code.

    public static boolean isPremium(Context context) {
        // False until setPremium stores a value.
        return prefs(context).getBoolean(PREF_PREMIUM, false);
    }

    public static void setPremium(boolean premium, Context context) {
        prefs(context).edit().putBoolean(PREF_PREMIUM, premium).apply();
    }

    /** Written by the billing layer when the store reports an active subscription. */
    public static boolean isSubscribed(Context context) {
        return prefs(context).getBoolean(PREF_SUBSCRIBED, false);
    }

    /** The billing layer keeps what the store reports of the subscription. */
    public static void setSubscribed(boolean subscribed, Context context) {
        prefs(context).edit().putBoolean(PREF_SUBSCRIBED, subscribed).apply();
    }

    /** A licence code was activated on this device. */
    public static boolean isRegistered(Context context) {
        // BillingManager is set up before it is read, so this works before any activity has
        // started.
        ensureInitialized(context);
        return BillingManager.getInstance().isActivated();
    }

    public static boolean isFullVersion(Context context) {
        // An activated licence code or a premium purchase; a subscription alone does not count
        // here.
        return isRegistered(context) || isPremium(context);
    }

    public static boolean isAdFree(Context context) {
        // Follows isLicensed, so an activated licence code alone does not remove the ads.
        return isLicensed(context);
    }

    /** The dictionary's sound is a premium feature. */
    public static boolean isAudioPurchased(Context context) {
        return isLicensed(context);
    }

    /** Dialogs are built with the activity's own theme. */
    public static Context getDialogContext(Activity activity) {
        return activity;
    }

    public static boolean hasFullAccess(Context context) {
        // Any of the three: an activated code, a premium purchase or a subscription.
        return isFullVersion(context) || isSubscribed(context);
    }

    /** A bought licence: a premium purchase or an active subscription. */
    public static boolean isLicensed(Context context) {
        // Only bought licences count; an activated licence code does not.
        return isPremium(context) || isSubscribed(context);
    }

    /** The store once reported a subscription and no longer does. */
    public static boolean isSubscriptionExpired(Context context) {
        // A key never written means the user never subscribed, and a stored false means the
        // subscription lapsed. Only the second counts as expired.
        return prefs(context).contains(PREF_SUBSCRIBED) && !isSubscribed(context);
    }

    /** Days of the trial are left. */
    public static boolean isTrialActive(Context context) {
        // Zero or fewer days left means the trial is over.
        return TrialManager.getInstance(context).getRemainingDays() > 0;
    }

    /** A promotion (discount) is running for this user. */
    public static boolean isPromoActive(Context context) {
        return Notificator.shouldShowPromoNotification(context);
    }

    /** The whole-dictionary download prompt was shown (and is not to be shown again). */
    public static boolean isDownloadPromptShown(Context context) {
        return prefs(context).getBoolean("suppres-download-prompt", false);
    }

    // Tap to translate

    /** Watches the clipboard now if tap-to-translate is on, owned by this app and (Android 10+) may draw overlays. */
    public static void startTapToTranslate(Context context) {
        TapToTranslateManager.getInstance().watch(context);
    }

    /** The app leaves the screen: watching starts shortly after, unless an interstitial holds it. */
    public static void startTttIfAllowed(Context context) {
        TapToTranslateScheduler.schedule(context);
    }

    /** The app is in front: no bubble for text copied inside it. */
    public static void startTttHideService(Context context) {
        TapToTranslateScheduler.cancel(context);
        TapToTranslateManager.getInstance().setHidden(true, context);
    }

    /** Re-reads the shared tap-to-translate state and watches or stops accordingly. */
    public static void refreshTapToTranslate(Context context) {
        TapToTranslateManager.getInstance().refresh(context);
    }

    /** Takes the owner, switch and prompt type just written to the preferences into the shared state, then refreshes. */
    public static void updateTttState(Context context) {
        // The store is initialized before getInstance is asked for it.
        TTTStateStore.initialize(context);
        TTTStateStore store = TTTStateStore.getInstance();
        // The switch defaults to on and the prompt type to the icon. The owner package is null
        // when none was written.
        store.setTttEnabled(prefs(context).getBoolean("ttt_translate_switch", true), false, context);
        store.setPromptMode(prefs(context).getString("ttt_prompt_type", context.getString(R.string.settings_ttt_prompt_icon)), false, context);
        store.setPackageName(prefs(context).getString("ttt_dict_package", null), true, context);
        refreshTapToTranslate(context);
    }

    public static void stopTtt(Context context) {
        TapToTranslateManager.getInstance().stop(context);
    }

    public static boolean isTttActive() {
        return TapToTranslateManager.getInstance().isActive();
    }
}
