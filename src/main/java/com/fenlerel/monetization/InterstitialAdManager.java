/*
 * Loads and shows full-screen interstitial ads from AdMob and Facebook, in a network order read
 * from settings as names joined by dashes. maybeLoadAd picks the first qualifying network and
 * starts a load. That network's load callback then records it in currentAdType, and showAd shows
 * the ad only if its object still reports loaded. A failed load hands off to the next network in
 * the order through onAdNetworkFailed. The load timestamps drive both the 30-minute staleness
 * check and the 5-second retry throttle.
 */
package com.fenlerel.monetization;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.misc.AdHelper;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateScheduler;

/**
 * Acts as the Facebook interstitial listener itself, while AdMob callbacks go through the inner
 * AdMobListener; callbacks from both networks write the shared currentAdType.
 */
public class InterstitialAdManager implements InterstitialAdListener
{
    /**
     * The network whose ad has finished loading. name().toLowerCase() of AdMob and Facebook
     * matches the order strings "admob" and "facebook", and None matches neither.
     */
    private enum AdType
    {
        AdMob,
        Facebook,
        None,
    }

    private Context context;
    /**
     * Epoch milliseconds when the last AdMob load was started, not when it finished; 0 until the
     * first load.
     */
    private long admobLoadTime;
    private com.google.android.gms.ads.InterstitialAd admobAd;
    private long facebookLoadTime;
    private com.facebook.ads.InterstitialAd facebookAd;
    /**
     * Network names from settings split on "-", e.g. "facebook-admob". It is null when the setting
     * is empty, which makes every pick return none.
     */
    private String[] adOrder;
    /**
     * Set to None whenever a load starts, and to a network only in that network's onAdLoaded
     * callback, so it names an ad that is ready rather than one in flight.
     */
    private AdType currentAdType;

    public InterstitialAdManager(Context context)
    {
        this.context = context;
        admobLoadTime = 0;
        facebookLoadTime = 0;
        currentAdType = AdType.None;
    }

    /**
     * Loads an ad from the first eligible network in the order,
     * unless an ad is already loaded and still fresh.
     */
    public void maybeLoadAd(Context context)
    {
        // Reloads when nothing is ready, when the ready ad is over 30 minutes old, or when
        // NetworkUtils asks for it; otherwise the ready ad is kept.
        if (!isAdTypeSet() || isAdStale() || NetworkUtils.isReloadNeeded(context))
        {
            // The order is re-read on every load, so a change in settings takes effect without a
            // new manager.
            loadAdOrder();

            // loads the first ad network in the list
            AdType type = pickAdType("none");
            // Starting from "none", which is not in the order, makes the search begin at the first
            // entry. A None result, e.g. when offline or within the 5 s throttle, starts no load.
            if (type == AdType.Facebook)
            {
                loadFacebookAd();
            }
            else if (type == AdType.AdMob)
            {
                loadAdMob();
            }
        }
    }

    /**
     * Resets the loaded ad type so the shown ad is not offered again.
     */
    public void clearLoadedAd()
    {
        // The ad objects are not destroyed; the next maybeLoadAd sees no type set and replaces
        // them.
        currentAdType = AdType.None;
    }

    /**
     * Shows an interstitial ad.
     * @return whether the ad was shown or not
     */
    public boolean showAd(Context context)
    {
        // Re-checks connectivity, ad rights and the ad object's own loaded flag, so a recorded
        // type alone is not enough to show an ad.
        AdType loadedType = getLoadedAdType();
        boolean shown = true;
        if (loadedType == AdType.AdMob)
            admobAd.show();
        else if (loadedType == AdType.Facebook)
            facebookAd.show();
        else
        {
            // With nothing to show, both listeners are detached and the references dropped, so a
            // load still in flight no longer reports to this manager.
            destroyAds();
            shown = false;
        }
        // Clearing the type after a show makes the following maybeLoadAd start a fresh load
        // instead of offering the same ad again.
        if (shown)
            clearLoadedAd();
        // preload the next ad
        maybeLoadAd(context);
        return shown;
    }

    /**
     * Either ad may be null. Both listeners are detached and both references cleared, but only the
     * Facebook ad has destroy called.
     */
    public void destroyAds()
    {
        if (admobAd != null)
            admobAd.setAdListener(null);
        if (facebookAd != null)
        {
            facebookAd.setAdListener(null);
            facebookAd.destroy();
        }
        admobAd = null;
        facebookAd = null;
    }

