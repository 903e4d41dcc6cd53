/*
 * Decides which popup, if any, the app shows after an article or on a search, query, article link
 * or lookup event, and keeps its rotation state in static fields and in the "popup_on_article"
 * preferences. getNextPopup is the article path: it syncs the ad state, restarts the counters when
 * the days-since-install count changes, rebuilds the rotation list when needed, and then gives
 * precedence to GoPremium, then Download, then the next due item in the rotation. The event paths
 * go through getPopup, which offers the license agreement first and then a promotion, but only
 * after both a search and an article link have been seen and no system popup has yet been
 * returned. PopupItem carries a type and its article index from AppSettings, and getPopupOrder
 * supplies the ordering string that both the list filter and the due checks read.
 */
package com.fenlerel;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.fenlerel.billing.BillingFacade;
import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.activation.BillingManager;
import com.fenlerel.msdict.activation.DeviceIdentity;
import com.fenlerel.msdict.activation.OfferManager;
import com.fenlerel.msdict.misc.AdHelper;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.misc.RateConditions;
import com.fenlerel.msdict.viewer.DownloadService;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.RateManager;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsDialog;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.TrialManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class PopupManager {

    /**
     * Filled by readLicenseAgreement with the asset text, with CRLF line ends turned into LF; it
     * keeps its last value if a later read fails.
     */
    public static String licenseText;
    /**
     * Ordered rotation list built by rebuildPopupItems; loadCurrentPopup and advanceCommercialType
     * index into it, so it must be built before either runs.
     */
    private static ArrayList<PopupItem> popupItems;
    /**
     * Set by getPopupForSearch; together with articleLinkClicked it is required by
     * canRequestStorage, so no system popup is offered until both events have happened in this
     * process.
     */
    private static boolean searchStarted = false;
    private static boolean articleLinkClicked = false;
    /**
     * Set once getPopup returns a popup; it blocks further system popups and makes pickPopup skip
     * one due article popup.
     */
    private static boolean popupShown = false;
    /**
     * Cached rotation entry that matches index-commercial-type; it is reloaded after each advance
     * and cleared when the day counters are reset.
     */
    private static PopupItem currentPopup = null;
    /**
     * Ensures that only one due article popup is swallowed after a system popup in this process.
     */
    private static boolean popupSkipped = false;
    /**
     * Set when getNextPopup returns Download, which makes shouldShowDownload return false for the
     * rest of the process.
     */
    public static boolean downloadPending = false;
    public static boolean ratePending = false;
    public static boolean purchasePending = false;
    public static boolean licenseDialogShown = false;
    // false turns the popups after articles and the system popups off
    public static boolean enabled = true;
    // false has the next getNextPopup rebuild the rotation list
    public static boolean initialized = false;

    public enum PopupType {
        Download,
        GoPremium,
        Interstitial,
        LicenseAgreement,
        NoInternetConnection,
        None,
        OfferApp,
        Rate,
        RemoveAds
    }

    /**
     * Pairs a popup type with its configured article index: for the type first in the order
     * string, this is the article index at which the type is first shown; for the other types, it
     * is the offset after the last commercial.
     */
    private static class PopupItem {
        public PopupType type;
        public int index;

        public PopupItem(PopupType type, int index) {
            this.type = type;
            this.index = index;
        }

        /**
         * Returns null for None and NoInternetConnection, because those types have no article
         * index setting.
         */
        public static PopupItem forType(PopupType type) {
            PopupItem result = null;

            switch (type) {
                case Download:
                    result = createDownload();
                    break;
                case GoPremium:
                    result = createGoPremium();
                    break;
                case Interstitial:
                    result = createInterstitial();
                    break;
                case LicenseAgreement:
                    result = createLicenseAgreement();
                    break;
                case OfferApp:
                    result = createOfferApp();
                    break;
                case RemoveAds:
                    result = createRemoveAds();
                    break;
                case Rate:
                    result = createRate();
                    break;
                default:
                    break;
            }

            return result;
        }

        private static PopupItem createDownload() {
            return new PopupItem(PopupType.Download,
                    AppSettings.getArticleDownloadFirst());
        }

        private static PopupItem createGoPremium() {
            return new PopupItem(PopupType.GoPremium,
                    AppSettings.getArticleGoPremiumFirst());
        }

        private static PopupItem createInterstitial() {
            return new PopupItem(PopupType.Interstitial,
                    AppSettings.getArticleInterstitialFirst());
        }

        private static PopupItem createLicenseAgreement() {
            return new PopupItem(PopupType.LicenseAgreement,
                    AppSettings.getArticleLicenseFirst());
        }

        private static PopupItem createOfferApp() {
            return new PopupItem(PopupType.OfferApp,
                    AppSettings.getArticleOfferAppFirst());
        }

        private static PopupItem createRate() {
            return new PopupItem(PopupType.Rate,
                    AppSettings.getArticleRateFirst());
        }

        private static PopupItem createRemoveAds() {
            return new PopupItem(PopupType.RemoveAds,
                    AppSettings.getArticleRemoveAdsFirst());
        }
    }

    /**
     * An item qualifies if it is first in the order string, or if its configured index is
     * non-zero; for example, Rate with index 0 that is not first is left out.
     */
    private static boolean isEligible(PopupItem item) {
        boolean checkInterval = (item != null && item.index != 0 &&
                !isFirstInOrder(item));
        boolean checkFirst = item != null && isFirstInOrder(item);
        return checkInterval || checkFirst;
    }

    /**
     * All four conditions must hold: the rate dialog is enabled in settings, RateManager reports
     * it due for this device key, isTttActive is true, and RateConditions are met.
     */
    private static boolean isRateEligible(Context context) {
        boolean result = false;
        if (AppSettings.isRateDialogEnabled()) {
            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(context);
            result = RateManager
                    .isRateDue(prefs, DeviceIdentity.getDeviceKey(context));
            result = result && MSDictApp.isTttActive();
            result = result && RateConditions.areMet(context);
        }

        return result;
    }

    private static boolean isFreeBuild(Context context) {
        return isFreeVersion(context);
    }

    private static boolean isNotPremium(Context context) {
        return !BillingFacade.refreshPremium(context);
    }

    private static boolean isBillingFree(Context context) {
        return !BillingFacade.refreshPremium(context);
    }

    /**
     * Free only when the app reports neither full access nor premium and a billing refresh also
     * finds no premium.
     */
    private static boolean isFreeVersion(Context context) {
        return !MSDictApp.hasFullAccess(context)
                && !MSDictApp.isPremium(context)
                && !BillingFacade.refreshPremium(context);
    }

    /**
     * Reads the asset in 1000-byte chunks until read returns a negative count; a failure to open
     * or read the asset yields null, which shouldShowLicense treats as having no license to show.
     */
    private static String readLicenseAgreement(Context context) {
        try {
            InputStream in =
                    context.getAssets().open("LicenseAgreement.txt");
            if (in == null) {
                return null;
            }

            StringBuffer buffer = new StringBuffer();
            byte[] tempBuffer = new byte[1000];
            try {
                while (true) {
                    int n = in.read(tempBuffer);
                    if (n < 0) {
                        break;
                    }
                    buffer.append(new String(tempBuffer, 0, n));
                }
            } catch (IOException e) {
                return null;
            } finally {
                in.close();
            }

            licenseText = buffer.toString().replace("\r\n", "\n");
        } catch (IOException e) {
            return null;
        }

        return licenseText;
    }

    /**
     * Picks the free check by dictionary product: American Heritage Plus and WordNet look only at
     * billing premium, McGraw-Hill and all other products use the full isFreeVersion check.
     */
    private static boolean shouldShowPopup(Context context) {
        return MSDictApp.isAmericanHeritagePlus(context)
                ? isBillingFree(context)
                : (MSDictApp.isMcGrawHill(context)
                        ? isFreeBuild(context)
                        : (MSDictApp.isWordNet(context)
                                ? isNotPremium(context)
                                : isFreeVersion(context)));
    }

    /**
     * Collects candidate items in any order, since filterPopups reorders them; GoPremium is the
     * only type kept for McGraw-Hill and American Heritage Plus products.
     */
    public static ArrayList<PopupItem> getPopupItems(Context context) {
        ArrayList<PopupItem> items = new ArrayList<PopupItem>();

        PopupItem download = PopupItem.forType(PopupType.Download);
        if (isEligible(download) && !MSDictApp.isMcGrawHill(context)
                && !MSDictApp.isAmericanHeritagePlus(context))
            items.add(download);

        PopupItem goPremium = PopupItem.forType(PopupType.GoPremium);
        if (isEligible(goPremium))
            items.add(goPremium);

        PopupItem interstitial = PopupItem.forType(PopupType.Interstitial);
        if (isEligible(interstitial) && !MSDictApp.isMcGrawHill(context)
                && !MSDictApp.isAmericanHeritagePlus(context))
            items.add(interstitial);

        PopupItem licenseAgreement =
                PopupItem.forType(PopupType.LicenseAgreement);
        if (isEligible(licenseAgreement) && !MSDictApp.isMcGrawHill(context)
                && !MSDictApp.isAmericanHeritagePlus(context))
            items.add(licenseAgreement);

        PopupItem offerApp = PopupItem.forType(PopupType.OfferApp);
        if (isEligible(offerApp) && !MSDictApp.isMcGrawHill(context)
                && !MSDictApp.isAmericanHeritagePlus(context))
            items.add(offerApp);

        PopupItem rate = PopupItem.forType(PopupType.Rate);
        if (isEligible(rate) && !MSDictApp.isMcGrawHill(context)
                && !MSDictApp.isAmericanHeritagePlus(context))
            items.add(rate);

        PopupItem removeAds = PopupItem.forType(PopupType.RemoveAds);
        if (isEligible(removeAds) && !MSDictApp.isMcGrawHill(context)
                && !MSDictApp.isAmericanHeritagePlus(context))
            items.add(removeAds);

        return items;
    }

    /**
     * Maps the commercial screen setting "buy", "offerApp" or "removeAds" to a popup type, but
     * only for users who pass shouldShowPopup; any other value, or a premium user, gives None.
     */
    public static PopupType getScreenType(Context context) {
        PopupType result = PopupType.None;

        if (shouldShowPopup(context)) {
            switch (AppSettings.getCommercialScreenType()) {
                case "buy":
                    result = PopupType.GoPremium;
                    break;
                case "offerApp":
                    result = PopupType.OfferApp;
                    break;
                case "removeAds":
                    result = PopupType.RemoveAds;
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Returns the current rotation type when it is due for this article index. When a popup is
     * returned or skipped, it records this index as the last commercial and moves the rotation on;
     * when nothing is due, it writes nothing.
     */
    private static PopupType pickPopup(Context context, int index) {
        PopupType result = PopupType.None;
        boolean increment = true;

        if (currentPopup == null) {
            currentPopup = loadCurrentPopup(context);
        }

        boolean due = isPopupDue(context, index);
        // the first due popup after a system popup has been shown is skipped once
        if (due && popupShown && !popupSkipped) {
            popupSkipped = true;
        } else if (due) {
            result = currentPopup.type;
        } else {
            increment = false;
        }

        // increment stays true for both a shown and a skipped popup, so a skipped popup loses its
        // turn and the next type becomes current.
        if (increment) {
            SharedPreferences prefs =
                    context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("index-last-commercial", index);
            advanceCommercialType(prefs, editor);
            editor.commit();
            currentPopup = loadCurrentPopup(context);
        }

        return result;
    }

    /**
     * index-commercial-type is only ever written as a value below popupItems.size(), but the list
     * can shrink on rebuild or in a later run, so the stored index is wrapped into it. popupItems
     * must already be built and not empty before this is called.
     */
    private static PopupItem loadCurrentPopup(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int index = prefs.getInt("index-commercial-type", 0);
        return popupItems.get(index % popupItems.size());
    }

    /**
     * Orders the items by the dash-separated order string and drops every type the string does not
     * name; Interstitial is kept only while ads are enabled. For example, "Rate-GoPremium" with
     * items GoPremium, Rate and Download gives Rate, GoPremium. A null order string gives an empty
     * list.
     */
    private static ArrayList<PopupItem>
            filterPopups(Context context, ArrayList<PopupItem> items) {
        ArrayList<PopupItem> result = new ArrayList<PopupItem>();
        String[] popups = getPopupOrder();

        if (popups != null) {
            for (String p : popups) {
                for (PopupItem i : items) {
                    if ((AdHelper.isAdsEnabled(context)
                            || i.type != PopupType.Interstitial)
                            && i.type.toString().equals(p)) {
                        result.add(i);
                        // The loop breaks right after the removal, so the iterator is never
                        // advanced after the list has been changed, and a type named twice in the
                        // order string is added only once.
                        items.remove(i);
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Due once a non-legacy dictionary has no trial days left and billing finds no premium; for
     * products other than WordNet, the user must also lack full access.
     */
    private static boolean isGoPremiumDue(Context context) {
        boolean result = false;

        TrialManager trialManager = TrialManager.getInstance(context);
        DictionaryManager dictionaryManager =
                DictionaryManager.getInstance(context);

        if (dictionaryManager.isNotLegacy()
                && trialManager.getRemainingDays() <= 0
                && !BillingFacade.refreshPremium(context)) {
            result = true;
        }
        if (!MSDictApp.isWordNet(context)) {
            result = result && !MSDictApp.hasFullAccess(context);
        }
        
        return result;
    }

    /**
     * When BillingManager's days-since-install differs from the stored value, it zeroes the
     * rotation, last-commercial and article counters and drops the cached current popup, so the
     * rotation restarts from its first type.
     */
    private static boolean resetDaysSinceInstall(Context context) {
        boolean reset = false;
        SharedPreferences prefs =
                context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int installDays = prefs.getInt("days-since-install", 0);
        BillingManager.init(context);
        BillingManager instance = BillingManager.getInstance();
        if (instance != null) {
            if (instance.getDaysSinceInstall() != installDays) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("index-commercial-type", 0);
                editor.putInt("index-last-commercial", 0);
                editor.putInt("index-popup", 0);
                currentPopup = null;
                editor.putInt("days-since-install",
                        BillingManager.getInstance().getDaysSinceInstall());
                editor.commit();
                reset = true;
            }
        }

        return reset;
    }

    /**
     * The steps run in a fixed order: ad sync and the day reset can change the list or the
     * counters that pickPopup reads. GoPremium and Download are checked before the rotation, so on
     * those paths the article counter does not move.
     */
    public static PopupType getNextPopup(Context context) {
        syncAdState(context);
        resetDaysSinceInstall(context);
        PopupType result = PopupType.None;
        if (popupItems == null || !initialized) {
            rebuildPopupItems(context);
        }

        if (isGoPremiumDue(context)) {
            result = PopupType.GoPremium;
        } else if (shouldShowDownload(context)) {
            result = PopupType.Download;
            // Marking the download as pending stops shouldShowDownload from offering it again in
            // this process.
            downloadPending = true;
        } else if (enabled && !popupItems.isEmpty() && shouldShowPopup(context)) {
            SharedPreferences prefs =
                    context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            int index = prefs.getInt("index-popup", 0);
            int nextIndex = index + 1;

            result = pickPopup(context, index);
            // Any popup that is due is replaced by Rate while rating is eligible, so Rate takes
            // over the slot without changing the rotation.
            if (result != PopupType.None && isRateEligible(context)) {
                result = PopupType.Rate;
            }
            
            if(result == PopupType.GoPremium && AppSettings.isUserNotSpend()){
            	result = PopupType.Interstitial;
            }

            // The article counter grows only in this branch, so articles seen while popups are
            // disabled, the list is empty or the user is premium do not count towards the
            // schedule.
            editor.putInt("index-popup", nextIndex);
            editor.commit();
        }
        return result;
    }

    public static PopupType
            getPopupForSearch(Context context, String action) {
        // Records that a search happened, which is one of the two events canRequestStorage needs.
        searchStarted = true;
        return getPopup(context, action);
    }

    public static PopupType
            getPopupForQuery(Context context, String action) {
        return getPopup(context, action);
    }

    public static PopupType getDefaultPopup(Context context) {
        return getScreenType(context);
    }

    /**
     * Offers Download only when a download was prevented, a network connection exists and the
     * prompt is not suppressed; every other case gives NoInternetConnection.
     */
    public static PopupType
            getDownloadPopup(Context context, boolean downloadPrevented) {
        PopupType result = PopupType.NoInternetConnection;
        if (downloadPrevented && NetworkUtils.isConnected(context)
                && !isDownloadPromptSuppressed(context)) {
            result = PopupType.Download;
        }
        return result;
    }

    /**
     * Connected and not suppressed gives Download, connected and suppressed gives
     * NoInternetConnection, and no connection gives GoPremium.
     */
    public static PopupType getNetworkPopup(Context context) {
        PopupType result = PopupType.GoPremium;

        if (NetworkUtils.isConnected(context)
                && !isDownloadPromptSuppressed(context)) {
            result = PopupType.Download;
        } else if (NetworkUtils.isConnected(context)
                && isDownloadPromptSuppressed(context)) {
            result = PopupType.NoInternetConnection;
        }

        return result;
    }

    public static PopupType getPopupForArticle(Context context,
            String action) {
        // Records an article link click, the other event canRequestStorage needs.
        articleLinkClicked = true;
        return getPopup(context, action);
    }

    public static PopupType
            getPopupForLookup(Context context, String action) {
        return getPopup(context, action);
    }

    /**
     * The license agreement comes before everything else. Otherwise a promotion is offered only
     * for a null action or the remove-ads action, and only to users without full or premium
     * access unless promotion is allowed anyway. The promotions are tried in this order: RemoveAds
     * (once, matching audience), OfferApp, GoPremium.
     */
    private static PopupType resolvePopup(Context context, String action) {
        PopupType result = PopupType.None;

        if (shouldShowLicense(context)) {
            result = PopupType.LicenseAgreement;
        } else {
            boolean actionAllowed = action == null
                    || "com.fenlerel.msdict.intent.action.REMOVE_ADS"
                            .equals(action);
            boolean accessAllowed = !MSDictApp.hasFullAccess(context)
                    && !MSDictApp.isPremium(context)
                    || BillingFacade.isPromotionAllowed(context);
            if (actionAllowed && accessAllowed) {
                String audience = AppSettings.getDictsWithRemoveAds();
                boolean freemium =
                        DictionaryManager.getInstance(context).isFreemium();
                // "all" matches every dictionary, while "freemium" matches only when the
                // dictionary manager reports a freemium dictionary; any other value disables
                // RemoveAds here.
                boolean audienceMatches = "all".equals(audience)
                        || freemium && "freemium".equals(audience);
                if (AppSettings.isOnStartRemoveAdsEnabled() && audienceMatches
                        && !RemoveAdsDialog.hasSavedChoice(context)) {
                    result = PopupType.RemoveAds;
                } else if (AppSettings.isOnStartOfferApp()
                        && OfferManager.isOfferAvailable(context)
                        && OfferManager.getOfferToShow(context) != null) {
                    result = PopupType.OfferApp;
                } else if (AppSettings.isOnStartBuyScreenEnabled()) {
                    result = PopupType.GoPremium;
                }
            }
        }

        return result;
    }

    /**
     * Shared by the search, query, article and lookup entry points; any result other than None
     * sets popupShown, which closes canRequestStorage for the rest of the process.
     */
    private static PopupType getPopup(Context context, String action) {
        PopupType result = PopupType.None;

        if (enabled && canShowSystemPopup(context)) {
            result = resolvePopup(context, action);
        }

        if (result != PopupType.None) {
            popupShown = true;
        }

        return result;
    }

    /**
     * Returns the dash-separated article popup types from settings, for example
     * "Interstitial-Rate" becomes two names; null when the setting is null.
     */
    private static String[] getPopupOrder() {
        String[] result = null;

        String popups = AppSettings.getArticlePopupTypes();
        if (popups != null) {
            result = popups.split("-");
        }

        return result;
    }

    /**
     * Compares the enum constant name with the first name in the order string, so the names in the
     * setting must match the enum spelling exactly.
     */
    private static boolean isFirstInOrder(PopupItem item) {
        String[] popups = getPopupOrder();
        return item.type.toString().equals(popups[0]);
    }

    /**
     * Non-first types are due a fixed number of articles after the last commercial.
     */
    private static boolean isScheduledNext(int index, int last) {
        return !isFirstInOrder(currentPopup) &&
                currentPopup.index + last == index;
    }

    /**
     * The first type is due at its own configured article index, which covers its first
     * appearance.
     */
    private static boolean isCurrentAt(int index) {
        return isFirstInOrder(currentPopup) && currentPopup.index == index;
    }

    /**
     * After its first appearance, the first type comes back a configured interval after the last
     * commercial.
     */
    private static boolean isIntervalDue(int index, int last) {
        return isFirstInOrder(currentPopup) &&
                AppSettings.getArticlePopupInterval() + last == index;
    }

    private static void rebuildPopupItems(Context context) {
        popupItems = filterPopups(context, getPopupItems(context));
        initialized = true;
    }

    private static boolean isDownloadPromptSuppressed(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("suppres-download-prompt", false);
    }

    /**
     * Example with order "Interstitial-Rate", Interstitial index 3, Rate index 2 and an interval
     * of 5: article 3 shows Interstitial (last becomes 3), article 5 shows Rate because 2 plus 3
     * is 5 (last becomes 5), and article 10 shows Interstitial again because 5 plus 5 is 10.
     */
    private static boolean isPopupDue(Context context, int index) {
        SharedPreferences prefs =
                context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        int lastCommercial = prefs.getInt("index-last-commercial", 0);

        return isCurrentAt(index) || isScheduledNext(index, lastCommercial) ||
                isIntervalDue(index, lastCommercial);
    }

    /**
     * shouldShowLicense itself requires canRequestStorage, so the result follows
     * canRequestStorage, but the license asset is still read as part of the check.
     */
    private static boolean canShowSystemPopup(Context context) {
        return shouldShowLicense(context) || canRequestStorage(context);
    }

    /**
     * Moves the stored rotation position forward and wraps it at the list size, for example 0, 1,
     * 2, 0 for three items, and 0 for an empty list. It only stages the value in the caller's
     * editor, so the caller must commit.
     */
    private static void advanceCommercialType(SharedPreferences prefs,
            SharedPreferences.Editor editor) {

        int index = prefs.getInt("index-commercial-type", 0);
        int nextIndex = index + 1;
        if (nextIndex >= popupItems.size()) {
            nextIndex = 0;
        }
        editor.putInt("index-commercial-type", nextIndex);
    }

    /**
     * All five conditions must hold: no system popup returned yet, an article link clicked, a
     * search started, downloads allowed by the dictionary manager, and write storage permission
     * granted.
     */
    private static boolean canRequestStorage(Context context) {
        return !popupShown && articleLinkClicked && searchStarted
                && DictionaryManager.getInstance(context).isDownloadAllowed()
                && hasStoragePermission(context);
    }

    public static boolean hasStoragePermission(Context context) {
        return context.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Detects a change in ad availability since the last call. A change rebuilds the list, because
     * Interstitial depends on ads, and advances the rotation so that a stale position is not
     * reused.
     */
    public static void syncAdState(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        final boolean showAds = AdHelper.isAdsEnabled(context);
        // The current state is the default, so on the first run there is no change and nothing is
        // rebuilt.
        final boolean storedState = prefs.getBoolean("ad_state", showAds);

        if (storedState != showAds) {
            rebuildPopupItems(context);
            advanceCommercialType(prefs, editor);
            editor.putBoolean("ad_state", showAds);
        } else {
            editor.putBoolean("ad_state", storedState);
        }

        editor.commit();
    }

    public static void setDownloadPromptSuppressed(Context context,
            boolean suppress) {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("suppres-download-prompt", suppress);
        editor.commit();
    }

    /**
     * Gives true only when nothing blocks the prompt: no pending download, no suppression, the
     * dictionary manager allows the promo, MainActivity is not running and no download is in
     * progress.
     */
    public static boolean shouldShowDownload(Context context) {
        DictionaryManager dictMgr = DictionaryManager.getInstance(context);
        boolean result = true;

        if (downloadPending || isDownloadPromptSuppressed(context)
                || !dictMgr.shouldShowPromo(context)
                || MainActivity.isRunning(context)
                || DownloadService.isDownloading()) {
            result = false;
            // A running MainActivity also stores the suppression, so the prompt stays off in later
            // calls until setDownloadPromptSuppressed clears it.
            if (MainActivity.isRunning(context)) {
                setDownloadPromptSuppressed(context, true);
            }

        }

        return result;
    }

    /**
     * The preference defaults to true, so the license is offered until the preference is set
     * false, provided the asset can be read and canRequestStorage holds.
     */
    private static boolean shouldShowLicense(Context context) {
        SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);

        boolean result = prefs.getBoolean("show_license_agreement", true)
                && readLicenseAgreement(context) != null
                && canRequestStorage(context);

        return result;
    }
}
