/*
 * Reads the app's dictionary list and app-wide settings from an XML resource named "dictionary" in
 * the app's own package, and adapts the shared dictionary machinery to Android. Parsing fills many
 * fields from the attributes of the root "dictionaries" element: ids, feature switches, ad and
 * in-app ids, trial days and URLs. Each "dictionary" child element becomes a DictionaryInfo. Many
 * getters call the inherited loadDictionaries before returning a parsed field. Results and errors
 * that arrive from worker threads are reposted to the main looper before the base handlers see
 * them. createSource serves a dictionary from a complete local file when one exists, and otherwise
 * from a network-backed source whose URL depends on premium or subscription status.
 */
package com.fenlerel.msdict.viewer.download;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenlerel.LongRef;
import com.fenlerel.format.HtmlNode;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.index.BitInflater;
import com.fenlerel.msdict.index.BlockFile;
import com.fenlerel.msdict.index.Decompressor;
import com.fenlerel.msdict.index.MissingBlockException;
import com.fenlerel.msdict.index.RecordNotFoundException;
import com.fenlerel.msdict.download.FileRecordStore;
import com.fenlerel.msdict.download.FileSystemCache;
import com.fenlerel.msdict.download.WirelessDictionary;
import com.fenlerel.msdict.misc.TrialDays;
import com.fenlerel.msdict.parser.Dictionary;
import com.fenlerel.msdict.parser.DictionaryRepository;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.search.index.CacheBackend;
import com.fenlerel.search.index.IndexStore;
import com.fenlerel.search.index.SearchUpdate;
import com.fenlerel.audio.store.AudioPlayer;
import com.fenlerel.audio.store.AudioStoreManager;
import com.fenlerel.audio.store.HttpConnectionFactory;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DictionaryConfig extends DictionaryBase {
    /**
     * Receives the errors passed to reportError. The constructor stores the instance it is given,
     * and reportError calls it on whatever thread reports.
     */
    public interface ErrorListener {
        public void onError(Throwable e);
    }

    /**
     * Holds the product and site ids read from the root element. The parser builds one only when
     * product-id is non-negative, so siteId may still be -1 if site-id was absent.
     */
    public static class ProductInfo {
        int productId;
        int siteId;

        public ProductInfo(int productId, int siteId) {
            this.productId = productId;
            this.siteId = siteId;
        }

        public int getProductId() {
            return productId;
        }

        public int getSiteId() {
            return siteId;
        }
    }

    /**
     * Loads the dictionary list first so the root element has been parsed. Returns null when the
     * root had no product-id or a negative one.
     */
    public ProductInfo getProductInfo() {
        loadDictionaries();
        return productInfo;
    }

    /**
     * Runs on the main thread. It always forwards to the base onResult first, then resets only
     * when the result came from the source that is current at run time and the error is a
     * RecordNotFoundException.
     */
    class ResultRunnable implements Runnable {
        WirelessDictionary source;
        Throwable error;

        public ResultRunnable(WirelessDictionary source, Throwable error) {
            this.source = source;
            this.error = error;
        }

        @Override
        public void run() {
            DictionaryConfig.super.onResult(source, error);
            // currentSource is read when the runnable runs, not when it was posted. A result from
            // a source that has since been replaced is still forwarded, but it never triggers a
            // reset.
            if (source != currentSource)
                return;
            if (error != null) {
                // isInstance also matches subclasses of RecordNotFoundException. Any other error
                // type leaves the state as it is.
                if (RecordNotFoundException.class.isInstance(error)) {
                    reset();
                }
            }
        }
    }

    @Override
    public void onResult(BlockFile file, Throwable e) {
        // The cast expects the callback to come from a WirelessDictionary, which createSource
        // builds with this object as its listener. Any other BlockFile passed here would throw
        // ClassCastException on the calling thread, before anything is posted.
        mainHandler.post(new ResultRunnable((WirelessDictionary) file, e));
    }

    /** An audio result comes from the fetch thread; it is handed on on the main looper. */
    @Override
    public void onResult(final Throwable error) {
        mainHandler.post(() -> DictionaryConfig.super.onResult(error));
    }

    /**
     * Carries a fatal error to the base onError on the main looper, so base handlers run on one
     * thread in the order the errors were posted.
     */
    class ErrorRunnable implements Runnable {
        Throwable error;

        ErrorRunnable(Throwable error) {
            this.error = error;
        }

        @Override
        public void run() {
            DictionaryConfig.super.onError(error);
        }
    }

    @Override
    public void onError(Throwable e) {
        mainHandler.post(new ErrorRunnable(e));
    }

    /**
     * Does the same as ErrorRunnable for non-fatal errors, which go to the base onNonFatalError.
     */
    class NonFatalRunnable implements Runnable {
        Throwable error;

        NonFatalRunnable(Throwable error) {
            this.error = error;
        }

        @Override
        public void run() {
            DictionaryConfig.super.onNonFatalError(error);
        }
    }

    @Override
    public void onNonFatalError(Throwable e) {
        mainHandler.post(new NonFatalRunnable(e));
    }

    /**
     * Bound to the main looper in the constructor. Every reposting callback depends on it.
     */
    Handler mainHandler;
    /**
     * Stays null until setCacheDir or setCacheLocation runs. createSource and deleteCachedFiles
     * build paths by concatenating this string, so a null here yields paths that begin with the
     * text "null".
     */
    String cacheDir = null;
    /**
     * Both switches start true. Only the value "yes" (ignoring case) on disable-index or
     * disable-toc turns one off, and parsing never turns one back on.
     */
    boolean indexEnabled = true;
    boolean tocEnabled = true;
    private String nativeAdUnitId;
    String adUnitId = null;
    String facebookAdUnitId = null;
    String interstitialAdUnitId = null;
    /**
     * A value of -1 means the attribute was not present. Each of these three ids is parsed with
     * Long.parseLong, so a non-numeric value fails the whole parse.
     */
    long smaatoPublisherId = -1;
    long smaatoBannerAdspaceId = -1;
    long smaatoInterstitialAdspaceId = -1;
    String facebookInterstitialId = null;
    String adUnitIdList = null;
    String adUnitIdArticle = null;
    private String admobNativeAdId;
    /**
     * Stays at 1 unless a trial-days attribute is parsed.
     */
    int trialDays = 1;
    boolean inMobi = false;
    String inAppId = null;
    String inAppPersonalPromo = null;

    String inAppIdYearly = null;
    String inAppIdMonthChargedYearly = null;
    String inAppIdYearly20 = null;

    String inAppIdMonthly = null;
    String inAppIdQuarterly = null;
    String inAppIdYearlyPromo = null;
    String inAppIdMonthChargedYearlyPromo = null;
    String inAppIdYearly20Promo = null;
    String inAppIdTrial = null;
    String inAppIdMonthlyPromo = null;
    String inAppIdQuarterlyPromo = null;

    String appKey = null;

    private String huaweiAppId = null;
    private String huaweiIapPublicKey = null;

    AudioPlayer audioPlayer;
    /**
     * Set to true once any dictionary element carries premium-url, and never set back to false by
     * parsing.
     */
    boolean premiumEnabled = false;

    /**
     * Default user guide address, replaced when the root carries a userguide attribute.
     */
    String userGuideUrl = "http://www.dictionary-help.example/help/dictionaries/common/android/v5/index.html";
    boolean notificationsEnabled = false;

    String homeUrl = null;
    private String facebookAppId;
    private String facebookNativeAdId;

    @Override
    public SearchUpdate getAudioOutput() {
        return audioPlayer;
    }

    /**
     * Replaced on every parse of the root element. See the reset before the ProductInfo is built.
     */
    ProductInfo productInfo = null;

    @Override
    protected Dictionary createDictionary(String url) {
        return new Dictionary(url);
    }

    /**
     * Deletes cacheDir/pathKey for each listed dictionary. This is the same path that createSource
     * checks for a complete local file. The result of delete is ignored, so files that are missing
     * or locked are skipped silently.
     */
    public void deleteCachedFiles() {
        for (DictionaryInfo info : loadDictionaries()) {
            File file = new File(cacheDir + "/" + info.getPathKey());
            file.delete();
        }
    }

    /**
     * Keeps the application context instead of the caller's context. That context lives as long as
     * the process, so the config can outlive any single screen that created it.
     */
    public DictionaryConfig(Context context, DictionaryListener listener,
                            ErrorListener errorListener) {
        super(listener);

        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.errorListener = errorListener;

        audioPlayer = new AudioPlayer();
    }

    ErrorListener errorListener;

    @Override
    protected BlockFile createSource(DictionaryInfo info) throws Exception {
        File file = new File(cacheDir + "/" + info.getPathKey());
        if (file.isFile())
            return new FileRecordStore(file);

        FileSystemCache fsc = new FileSystemCache(info.getPathKey(), cacheDir);
        String sourceUrl = info.getUrl();
        // Premium or subscribed users get the dictionary's source URL instead of its plain URL.
        // Example: a subscribed user with a null source URL falls through to the check below and
        // ends up with the plain URL.
        if (MSDictApp.isPremium(context)
                || MSDictApp.isSubscribed(context)) {
            sourceUrl = info.getSourceUrl();
        }
        // Guarantees a non-null URL when the premium branch found none. It costs nothing for other
        // users, whose URL already comes from getUrl.
        if (sourceUrl == null) {
            sourceUrl = info.getUrl();
        }
        return new WirelessDictionary(sourceUrl, fsc, this);
    }

    Context context;

    /**
     * Any failure while looking up the package resources or the "dictionary" XML is printed and
     * treated as no resource, which leaves the list unchanged. Errors raised during parsing itself
     * propagate, and the parser is closed either way.
     */
    private void parseFromPackage(String packageName,
                                  Vector<DictionaryInfo> dictionaries) throws XmlPullParserException,
            IOException {
        XmlResourceParser xrp = null;
        try {
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            // getIdentifier returns 0 when no XML resource with that name exists. In that case xrp
            // stays null and nothing is parsed.
            int id = res.getIdentifier("dictionary", "xml", packageName);
            if (id != 0)
                xrp = res.getXml(id);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        if (xrp != null) {
            Log.d(DictionaryConfig.class.getName(),
                    "Found resource xml in package " + packageName);
            try {
                parseDictionaries(xrp, dictionaries);
            } finally {
                xrp.close();
            }
        }
    }

    /**
     * Walks the events with a depth counter. Depth 1 must be "dictionaries" or parsing fails.
     * Depth-2 "dictionary" elements become entries. Other depth-2 names and anything deeper are
     * ignored. Example: for <dictionaries><dictionary/></dictionaries> the depth goes 1, 2, 1, 0.
     */
    private void parseDictionaries(XmlPullParser xrp,
                                   Vector<DictionaryInfo> dictionaries) throws XmlPullParserException,
            IOException {
        int event = xrp.getEventType();
        int depth = 0;
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    // The counter is incremented before the depth checks so that the root element
                    // is seen at depth 1.
                    ++depth;
                    String name = xrp.getName();
                    if (depth == 1) {
                        if (name.equals("dictionaries")) {
                            int prodId = -1;
                            int siteId = -1;
                            for (int i = 0; i < xrp.getAttributeCount(); ++i) {
                                String attrName = xrp.getAttributeName(i);
                                String attrValue = xrp.getAttributeValue(i);
                                // Unknown attribute names fall through every branch and are
                                // ignored. Integer.valueOf and Long.parseLong throw
                                // NumberFormatException on non-numeric text, and that exception
                                // escapes to getDictionaries, which reports it.
                                if (attrName.equals("product-id"))
                                    prodId = Integer.valueOf(attrValue);
                                else if (attrName.equals("site-id"))
                                    siteId = Integer.valueOf(attrValue);
                                else if (attrName.equals("disable-toc")
                                        && attrValue.equalsIgnoreCase("yes"))
                                    tocEnabled = false;
                                else if (attrName.equals("disable-index")
                                        && attrValue.equalsIgnoreCase("yes"))
                                    indexEnabled = false;
                                else if (attrName.equals("native-ad-unit-id"))
                                    nativeAdUnitId = resolveAdUnitId(attrValue);
                                else if (attrName.equals("ad-unit-id"))
                                    adUnitId = resolveAdUnitId(attrValue);
                                else if (attrName.equals("ad-unit-id-facebook"))
                                    facebookAdUnitId = attrValue;
                                else if (attrName.equals("interstitial-ad-unit-id"))
                                    interstitialAdUnitId = attrValue;
                                else if (attrName.equals("smaato-adspase-banner-id"))
                                    smaatoBannerAdspaceId = Long.parseLong(attrValue);
                                else if (attrName.equals("smaato-adspase-interstitial-id"))
                                    smaatoInterstitialAdspaceId = Long.parseLong(attrValue);
                                else if (attrName.equals("smaato-publisher-id"))
                                    smaatoPublisherId = Long.parseLong(attrValue);
                                else if (attrName.equals("facebook-interstitial-id"))
                                    facebookInterstitialId = attrValue;
                                else if (attrName.equals("ad-unit-id-list"))
                                    adUnitIdList = attrValue;
                                else if (attrName.equals("ad-unit-id-article"))
                                    adUnitIdArticle = attrValue;
                                else if (attrName.equals("ad-id-admob-native"))
                                    admobNativeAdId = attrValue;
                                else if (attrName.equals("advertising-url"))
                                    throw new RuntimeException("OPS! Use show-ads='yes'");
                                else if (attrName.equals("word-of-the-day"))
                                    wordOfTheDay = attrValue;
                                else if (attrName.equals("home"))
                                    homeUrl = attrValue;
                                else if (attrName.equals("trial-days")) {
                                    // Only a NumberFormatException from TrialDays is rethrown with
                                    // this message. Any other exception from it propagates
                                    // unchanged.
                                    try {
                                        trialDays = TrialDays.getTrialDays(context, attrValue);
                                    } catch (NumberFormatException ex) {
                                        throw new RuntimeException(
                                                "OPS! trial-days must be a number");
                                    }
                                } else if (attrName.equals("in-mobi")
                                        && attrValue.equalsIgnoreCase("yes"))
                                    inMobi = true;
                                else if (attrName.equals("in-app-id"))
                                    inAppId = attrValue;
                                else if (attrName.equals("in-app-personal-promo"))
                                    inAppPersonalPromo = attrValue;
                                else if (attrName.equals("app-key"))
                                    appKey = attrValue;
                                else if (attrName.equals("huawei-app-id"))
                                    huaweiAppId = attrValue;
                                else if (attrName.equals("huawei-iap-public-key"))
                                    huaweiIapPublicKey = attrValue;
                                else if (attrName.equals("facebook-app-id"))
                                    facebookAppId = attrValue;
                                else if (attrName.equals("ad-id-facebook-native"))
                                    facebookNativeAdId = attrValue;
                                else if (attrName.equals("userguide"))
                                    userGuideUrl = attrValue;
                                else if (attrName.equals("notifications") && attrValue.equalsIgnoreCase("yes"))
                                    notificationsEnabled = true;
                                else if (attrName.equals("in-app-id-yearly"))
                                    inAppIdYearly = attrValue;
                                else if (attrName.equals("in-app-id-month-charged-yearly"))
                                    inAppIdMonthChargedYearly = attrValue;
                                else if (attrName.equals("in-app-id-yearly-20"))
                                    inAppIdYearly20 = attrValue;
                                else if (attrName.equals("in-app-id-monthly"))
                                    inAppIdMonthly = attrValue;
                                else if (attrName.equals("in-app-id-quarterly"))
                                    inAppIdQuarterly = attrValue;
                                else if (attrName.equals("in-app-id-yearly-promo"))
                                    inAppIdYearlyPromo = attrValue;
                                else if (attrName.equals("in-app-id-month-charged-yearly-promo"))
                                    inAppIdMonthChargedYearlyPromo = attrValue;
                                else if (attrName.equals("in-app-id-yearly-20-promo"))
                                    inAppIdYearly20Promo = attrValue;
                                else if (attrName.equals("in-app-id-trial"))
                                    inAppIdTrial = attrValue;
                                else if (attrName.equals("in-app-id-monthly-promo"))
                                    inAppIdMonthlyPromo = attrValue;
                                else if (attrName.equals("in-app-id-quarterly-promo"))
                                    inAppIdQuarterlyPromo = attrValue;
                            }
                            // Cleared before each rebuild so that a root without a usable
                            // product-id leaves null rather than a previous value.
                            productInfo = null;
                            if (prodId >= 0)
                                productInfo = new ProductInfo(prodId, siteId);
                        } else {
                            // A root element with any other name aborts the parse before any
                            // dictionary entry is read.
                            throw new XmlPullParserException(
                                    "Expected 'dictionaries' tag", xrp, null);
                        }
                    } else if (depth == 2) {
                        if (name.equals("dictionary")) {
                            // These locals are reset for each dictionary element, so no attribute
                            // value carries over from the previous entry. The one exception is the
                            // shared premiumEnabled flag.
                            int prodId = -1;
                            int siteId = -1;
                            String dictionaryName = null;
                            String lang = null;
                            String url = null;
                            String audioUrl = null;
                            String downloadUrl = null;
                            String captchaUrl = null;
                            String captchaDownloadUrl = null;
                            boolean captchaDatabase = false;

                            for (int i = 0; i < xrp.getAttributeCount(); ++i) {
                                String attrName = xrp.getAttributeName(i);
                                String attrValue = xrp.getAttributeValue(i);
                                if (attrName.equals("product-id"))
                                    prodId = Integer.valueOf(attrValue);
                                else if (attrName.equals("site-id"))
                                    siteId = Integer.valueOf(attrValue);
                                else if (attrName.equals("name"))
                                    dictionaryName = attrValue;
                                else if (attrName.equals("lang"))
                                    lang = attrValue;
                                else if (attrName.equals("url"))
                                    url = attrValue;
                                else if (attrName.equals("audio-server-uri"))
                                    audioUrl = attrValue;
                                else if (attrName.equals("download-url"))
                                    downloadUrl = attrValue;
                                else if (attrName.equals("premium-url")) {
                                    // Besides storing the URL for this entry, premium-url switches
                                    // on the app-wide premium flag.
                                    premiumEnabled = true;
                                    captchaUrl = attrValue;
                                } else if (attrName
                                        .equals("premium-download-url"))
                                    captchaDownloadUrl = attrValue;
                                else if (attrName.equals("premium-db")
                                        && attrValue.equalsIgnoreCase("yes"))
                                    captchaDatabase = true;
                            }
                            // name and url are required, and a missing one aborts the whole parse.
                            // lang, the ids and the other URLs may stay null or -1.
                            if (dictionaryName == null)
                                throw new XmlPullParserException(
                                        "Expected 'name' attribute", xrp, null);
                            if (url == null)
                                throw new XmlPullParserException(
                                        "Expected 'url' attribute", xrp, null);
                            // Entries are appended in document order, so the returned array keeps
                            // the order of the XML.
                            dictionaries.add(new DictionaryInfo(
                                    dictionaryName, lang, prodId, siteId, url, audioUrl,
                                    downloadUrl, captchaUrl, captchaDownloadUrl, captchaDatabase));
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    --depth;
                    break;
            }
            // Advances to the next event. The loop stops at END_DOCUMENT, so an empty or root-only
            // resource yields an empty list.
            event = xrp.next();
        }
    }

    /**
     * Set from the word-of-the-day root attribute and stays null otherwise.
     */
    String wordOfTheDay = null;

    @Override
    public DictionaryInfo[] getDictionaries() {
        Vector<DictionaryInfo> dictionaries = new Vector<DictionaryInfo>();
        try {
            String packageName = context.getPackageName();
            parseFromPackage(packageName, dictionaries);

            DictionaryInfo[] infos = new DictionaryInfo[dictionaries.size()];
            dictionaries.copyInto(infos);
            return infos;
        } catch (Exception ex) {
            reportError(ex);
            return null;
        }
    }

    /**
     * One repository per config instance, handed to the base class through getRepository.
     */
    DictionaryRepository repository = new DictionaryRepository();

    @Override
    protected DictionaryRepository getRepository() {
        return repository;
    }

    @Override
    public void reportError(Throwable e) {
        errorListener.onError(e);
    }

    /**
     * For the default dictionary, the answer comes from the completeness of currentSource. For any
     * other id, it builds a new source through createSource just to ask isComplete. An unknown id
     * or a failure to create the source returns false, meaning no download is reported as needed.
     */
    public boolean isDownloadRequired(String dictionaryId) {
        if (getDefaultDictionaryId() != null
                && getDefaultDictionaryId().equals(dictionaryId)) {
            return !currentSource.isComplete();
        }
        DictionaryInfo info = findDictionary(dictionaryId);
        if (info == null)
            return false;
        boolean isCompleted;
        try {
            // For a dictionary with no complete local file, this creates a FileSystemCache and a
            // WirelessDictionary with this object as the listener, only to query completeness.
            isCompleted = createSource(info).isComplete();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return !isCompleted;
    }

    public String getSelectedName() {
        return selectedDictionary.getName();
    }

    /**
     * Passes a freshly created Dictionary for the selected URL each time, so repeated calls do not
     * share a Dictionary instance.
     */
    public HtmlNode getContentsTree() throws DictionaryException {
        return selectedDictionary.getContentsTree(createDictionary(selectedDictionary.getUrl()));
    }

    public HtmlNode getLinkTree() throws DictionaryException {
        return selectedDictionary.getLinkTree(createDictionary(selectedDictionary.getUrl()));
    }

    public short getMaxRevision() {
        return selectedDictionary.getMaxRevision();
    }

    public short getMinRevision() {
        return selectedDictionary.getMinRevision();
    }

    /**
     * A stored revision of 0 is replaced by the maximum revision. Example: rev 0 with max 3
     * returns 3, while rev 2 returns 2.
     */
    public short getRevision() {
        short rev = selectedDictionary.getRevision();
        return rev == 0 ? selectedDictionary.getMaxRevision() : rev;
    }

    public String getCacheDir() {
        return cacheDir;
    }

    /**
     * Same value as getCacheDir.
     */
    public String getCacheRoot() {
        return getCacheDir();
    }

    /**
     * Creates the directory and any missing parents right away. A failure of mkdirs is ignored.
     */
    public void setCacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
        new File(getCacheDir()).mkdirs();
    }

    // 1 when the internal cache directory is in use, 0 otherwise
    public int getCacheLocation(Context context) {
        if (context.getCacheDir().getAbsolutePath().equals(cacheDir)) {
            return 1;
        }
        return 0;
    }

    /**
     * st uses the same coding that getCacheLocation returns: 0 for external storage, 1 for the
     * internal cache. Any other value throws.
     */
    public void setCacheLocation(Context context, int st) {
        // Case 0 tries, in order: a vendor folder under the external storage root, then its
        // dot-prefixed hidden twin, then a "cache" folder in the app's external files directory,
        // then the current cacheDir. If every candidate is unavailable, the last path tried is
        // used anyway, and setCacheDir creates it.
        switch (st) {
            case 0:
                File cacheDir = new File(Environment.getExternalStorageDirectory()
                        + "/Acme Apps/" + context.getPackageName());
                if (!cacheDir.exists())
                    cacheDir = new File(Environment.getExternalStorageDirectory()
                            + "/.Acme Apps/" + context.getPackageName());
                if (!cacheDir.exists()) {
                    File externalDir;
                    if ((externalDir = context.getExternalFilesDir(null)) != null) {
                        cacheDir = new File(externalDir, "cache");
                    } else if (this.getCacheDir() != null) {
                        cacheDir = new File(this.getCacheDir());
                    }
                }
                this.setCacheDir(cacheDir.getPath());
                break;
            case 1:
                this.setCacheDir(context.getCacheDir().getAbsolutePath());
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * A dictionary's id is its URL. Returns null when there is no default dictionary.
     */
    public String getDefaultDictionaryId() {
        if (!hasDefaultDictionary())
            return null;
        return defaultDictionary.getUrl();
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void reset() {
        super.reset();
        AudioStoreManager.reset();
        HttpConnectionFactory.reset();
    }

    @Override
    public CacheBackend createCacheBackend() {
        return AudioStoreManager.getInstance(this);
    }

    @Override
    public IndexStore createIndexStore() {
        // Returns the shared HttpConnectionFactory instance, which reset clears.
        return HttpConnectionFactory.getInstance();
    }

    /**
     * Like the other ad getters, it loads the dictionary list first so the root attributes have
     * been read before the field is returned.
     */
    public String getNativeAdUnitId() {
        loadDictionaries();
        return nativeAdUnitId;
    }

    public String getAdUnitId() {
        loadDictionaries();
        return adUnitId;
    }

    public String getFacebookAdUnitId() {
        loadDictionaries();
        return facebookAdUnitId;
    }

    public String getInterstitialAdUnitId() {
        loadDictionaries();
        return interstitialAdUnitId;
    }

    public String getFacebookInterstitialId() {
        loadDictionaries();
        return facebookInterstitialId;
    }

    public String getAdUnitIdList() {
        loadDictionaries();
        return adUnitIdList;
    }

    public String getAdUnitIdArticle() {
        loadDictionaries();
        return adUnitIdArticle;
    }

    public String getAdIdAdmobNative() {
        loadDictionaries();
        return admobNativeAdId;
    }

    public int getTrialDays() {
        loadDictionaries();
        return trialDays;
    }

    public String getInAppId() {
        loadDictionaries();
        return inAppId;
    }

    /**
     * This and the following in-app plan getters return the field without loading first. Each
     * returns null until some other call has caused the XML to be parsed.
     */
    public String getInAppIdYearly() {
        return inAppIdYearly;
    }

    public String getInAppIdMonthChargedYearly() {
        return inAppIdMonthChargedYearly;
    }

    public String getInAppIdYearly20() {
        return inAppIdYearly20;
    }

    public String getInAppIdMonthly() {
        return inAppIdMonthly;
    }

    public String getInAppIdQuarterly() {
        return inAppIdQuarterly;
    }

    public String getInAppIdYearlyPromo() {
        return inAppIdYearlyPromo;
    }

    public String getInAppIdMonthChargedYearlyPromo() {
        return inAppIdMonthChargedYearlyPromo;
    }

    public String getInAppIdYearly20Promo() {
        return inAppIdYearly20Promo;
    }

    public String getInAppIdTrial() {
        return inAppIdTrial;
    }

    public String getInAppIdMonthlyPromo() {
        return inAppIdMonthlyPromo;
    }

    public String getInAppIdQuarterlyPromo() {
        return inAppIdQuarterlyPromo;
    }

    public String getAppKey() {
        loadDictionaries();
        return appKey;
    }

    public String getAdIdFacebookNative() {
        loadDictionaries();
        return facebookNativeAdId;
    }

    /**
     * Reflects only what parsing has seen so far. It is true once any dictionary element had
     * premium-url.
     */
    public boolean isPremium() {
        return premiumEnabled;
    }

    @Override
    public Decompressor createDecompressor() {
        // Returns a new BitInflater on every call.
        return new BitInflater();
    }

    public boolean isTocEnabled() {
        loadDictionaries();
        return tocEnabled;
    }

    @Override
    boolean verifyContent() throws DictionaryException,
            MissingBlockException, RecordNotFoundException, IOException {
        if (super.verifyContent()) {
            if (!isTocEnabled()) {
                // check for content
                if (selectedDictionary.hasContent(LongRef.DEFAULT, LongRef.DEFAULT))
                    throw new RuntimeException(
                            "WARNING: Disabled content found");
            }
            return true;
        }
        return false;
    }

    public String getHomeUrl() {
        return homeUrl;
    }

    /**
     * Swaps one specific id for a second fixed id only on devices whose manufacturer matches a
     * fixed name. Both comparisons ignore case, and any other id or device returns the input
     * unchanged.
     */
    String resolveAdUnitId(String adUnitId) {
        if (adUnitId.equalsIgnoreCase("YOUR_AD_UNIT_ID")
                && Build.MANUFACTURER.equalsIgnoreCase("sony"))
            return "YOUR_ALTERNATE_AD_UNIT_ID";
        return adUnitId;
    }

    public String getUserGuideUrl() {
        loadDictionaries();
        return userGuideUrl;
    }

    /**
     * Returns the parsed flag without loading first, so it stays false until the XML has been
     * parsed and set it from a notifications value of "yes".
     */
    public boolean isNotificationsEnabled() { return notificationsEnabled; }
}
