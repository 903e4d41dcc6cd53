/*
 * Wraps one DictionaryConfig engine behind a process-wide instance and feeds it preview requests
 * one at a time. Pending requests form a singly linked list through their next field, and enqueue
 * pushes onto its head, so the newest request runs first. ExecRunnable, posted on the main looper,
 * moves the head into current and asks the engine to select that request's query. Engine callbacks
 * come back through ListenerForwarder, which passes them only to current; its onComplete clears
 * current and running and posts the runner again while requests remain. The other methods forward
 * catalog, ad, product-id and cache queries to the engine, build promo lists, and start word
 * lookups in MainActivity.
 */
package com.fenlerel.msdict.viewer.download;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fenlerel.PopupManager;
import com.fenlerel.billing.BillingFacade;
import com.fenlerel.format.HtmlNode;
import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.index.ByteMatcher;
import com.fenlerel.msdict.location.Location;
import com.fenlerel.msdict.location.MutableLocation;
import com.fenlerel.msdict.location.Url;
import com.fenlerel.msdict.download.FileSystemCache;
import com.fenlerel.msdict.activation.BillingManager;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.misc.PromoText;
import com.fenlerel.msdict.misc.TrialDays;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.DownloadService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DictionaryManager {
    /**
     * getInstance creates this on its first call and has no locking.
     */
    static DictionaryManager sInstance = null;
    /**
     * The engine was built with this one object as both its listener and its error listener, so
     * every engine callback passes through it before reaching current.
     */
    final ListenerForwarder listener;
    /**
     * Bound to the main looper, so runner always starts a request on the main thread.
     */
    Handler handler;
    DictionaryConfig engine;
    Runnable runner;

    /**
     * Null when idle, and also when the running request was dequeued; its remaining callbacks are
     * then dropped.
     */
    protected PreviewRequest current;
    /**
     * Head of the pending list. Since enqueue pushes here, requests run last-in first-out.
     */
    protected PreviewRequest queue;
    /** The engine is at work on a query, whether or not its request is still current. */
    boolean running;
    /** The query of the request run last. */
    String currentQuery;
    /** The dictionary open when isDictionaryChanged was last asked. */
    String openedKey;

    DictionaryManager(Context context) {
        listener = new ListenerForwarder();
        handler = new Handler(Looper.getMainLooper());
        runner = new ExecRunnable();

        // The engine holds the application context, so the manager does not keep the caller's
        // activity alive.
        engine = new DictionaryConfig(context.getApplicationContext(), listener, listener);
    }

    /**
     * The context of the first call is the one used; later contexts are ignored. sInstance is
     * assigned before initCache runs, so the getInstance call inside initCache returns this same
     * instance instead of recursing.
     */
    public static DictionaryManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DictionaryManager(context);
            initCache(context);
        }
        return sInstance;
    }

    public void enqueue(PreviewRequest request) {
        if (request == current) return;
        // Removing the request first moves a request that is already waiting to the head. Without
        // this it would be linked twice and could form a cycle. Example: with queue A->B,
        // enqueue(B) gives A and then B->A.
        dequeue(request);

        request.next = queue;
        queue = request;

        // While a query is running, the next one starts from ListenerForwarder.onComplete, not
        // from here.
        if (running) { // already running
            return;
        }

        // Removing the pending post first means several enqueues while idle still start only one
        // run.
        handler.removeCallbacks(runner);
        handler.post(runner);
    }

    /**
     * Unlinks the request from the queue. For the running request it only clears current, so its
     * later callbacks are dropped, but the engine work itself keeps going, and the next request
     * waits for it. Unknown requests are ignored.
     */
    public void dequeue(PreviewRequest request) {
        if (request == current) {
            current = null;
            return;
        }

        // Walks the list with prev trailing one node behind, so the match can be unlinked in
        // place.
        PreviewRequest prev = null, it = queue;
        while (it != null) {
            if (request == it)
                break;
            prev = it;
            it = it.next;
        }

        // If the request was not found, it is null here and the list is left unchanged.
        if (it != null) {
            if (prev != null) {
                prev.next = it.next;
            } else {
                queue = it.next;
            }
        }
    }

    public DictionaryInfo[] getDictionaries() {
        return engine.loadDictionaries();
    }

    public DictionaryConfig.ProductInfo getProductInfo() {
        return engine.getProductInfo();
    }

    public boolean isDownloadRequired(String name) {
        return engine.isDownloadRequired(name);
    }

    public void reset() {
        engine.deleteCachedFiles();
    }

    public DictionaryInfo findDictionary(String key, String token) {
        return engine.findDictionary(key, token);
    }

    public String getDictionaryPath() {
        return engine.getHomeUrl();
    }

    public String getNativeAdUnitId() {
        return engine.getNativeAdUnitId();
    }

    public String getAdUnitId() {
        return engine.getAdUnitId();
    }

    public String getFacebookAdUnitId() {
        return engine.getFacebookAdUnitId();
    }

    public String getInterstitialAdUnitId() {
        return engine.getInterstitialAdUnitId();
    }

    public String getFacebookInterstitialId() {
        return engine.getFacebookInterstitialId();
    }

    public String getAdUnitIdList() {
        return engine.getAdUnitIdList();
    }

    public String getAdUnitIdArticle() {
        return engine.getAdUnitIdArticle();
    }

    public String getAdIdAdmobNative() {
        return engine.getAdIdAdmobNative();
    }

    public boolean isWordListAvailable() {
        return engine.isWordListAvailable();
    }

    public boolean isReady() {
        return engine.isReady();
    }

    public int getTrialDays() {
        // A legacy cache reports a fixed 366 days and never asks the engine.
        return isLegacyCache() ? 366 : engine.getTrialDays();
    }

    public boolean isInstalled() {
        return engine.isInstalled();
    }

    public boolean needsRefresh() {
        return engine.needsRefresh();
    }

    public int getCacheRevision() {
        return engine.getCacheRevision();
    }

    public String getDictionaryTitle(int index) {
        return engine.getDictionaryTitle(index);
    }

    public String getDefaultDictionaryId() {
        return engine.getDefaultDictionaryId();
    }

    public int getRevision() {
        return engine.getRevision();
    }

    public int getMaxRevision() {
        return engine.getMaxRevision();
    }

    public int getMinRevision() {
        return engine.getMinRevision();
    }

    public HtmlNode getContentsTree() throws DictionaryException {
        return engine.getContentsTree();
    }

    public HtmlNode getLinkTree() throws DictionaryException {
        return engine.getLinkTree();
    }

    public String getAdIdFacebookNative() {
        return engine.getAdIdFacebookNative();
    }

    public String getSelectedName() {
        return engine.getSelectedName();
    }

    public String getCacheFolderName() {
        return engine.getCacheFolderName();
    }

    // part of the url before "?", or null if there is no query
    public static String getUrlPath(String url) {
        // Example: "dict?txt=cat" gives "dict". A url with no "?" gives null, not the whole url.
        int index = url.indexOf("?");
        return index != -1 ? url.substring(0, index) : null;
    }

    // query part of the url including the "?", or null if there is none
    public static String getUrlQuery(String url) {
        // Example: "dict?txt=cat" gives "?txt=cat".
        int index = url.indexOf("?");
        return index != -1 ? url.substring(index) : null;
    }

    public boolean isCacheAvailable() {
        return engine.isCacheAvailable();
    }

    public void clearLookup() {
        engine.reset();
    }

    public void openFirstDictionary() {
        openDictionary(0);
    }

    public void openDictionary(int index) {
        openDictionary(index, null);
    }

    public void openDictionary(int index, Runnable onOpened) {
        DictionaryInfo[] dicts = getDictionaries();
        // A null catalog or an index past its end is ignored, and onOpened is then never run.
        if (dicts != null && dicts.length > index) {
            engine.openDictionary(dicts[index], onOpened);
        }
    }

    public void requestUrl(final Context context, String url, Runnable onComplete) {
        // The anonymous subclass ties the request to the caller's context for getContext.
        enqueue(new CallbackRequest(url, onComplete) {
            @Override
            protected Context getContext() {
                return context;
            }
        });
    }

    public void loadDictionary(int index, Runnable onLoaded) {
        openDictionary(index, onLoaded);
    }

    public boolean containsWord(String word) {
        return engine.containsWord(word);
    }

    public int getWordCount() {
        return engine.getWordCount();
    }

    public static int parseIndex(String url) {
        int index = url.indexOf("idx=");
        // Parses everything after the first "idx=" to the end of the url, so idx must come last.
        // "d?idx=42" gives 42, "d?idx=42&x=1" throws NumberFormatException, and a url without
        // "idx=" gives -1.
        return index != -1 ? Integer.valueOf(url.substring(index + "idx=".length())).intValue() : -1;
    }

    public String getDictionaryKey(int index) {
        return engine.getDictionaryKey(index);
    }

    public String getDictionaryName(int index) {
        return engine.getDictionaryName(index);
    }

    public ByteMatcher getByteMatcher() {
        return engine.getByteMatcher();
    }

    public String getLanguageCode() {
        return engine.getLanguageCode();
    }

    public String getCacheDir() {
        return engine.getCacheDir();
    }

    public int getCacheLocationType(Context context) {
        return engine.getCacheLocation(context);
    }

    public String getPreferredLanguage(Context context) {
        // Starts from the primary product id and replaces it only while a promo notification is
        // due. A due buy promo uses the bulk setting, where "auto" means the short promo text and
        // an empty setting keeps the primary id. Otherwise the long promo text is used when it is
        // not null.
        String primary = getPrimaryLanguage();

        if (Notificator.shouldShowPromoNotification(context)) {
            if (Notificator.shouldShowBuyPromo(context, BillingManager.getCurrentDayIndex())) {
                String buyPromo = AppSettings.getBulkNotificationInapp();
                if (!TextUtils.isEmpty(buyPromo)) {
                    primary = buyPromo.equals("auto") ? PromoText.getShortPromoText(context) : buyPromo;
                }
            } else {
                String factPromo = PromoText.getLongPromoText(context);
                if (factPromo != null) {
                    primary = factPromo;
                }
            }
        }

        return primary;
    }

    public List<String> getLanguageList(Context context) {
        // Builds the list in a fixed order: primary id, long promo text if not empty, short promo
        // text unless already present, then each product id that is not null. Only the short promo
        // text is checked for duplicates.
        List<String> list = new ArrayList<>();
        list.add(getPrimaryLanguage());

        String factPromo = PromoText.getLongPromoText(context);
        if (!TextUtils.isEmpty(factPromo)) {
            list.add(factPromo);
        }
        String buyPromo = PromoText.getShortPromoText(context);
        if (!list.contains(buyPromo))
            list.add(buyPromo);

        if (getInAppIdYearly() != null) {
            list.add(getInAppIdYearly());
        }
        if (getInAppIdMonthChargedYearly() != null) {
            list.add(getInAppIdMonthChargedYearly());
        }
        if (getInAppIdYearly20() != null) {
            list.add(getInAppIdYearly20());
        }
        if (getInAppIdMonthly() != null) {
            list.add(getInAppIdMonthly());
        }
        if (getInAppIdQuarterly() != null) {
            list.add(getInAppIdQuarterly());
        }
        if (getInAppIdYearlyPromo() != null) {
            list.add(getInAppIdYearlyPromo());
        }
        if (getInAppIdMonthChargedYearlyPromo() != null) {
            list.add(getInAppIdMonthChargedYearlyPromo());
        }
        if (getInAppIdYearly20Promo() != null) {
            list.add(getInAppIdYearly20Promo());
        }
        if (getInAppIdMonthlyPromo() != null) {
            list.add(getInAppIdMonthlyPromo());
        }
        if (getInAppIdQuarterlyPromo() != null) {
            list.add(getInAppIdQuarterlyPromo());
        }

        return list;
    }

    public String getPrimaryLanguage() {
        // Uses the trial id when isDataNewer holds, otherwise the regular id. getInstance returns
        // the existing singleton here.
        return getInstance(engine.context).isDataNewer() ? engine.getInAppIdTrial() : engine.getInAppId();
    }

    public String getInAppIdYearly() {
        return engine.getInAppIdYearly();
    }

    public String getInAppIdMonthChargedYearly() {
        return engine.getInAppIdMonthChargedYearly();
    }

    public String getInAppIdYearly20() {
        return engine.getInAppIdYearly20();
    }

    public String getInAppIdMonthly() {
        return engine.getInAppIdMonthly();
    }

    public String getInAppIdQuarterly() {
        return engine.getInAppIdQuarterly();
    }

    public String getInAppIdYearlyPromo() {
        return engine.getInAppIdYearlyPromo();
    }

    public String getInAppIdMonthChargedYearlyPromo() {
        return engine.getInAppIdMonthChargedYearlyPromo();
    }

    public String getInAppIdYearly20Promo() {
        return engine.getInAppIdYearly20Promo();
    }

    public String getInAppIdMonthlyPromo() {
        return engine.getInAppIdMonthlyPromo();
    }

    public String getInAppIdQuarterlyPromo() {
        return engine.getInAppIdQuarterlyPromo();
    }

    public String getAppKey() {
        return engine.getAppKey();
    }

    public boolean isLegacyCache() {
        // Legacy means a premium engine on data for which isDataNewer is false. It drives the
        // 366-day trial and the isNotLegacy checks.
        return engine.isPremium() && !isDataNewer();
    }

    public static boolean isCacheMarkedClean(Context context) {
        // A missing key reads as -1, so the cache counts as dirty until markCacheClean stores the
        // current version. It stays clean until NetworkUtils reports a higher version.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("PREFKEY_DIRTY_CACHE_VERSION", -1)
                >= NetworkUtils.getCacheVersion(context);
    }

    public boolean isNotLegacy() {
        return !isLegacyCache();
    }

    public boolean isDataNewer() {
        Context context = engine.getContext();
        int days = TrialDays.getInstalledDays(context);
        // Both the word-net check and the installed-day threshold from TrialDays must hold.
        return MSDictApp.isWordNet(context) && days >= 17980;
    }

    public boolean isWordAvailable(int index) {
        return engine.isWordAvailable(index);
    }

    /**
     * Handles three cases. With a null url, onComplete runs at once. A url that already has
     * "&idx=" runs onComplete only if its article is not downloaded. Any other url is queued so
     * the engine can resolve the index first.
     */
    public static void openUrl(final Context context, final String url, final Runnable onComplete) {
        if (url != null) {
            if (!containsIndex(url)) {
                PreviewRequest request = new PreviewRequest(url) {
                    @Override
                    protected Context getContext() {
                        return context;
                    }

                    @Override
                    public void onIndexResolved(int index) {
                        appendIndex(context, url, index);
                    }

                    private void appendIndex(Context context, String url, int index) {
                        if (url == null) return;
                        String result = null;
                        // Everything from the last "&txt=" on is replaced. Example:
                        // "d?m=1&txt=cat" with index 7 becomes "d?m=1&idx=7". A url without
                        // "&txt=" leaves result null, and onComplete is then never run.
                        final int position = url.lastIndexOf("&txt=");
                        if (position != -1) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(url.substring(0, position)).append("&idx=").append(index);
                            result = sb.toString();
                        }

                        if (onComplete != null && result != null
                                && !isLocationDownloaded(context, result)) {
                            onComplete.run();
                        }
                    }
                };
                DictionaryManager.getInstance(context).enqueue(request);
            } else if (onComplete != null && !isLocationDownloaded(context, url)) {
                onComplete.run();
            }
        } else {
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    private static boolean containsIndex(String url) {
        return url != null && url.contains("&idx=");
    }

    public static boolean isLocationAvailable(Context context, String url) {
        // Takes the index from the query part of the url, parsed through Url and Location.
        Url u = Url.parse(url);
        Location loc = Location.parse(u.getQuery());
        return DictionaryManager.getInstance(context).isWordAvailable(loc.getIndex());
    }

    public boolean isArticleDownloaded(int index) {
        return engine.isArticleDownloaded(index);
    }

    public static boolean isLocationDownloaded(Context context, String url) {
        Url u = Url.parse(url);
        Location loc = Location.parse(u.getQuery());
        return DictionaryManager.getInstance(context).isArticleDownloaded(loc.getIndex());
    }

    public String getSelectedKey() {
        return engine.getSelectedKey();
    }

    public boolean isNotificationsEnabled() {
        return engine.isNotificationsEnabled();
    }

    public boolean hasAnyLanguage() {
        // True when any of the ten product ids is set; these are the same ten ids that
        // getLanguageList appends.
        return getInAppIdYearly() != null
                || getInAppIdMonthChargedYearly() != null
                || getInAppIdYearly20() != null
                || getInAppIdMonthly() != null
                || getInAppIdQuarterly() != null
                || getInAppIdYearlyPromo() != null
                || getInAppIdMonthChargedYearlyPromo() != null
                || getInAppIdYearly20Promo() != null
                || getInAppIdMonthlyPromo() != null
                || getInAppIdQuarterlyPromo() != null;
    }

    public static void clearCache(Context context) {
        // Resets the engine's lookup before its cache directory is removed.
        DictionaryConfig engine = getInstance(context).engine;
        engine.reset();

        final String result = engine.getCacheDir();
        if (result != null) {
            FileSystemCache.removeWithBackup(result);
        }

        // A null context skips re-enabling the download prompt and initCache, so no cache location
        // is set again.
        if (context != null) {
            PopupManager.setDownloadPromptSuppressed(context, false);
            initCache(context);
        }
    }

    /**
     * Pairs with isCacheMarkedClean: after this call, needsReset returns false until the cache
     * version rises.
     */
    public static void markCacheClean(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("PREFKEY_DIRTY_CACHE_VERSION", NetworkUtils.getCacheVersion(context));
        edit.apply();
    }

    /**
     * Prefers a fixed vendor folder named after the package under the external media path. Without
     * that path it sets location type 1 when external storage is not mounted and 0 when it is.
     */
    private static void initCache(Context context) {
        DictionaryConfig engine = getInstance(context).engine;
        String root = MSDictApp.getExternalMediaPath();
        if (root != null) {
            engine.setCacheDir(root + "/Example Vendor/" + context.getPackageName());
        } else {
            engine.setCacheLocation(context,
                    !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? 1 : 0
            );
        }
    }

    public interface Callback {
        void onDone();
    }

    /**
     * Each callback first checks current. When it is null, the callback is dropped, and only
     * onError prints the stack trace.
     */
    class ListenerForwarder implements DictionaryListener, DictionaryConfig.ErrorListener {
        @Override
        public void onError(Throwable error) {
            if (current != null) {
                current.onError(error);
            } else {
                error.printStackTrace();
            }
        }

        @Override
        public void onProgress(long downloaded, long total) {
            if (current != null)
                current.onProgress(downloaded, total);
        }

        @Override
        public void onQueryStarted() {
            if (current != null)
                current.onQueryStarted();
        }

        @Override
        public void onIndexResolved(int index) {
            if (current != null)
                current.onIndexResolved(index);
        }

        @Override
        public void onQueryFinished() {
            if (current != null)
                current.onQueryFinished();
        }

        @Override
        public void onNodeLoaded(String word, HtmlNode node, String key) {
            if (current != null)
                current.onNodeLoaded(word, node, key);
        }

        @Override
        public void onTextLoaded(String text) {
            if (current != null)
                current.onTextLoaded(text);
        }

        @Override
        public void onStreamLoaded(String url, int format, InputStream stream) {
            if (current != null)
                current.onStreamLoaded(url, format, stream);
        }

        @Override
        public void onUrlLoaded(String url) {
            if (current != null)
                current.onUrlLoaded(url);
        }

        @Override
        public void onWordNotFound(String word) {
            if (current != null) {
                // The word is stored on the request before onWordNotFound, so the handler can
                // already read it.
                current.setWord(word);
                current.onWordNotFound(word);
            }
        }

        /**
         * This is the only place that clears running and schedules the next request. With an empty
         * queue nothing is posted, and the next enqueue posts the runner itself.
         */
        @Override
        public void onComplete() {
            if (current != null) {
                current.onComplete();
                current = null;
            }
            running = false;

            if (queue != null) {
                handler.removeCallbacks(runner);
                handler.post(runner);
            }
        }

        @Override
        public void onStart() {
            if (current != null) {
                current.onStart();
            }
        }

        @Override
        public void onStop() {
            if (current != null) {
                current.onStop();
            }
        }
    }

    class ExecRunnable implements Runnable {
        @Override
        public void run() {
            // Requires that no request is current. onComplete clears current before it posts the
            // runner, and otherwise this throws a RuntimeException.
            if (current != null) {
                throw new RuntimeException("OPS");
            }
            current = queue;
            if (current != null) {
                queue = current.next;
                // With running set, later enqueues leave starting the next request to onComplete.
                running = true;

                Log.d("DictionaryManager", "exec: " + current.getQuery());
                currentQuery = current.getQuery();

                // Puts this manager's listener back as the engine's forwarder if something else
                // was set, so this run's callbacks reach current.
                if (engine.forwarder != listener) {
                    engine.forwarder = listener;
                }
                engine.selectDictionary(current.getQuery());
            }
        }
    }

    /** True when the url's dictionary is not the one open for reading, so a request must run first. */
    public boolean requiresPreparation(String url) {
        // Example: "en?txt=cat" compares "en" with the selected key. A url without "?" is compared
        // whole.
        String path = getUrlPath(url);
        return !(path != null ? path : url).equals(getSelectedKey());
    }

    public String getCurrentQuery() {
        return currentQuery;
    }

    /** Headword number index of the dictionary the last query ran on; null while it downloads. */
    public String getWord(int index) {
        return engine.getWord(index, false);
    }

    public String getRawWord(int index) {
        return engine.getWord(index, true);
    }

    public String getDictionaryTitle() {
        return engine.selectedDictionary.getName();
    }

    public String getDictionaryName() {
        return engine.findDictionary(engine.getSelectedKey()).getName();
    }

    public boolean isPremiumDictionary() {
        return engine.isPremium();
    }

    public boolean hasContents() {
        return engine.isTocEnabled();
    }

    /** The catalog's word-of-the-day attribute is set and not "no". */
    public boolean isWordOfTheDayEnabled() {
        engine.loadDictionaries();
        return engine.wordOfTheDay != null && !engine.wordOfTheDay.equalsIgnoreCase("no");
    }

    public boolean isDownloadInProgress() {
        return DownloadService.isDownloading();
    }

    public String getTrialSku() {
        return engine.getInAppIdTrial();
    }

    public boolean hasCustomDisplayNames() {
        // True as soon as one dictionary has a display name that differs from its name, ignoring
        // case.
        for (DictionaryInfo info : getDictionaries()) {
            if (info.getDisplayName() != null && !info.getName().equalsIgnoreCase(info.getDisplayName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Side effect: the engine may be left on dictionary index after this returns, so calls made in
     * a row switch between dictionaries.
     */
    private boolean searchInDictionary(int index, String word) {
        // Switches the engine only when the dictionary is not already the default, then reports a
        // hit only when the engine is installed and its word list is available.
        if (!getDictionaries()[index].getPathKey().equals(getDefaultDictionaryId())) {
            clearLookup();
            openDictionary(index);
        }
        if (isInstalled() && isWordListAvailable()) {
            return containsWord(word);
        }
        return false;
    }

    /**
     * With exactly two dictionaries and the second one enabled, the second is picked when a
     * non-empty last-opened key differs from the first one's path key. In every other case the
     * first is picked. An empty catalog throws.
     */
    private DictionaryInfo pickDictionary(Context context) {
        DictionaryInfo[] dicts = getDictionaries();
        int index = 0;
        if (dicts.length == 2 && isDictionaryEnabled(context, dicts[1])) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String lastOpened = prefs.getString("LastOpenDict", null);
            if (!TextUtils.isEmpty(lastOpened)) {
                if (!lastOpened.equals(dicts[0].getPathKey())) {
                    index = 1;
                }
            }
        }
        return dicts[index];
    }

    public boolean shouldShowPromo(@NonNull Context context) {
        TrialManager trialManager = TrialManager.getInstance(context);
        BillingManager billing = BillingManager.getInstance();

        // Any one of the five conditions is enough, and a billing promo count of 0 to 3 qualifies
        // a non-legacy install.
        return (isInstalled() && trialManager.isWithinRevisions(getMaxRevision(), getMinRevision()))
                || (billing != null && billing.isActivated())
                || (billing != null && isNotLegacy() && billing.getPromoCount() < 4)
                || MSDictApp.isAmericanHeritagePlus(context)
                || BillingFacade.refreshPremium(context);
    }

    public boolean isDictionaryEnabled(Context context, DictionaryInfo info) {
        // A dictionary is disabled only when it is compressed and the user is neither premium nor
        // subscribed.
        return !info.isCompressed() || MSDictApp.isPremium(context) || MSDictApp.isSubscribed(context);
    }

    public boolean isDifferentFrom(String defaultDict) {
        return !this.getDefaultDictionaryId().equals(defaultDict);
    }

    public boolean isEnabled() {
        return true;
    }

    /** Free with a premium upgrade: the catalog's dictionary is not a premium one. */
    public boolean isFreemium() {
        return !engine.isPremium();
    }

    /** The catalog offers a whole dictionary for download. */
    public boolean isDownloadAllowed() {
        for (DictionaryInfo info : getDictionaries()) {
            if (info.getDownloadUrl() != null)
                return true;
        }
        return false;
    }

    /** Offline mode (the downloaded dictionary) is a premium feature. */
    public boolean isOfflineModeAllowed(Context context) {
        return MSDictApp.hasFullAccess(context) && isDownloadAllowed();
    }

    public boolean isTrialEdition() {
        return MSDictApp.isTrialLimited(engine.getContext());
    }

    /** The catalog grants trial days. */
    public boolean isTrialSupported() {
        return getTrialDays() > 0;
    }

    /** The trial is still counting. */
    public boolean isTrialVersion() {
        return MSDictApp.isTrialActive(engine.getContext());
    }

    /** The open dictionary is another than the one this process had open when last asked (none at a start). */
    public boolean isDictionaryChanged() {
        // Returns true once for each new selection and false on the calls after it. A null
        // selection returns false and leaves openedKey as it is.
        String selected = getSelectedKey();
        if (selected == null || selected.equals(openedKey))
            return false;
        openedKey = selected;
        return true;
    }

    /** The record cache was written by an older cache version. */
    public boolean needsReset() {
        return !isCacheMarkedClean(engine.getContext());
    }

    public String getUserGuideUrl() {
        return engine.getUserGuideUrl();
    }

    /** Runs an action the activity received once it can: the clipboard lookup looks up the copied text. */
    public void handleAction(android.app.Activity activity, String action) {
        if ("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD".equals(action)) {
            String text = com.fenlerel.msdict.core.Session.getClipboardText(activity);
            if (!TextUtils.isEmpty(text))
                lookUp(activity, text.trim());
        }
    }

    public void lookUp(Context context, String word) {
        // One dictionary: the word opens in it if found, otherwise a text search starts. With more
        // dictionaries, only the first two are searched.
        DictionaryInfo info = pickDictionary(context);

        String defaultDict;
        if (info != null) {
            defaultDict = info.getPathKey();
        } else {
            defaultDict = getDictionaries()[0].getPathKey();
        }

        if (getDictionaries().length == 1) {
            if (searchInDictionary(0, word)) {
                launchLookup(context, defaultDict, word);
            } else {
                launchSearch(context, word);
            }
        } else {
            boolean secondSelected = true;
            if (this.getDictionaries()[0].getPathKey().equals(defaultDict)) {
                secondSelected = false;
            }

            final boolean isMonolingualMatch = searchInDictionary(0, word);
            final boolean isBilingualMatch = searchInDictionary(1, word);

            // keep the picked dictionary if it has the word, otherwise use the first one that has it
            if ((secondSelected || !isMonolingualMatch) && (!secondSelected || !isBilingualMatch)) {
                if (isMonolingualMatch) {
                    defaultDict = this.getDictionaries()[0].getPathKey();
                } else if (isBilingualMatch) {
                    defaultDict = this.getDictionaries()[1].getPathKey();
                } else {
                    defaultDict = null;
                }
            }

            if (defaultDict != null) {
                launchLookup(context, defaultDict, word);
            } else {
                launchSearch(context, word);
            }
        }
    }

    private void launchLookup(Context context, String path, String word) {
        // The location carries the word with the EXIST method and is appended after "?" to the
        // dictionary path.
        MutableLocation location = new MutableLocation();
        location.setText(word);
        location.setMethod(Location.EXIST);

        String url = path + "?" + location.toString();
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", Uri.parse(url), context,
                MainActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity, which is
        // the case when lookUp runs from outside one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        context.startActivity(intent);
    }

    private void launchSearch(Context context, String word) {
        // Falls back to ACTION_SEARCH with the word as the "query" extra and the LOOKUP_SEARCH
        // flag set.
        Intent i = new Intent(context, MainActivity.class);
        i.setAction(Intent.ACTION_SEARCH);
        i.putExtra("query", word);
        i.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        i.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