    /**
     * Returns the next network after currentAd only if that network also passes its reload
     * throttle. With no internet or ads disabled it yields None without consulting the order.
     */
    private AdType pickAdType(String currentAd)
    {
        AdType result = AdType.None;
        boolean hasInternet = NetworkUtils.isConnected(context);
        boolean hasAdRights = AdHelper.isAdsEnabled(context);
        if (hasInternet && hasAdRights)
        {
            String nextAd = chooseAdNetwork(context, currentAd);
            switch (nextAd)
            {
                case "admob":
                    if (shouldReloadAdMob())
                        result = AdType.AdMob;
                    break;
                case "facebook":
                    if (shouldReloadFacebook())
                        result = AdType.Facebook;
                    break;
            }
        }
        return result;
    }

    /**
     * Maps currentAdType back to its network by lowercase name and confirms that network's ad
     * object is loaded; a null adOrder also yields None.
     */
    private AdType getLoadedAdType()
    {
        AdType result = AdType.None;
        boolean hasInternet = NetworkUtils.isConnected(context);
        boolean hasAdRights = AdHelper.isAdsEnabled(context);
        if (hasInternet && hasAdRights && (adOrder != null))
        {
            switch (currentAdType.name().toLowerCase())
            {
                case "admob":
                    if (admobAd != null && admobAd.isLoaded())
                        result = AdType.AdMob;
                    break;
                case "facebook":
                    if (facebookAd != null && facebookAd.isAdLoaded())
                        result = AdType.Facebook;
                    break;
            }
        }
        return result;
    }

    /**
     * Returns the entry after current, wrapping from the last entry to the first. A current that
     * is not found leaves index at -1, which gives the first entry. Example with order [facebook,
     * admob]: "facebook" gives "admob", "admob" wraps to "facebook", and "none" gives "facebook".
     */
    private String nextAdNetwork(String current)
    {
        if (adOrder == null || current == null)
            return current;
        int index = -1;
        for (int i=0; i<adOrder.length; ++i)
        {
            if (current.equals(adOrder[i]))
            {
                index = i;
                break;
            }
        }
        if (index < adOrder.length-1) {
            current = adOrder[index+1];
        } else {
            current = adOrder[0];
        }
        return current;
    }

    /**
     * Tries each network once, starting after current. AdMob always qualifies, and Facebook only
     * when enabled. Returns "none" if none qualifies or no order is set.
     */
    private String chooseAdNetwork(Context context, String current)
    {
        boolean shouldLoad = false;
        // Each step advances from the previous result, so the loop visits every entry once and
        // ends on the starting one if it was in the order. Example: with order [facebook, admob],
        // Facebook disabled and current "none", facebook fails and then admob is returned.
        for (int i=0; adOrder != null && i<adOrder.length; ++i)
        {
            current = nextAdNetwork(current);
            // Names other than admob and facebook match no case and leave shouldLoad false, so
            // they are skipped.
            switch (current)
            {
                case "admob":
                    shouldLoad = true;
                    break;
                case "facebook":
                    shouldLoad = AdHelper.isFacebookEnabled(context);
                    break;
            }
            if (shouldLoad)
                break;
        }
        if (!shouldLoad)
            current = "none";
        return current;
    }

    private boolean isAdTypeSet()
    {
        return (currentAdType != AdType.None);
    }

    /**
     * Age is measured from when the load was started. With no type set, the -1 sentinel keeps the
     * result false.
     */
    private boolean isAdStale()
    {
        long now = System.currentTimeMillis();
        long staleTime = -1;
        switch (currentAdType)
        {
            case AdMob:
                staleTime = now - admobLoadTime;
                break;
            case Facebook:
                staleTime = now - facebookLoadTime;
                break;
        }

        // 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes.
        return (staleTime > 30 * 60 * 1000);
    }

    /**
     * Builds a fresh AdMob ad for each load, and its listener is bound to that instance so the
     * listener's reloads target it.
     */
    private void loadAdMob()
    {
        String admobId = DictionaryManager.getInstance(context).getInterstitialAdUnitId();
        admobAd = new com.google.android.gms.ads.InterstitialAd(context);
        admobAd.setAdListener(new AdMobListener(admobAd));
        admobAd.setAdUnitId(admobId);
        admobAd.setImmersiveMode(true);
        // Cleared before loading so showAd cannot pick the previous type while this load is in
        // flight; AdMobListener.onAdLoaded sets it again.
        currentAdType = AdType.None;
        AdRequest adRequest = new AdRequest.Builder().build();
        admobAd.loadAd(adRequest);
        // Taken after loadAd returns; it feeds both the staleness check and the 5 s reload check.
        admobLoadTime = System.currentTimeMillis();
    }

    private void loadFacebookAd()
    {
        String facebookId = DictionaryManager.getInstance(context).getFacebookInterstitialId();
        // The previous Facebook ad is destroyed before its reference is replaced.
        if (facebookAd != null)
            facebookAd.destroy();
        facebookAd = new com.facebook.ads.InterstitialAd(context, facebookId);
        // This manager is the listener, so the onAdLoaded and onError methods below receive the
        // result.
        facebookAd.setAdListener(this);

        currentAdType = AdType.None;
        facebookAd.loadAd();
        facebookLoadTime = System.currentTimeMillis();
    }

    /**
     * Fallback after a load error. It tries the networks that follow the failed one, reaching the
     * failed one last. Unlike pickAdType, it does not check connectivity or ad rights. AdMob is
     * reloaded only past its 5 s throttle, so an AdMob failure within 5 s of starting is not
     * retried at once. Facebook is reloaded without that check.
     */
    private void onAdNetworkFailed(String current)
    {
        String nextAd = chooseAdNetwork(context, current);
        switch (nextAd)
        {
            case "admob":
                if (shouldReloadAdMob())
                    loadAdMob();
                break;
            case "facebook":
                loadFacebookAd();
                break;
        }
    }

    /**
     * An empty or missing setting leaves adOrder null. Otherwise entries are split on "-" with no
     * trimming, so names must match "admob" or "facebook" exactly.
     */
    private void loadAdOrder()
    {
        // get the ad ordering from settings
        String adTypes = AppSettings.getInterstitialTypeNew();
        adOrder = null;
        if (!TextUtils.isEmpty(adTypes))
            adOrder = adTypes.split("-");
    }

    /**
     * Holds the AdMob ad it was created for, so its reload calls target that instance even after
     * admobAd is replaced.
     */
    @SuppressLint("MissingPermission")
    private class AdMobListener extends AdListener
    {
        InterstitialAd ad;

        private AdMobListener(InterstitialAd ad)
        {
            this.ad = ad;
        }

        @Override
        public void onAdLoaded()
        {
            super.onAdLoaded();
            // Marks AdMob as ready. This also fires for the reloads started in the callbacks
            // below.
            currentAdType = AdType.AdMob;
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
            super.onAdFailedToLoad(errorCode);
            InterstitialAdManager.this.onAdNetworkFailed("admob");
        }

        @Override
        public void onAdClosed()
        {
            super.onAdClosed();
            // Requests a new ad into the same object once the shown one closes, without updating
            // admobLoadTime. TapToTranslateScheduler is cancelled on close here, as in
            // onInterstitialDismissed for Facebook.
            AdRequest adRequest = new AdRequest.Builder().build();
            ad.loadAd(adRequest);
            TapToTranslateScheduler.cancel(context);
        }

        @Override
        public void onAdOpened()
        {
            super.onAdOpened();
            // Starts loading the next ad while the current one is on screen.
            AdRequest adRequest = new AdRequest.Builder().build();
            ad.loadAd(adRequest);
        }

        @Override
        public void onAdLeftApplication()
        {
            super.onAdLeftApplication();
            AdRequest adRequest = new AdRequest.Builder().build();
            ad.loadAd(adRequest);
        }
    }

    @Override
    public void onError(Ad ad, AdError adError)
    {
        // Any Facebook error hands off to the next network in the order.
        InterstitialAdManager.this.onAdNetworkFailed("facebook");
    }

    @Override
    public void onAdLoaded(Ad ad)
    {
        // Marks Facebook as ready for showAd.
        currentAdType = AdType.Facebook;
    }

    @Override
    public void onAdClicked(Ad ad)
    {
    }

    @Override
    public void onInterstitialDismissed(Ad ad)
    {
        TapToTranslateScheduler.cancel(context);
    }

    @Override
    public void onInterstitialDisplayed(Ad ad)
    {

    }

    @Override
    public void onLoggingImpression(Ad ad)
    {

    }

    /**
     * Allows an AdMob load when an ad unit id exists and either no ad object exists or more than
     * 5000 ms have passed since the last load started, even if that ad is loaded. Example: after a
     * load at t=0, a check at t=3000 is refused and one at t=6000 is allowed.
     */
    private boolean shouldReloadAdMob()
    {
        String admobId = DictionaryManager.getInstance(context).getInterstitialAdUnitId();
        long now = System.currentTimeMillis();
        long timeSinceLoading = now - admobLoadTime;
        return (admobId != null) && ((admobAd == null) ||
                (admobAd != null && timeSinceLoading > 5000));
    }

    /**
     * Uses the same throttle as AdMob, but an existing Facebook ad that has already loaded is
     * never reloaded here.
     */
    private boolean shouldReloadFacebook()
    {
        String facebookId = DictionaryManager.getInstance(context).getFacebookInterstitialId();
        long now = System.currentTimeMillis();
        long timeSinceLoading = now - facebookLoadTime;
        return (facebookId != null) &&
                ((facebookAd == null) ||
                 (facebookAd != null && !facebookAd.isAdLoaded() && timeSinceLoading > 5000));
    }
}
