/*
 * Fills one ad slot from Facebook or AdMob native ads, stepping through a configured order of
 * networks. The constructor reads both unit ids, adds the two containers hidden and calls loadAds,
 * which parses the order and asks showAdOfType for the first network; loadAdmob or loadFacebook
 * then sends the request. A failure callback calls showAdOfType again with the failed network, so
 * the next one is tried. A success fills a view and reports to the SmartNativeAdListener. The
 * adRequested flag links these steps: hideAds clears it, and callbacks check it before showing or
 * retrying.
 */
package com.fenlerel.monetization;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.fenlerel.config.AppSettings;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.misc.AdHelper;
import com.fenlerel.msdict.misc.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.download.DictionaryManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles an ad request for native ads.
 * The ad networks are tried in the configured order. If none of them delivers an ad,
 * this view is hidden.
 *
 * The class also manages a cool-down of 1.5 sec between consecutive loads from the same network.
 */
public class SmartNativeAd extends FrameLayout {

    /**
     * These are the network keys as they appear in the hyphen-separated order. NONE_AD also ends
     * the chain and is the starting point of every new chain.
     */
    private static final String NONE_AD = "none";
    private static final String ADMOB_AD = "admob";
    private static final String FACEBOOK_AD = "facebook";
    private final String admobUnitId;
    private final String facebookPlacementId;
    private NativeAd facebookAd;
    private FrameLayout admobContainer;
    private View facebookContainer;
    /**
     * Set when loadAds starts a chain and cleared by hideAds. Load and failure callbacks check it,
     * so results that arrive after hiding show nothing and start no further request.
     */
    private boolean adRequested = false;
    private SmartNativeAdListener listener;

    /**
     * Coming from AppSettings. Ex. "admob-facebook-none"
     */
    private String[] adOrder;

    /**
     * Created for each unified AdMob ad and added straight to this FrameLayout next to the two
     * containers. It is replaced on each new unified ad and cleared by destroyAds.
     */
    private UnifiedNativeAdView unifiedAdView;

    private boolean adsEnabled = false;
    private boolean loadPending = false;
    /**
     * -1 means no request has been sent yet; otherwise it holds the wall-clock time of the last
     * request, used for the 1.5 s cool-down checks.
     */
    private long lastAdmobLoadTime = -1;
    private long lastFacebookLoadTime = -1;

    public SmartNativeAd(final Context ctx, final AttributeSet attrs) {
        super(ctx, attrs);

        // The unit ids are read once here and reused by every later request.
        admobUnitId = DictionaryManager.getInstance(ctx).getAdIdAdmobNative();
        facebookPlacementId = DictionaryManager.getInstance(ctx).getAdIdFacebookNative();

        facebookContainer = inflateFacebookLayout(ctx);
        admobContainer = inflateAdmobLayout(ctx);

        addView(facebookContainer);
        addView(admobContainer);
        // Every container starts hidden; a container becomes visible only when its network
        // delivers an ad.
        hideContainers();

        // No listener can be set before the constructor returns, so the small-screen branch of
        // loadAds sends no onNoAd from this call. A later loadAds call, made after
        // setSmartNativeAdListener, can send it.
        loadAds(ctx);
    }

    public void loadAds(final Context context)
    {
        // A visible window frame under 400 dp high skips ads entirely. Otherwise a new chain
        // starts only if none is already requested.
        if (!isScreenSmall())
        {
            if (!isAdRequested())
            {
                adRequested = true;
                parseAdOrder();
                // When "none" is not in the order, its position is -1, so getNextAdType returns
                // the first entry.
                showAdOfType(context, NONE_AD);
            }
        }
        else
        {
            if (listener != null)
            {
                hideAds();
                listener.onNoAd();
            }
        }
    }

    public void hideAds()
    {
        // Clearing the flag lets a later loadAds start a new chain. Detaching the Facebook
        // listener drops further callbacks from the current Facebook ad.
        adRequested = false;
        setVisibility(GONE);
        if (facebookAd != null)
            facebookAd.setAdListener(null);
    }

    public void destroyAds()
    {
        // Frees the content and install ads held by the newest AdMob listener, then the unified
        // view. Nulling the view keeps onUnifiedNativeAdLoaded from destroying it a second time.
        if (admobListener != null)
            admobListener.destroyAds();

        if (unifiedAdView != null)
        {
            unifiedAdView.destroy();
            unifiedAdView = null;
        }
    }

    private FrameLayout inflateAdmobLayout(final Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the layout root's own layout_ attributes are dropped, and
        // addView in the constructor gives it FrameLayout's default match-parent params.
        return (FrameLayout) inflater
                .inflate(R.layout.article_native_admob, null);
    }

    private View inflateFacebookLayout(Context ctx)
    {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated against this view to get layout params but not attached; the constructor adds
        // it.
        return inflater.inflate(R.layout.article_native_facebook, this, false);
    }

    private UnifiedNativeAdView inflateUnifiedLayout(Context ctx)
    {
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Inflated without a parent; onUnifiedNativeAdLoaded adds it to this view.
        return (UnifiedNativeAdView) inflater.inflate(R.layout.ad_unified, null);
    }

    /**
     * Retrieve a brand new native Ad type to try (from Facebook, AdMob or none)
     */
    private String chooseAdType(final Context ctx, final String type)
    {
        String res = type;
        final int maxTries = 2;
        boolean found = false;

        // Tries at most two successive entries of the order, skipping a network whose AdHelper
        // check reports it disabled. Example with order admob-facebook, starting from none: if
        // admob is disabled, found stays false and facebook is tried next; if facebook is disabled
        // too, the result is NONE_AD.
        for (int i = 0; i < maxTries && !found; ++i)
        {
            res = getNextAdType(res);
            switch (res)
            {
                case ADMOB_AD:
                    found = AdHelper.isAdmobEnabled(ctx);
                    break;

                case FACEBOOK_AD:
                    found = AdHelper.isFacebookEnabled(ctx);
                    break;

                case NONE_AD:
                    found = true;
                    break;
            }
        }

        // found only turns true in the three listed cases, so the result is always ADMOB_AD,
        // FACEBOOK_AD or NONE_AD.
        return found ? res : NONE_AD;
    }

    /**
     * Reads the next native ad type from the ad order array or "none" if the last item
     * has been reached.
     *
     * @param adType the type of native ad returned last time
     * @return the given type unchanged if there's no ad order array
     */
    private String getNextAdType(String adType)
    {
        // Without an order, or with a null type, the type comes back unchanged; for NONE_AD that
        // makes chooseAdType settle on no ad.
        if (adOrder != null && adOrder.length > 0 && adType != null)
        {
            String res = adType;

            int pos = -1;
            for (int i = 0; i < adOrder.length; ++i)
            {
                if (adType.equals(adOrder[i]))
                {
                    pos = i;
                    break;
                }
            }

            // A type not found in the order leaves pos at -1 and yields the first entry, and the
            // last entry yields NONE_AD. With order admob-facebook, none gives admob, admob gives
            // facebook, and facebook gives none.
            if (pos < adOrder.length - 1)
            {
                res = adOrder[pos + 1];
            }
            else
            {
                res = NONE_AD;
            }

            adType = res;
        }
        return adType;
    }

    /**
     * Hides only the child views; this view's own visibility is set by showAdOfType and hideAds.
     */
    private void hideContainers()
    {
        if (facebookContainer != null)
            facebookContainer.setVisibility(GONE);

        if (admobContainer != null)
            admobContainer.setVisibility(GONE);

        if (unifiedAdView != null)
            unifiedAdView.setVisibility(GONE);
    }

    public boolean isAdRequested()
    {
        return adRequested;
    }

    private boolean isScreenSmall()
    {
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        return DisplayUtils.pxToDp(rect.height()) < 400;
    }

    private void parseAdOrder()
    {
        final String type = AppSettings.getArticleNativeAd();
        // Reset first so an empty setting leaves no order from an earlier call. For example,
        // "admob-facebook" splits into two entries.
        adOrder = null;

        if (!TextUtils.isEmpty(type))
        {
            adOrder = type.split("-");
        }
    }

    private void populateUnifiedAd(Context context, UnifiedNativeAd ad, UnifiedNativeAdView adView) {
        // Locate the views in 'ad_unified.xml' file.
        final com.google.android.gms.ads.formats.NativeAd.Image icon = ad.getIcon();
        final ImageView imageView = adView.findViewById(R.id.ad_image);
        final MediaView mediaView = adView.findViewById(R.id.ad_media);
        final TextView headline = adView.findViewById(R.id.ad_text_headline);
        final Button button = adView.findViewById(R.id.ad_button);
        final TextView advertiser = adView.findViewById(R.id.ad_content_text_advertiser);
        final TextView price = adView.findViewById(R.id.ad_text_price);
        final RatingBar ratingBar = adView.findViewById(R.id.ad_rating);

        // Without an icon, the image view keeps whatever drawable it had from the layout.
        if (icon != null) {
            imageView.setImageDrawable(icon.getDrawable());
        }

        // Show 'advertiser text' instead of stars if no stars.

        advertiser.setText(ad.getAdvertiser());
        headline.setText(ad.getHeadline());
        button.setText(ad.getCallToAction());

        final CharSequence priceVal = ad.getPrice();
        // A null price leaves the price view untouched; an empty price shows the upper-cased free
        // string instead.
        if (priceVal != null)
        {
            if (priceVal.length() > 0)
                price.setText(priceVal);
            else
                price.setText(context.getString(R.string.free).toUpperCase());
        }

        // The rating is converted to a float through its string form. INVISIBLE, not GONE, keeps
        // the hidden view's space, so the layout doesn't shift between the two cases.
        if (ad.getStarRating() != null)
        {
            ratingBar.setRating(Float.valueOf(ad.getStarRating().toString()));
            ratingBar.setVisibility(View.VISIBLE);
            advertiser.setVisibility(INVISIBLE);
        }
        else
        {
            ratingBar.setVisibility(INVISIBLE);
            advertiser.setVisibility(VISIBLE);
        }

        // Assign native ad object to the native view.
        adView.setIconView(imageView);
        adView.setHeadlineView(headline);
        adView.setMediaView(mediaView);

        adView.setHeadlineView(headline);
        adView.setCallToActionView(button);
        adView.setPriceView(price);
        adView.setStarRatingView(ratingBar);
        adView.setAdvertiserView(advertiser);
        // Bound last, once every asset view is registered.
        adView.setNativeAd(ad);
    }

    private void showAdOfType(final Context ctx, final String adType)
    {
        // The next network is chosen before the allowed check. When ads are not allowed, the chain
        // ends through hideAds with no onNoAd callback.
        final String newAdType = chooseAdType(ctx, adType);
        if (isAdAllowed(ctx))
        {
            // This view is made visible before the request is sent; the child container stays
            // hidden until a load callback fills it.
            setVisibility(VISIBLE);

            switch (newAdType)
            {
                case ADMOB_AD:
                    loadAdmob(ctx);
                    break;

                case FACEBOOK_AD:
                    loadFacebook(ctx);
                    break;

                case NONE_AD:
                    // Every configured network is used up or disabled, so the view is hidden and
                    // the listener is told.
                    hideAds();
                    if (listener != null)
                        listener.onNoAd();
                    break;

                default:
                    throw new UnsupportedOperationException(
                            "ArticleNativeAd.getNextAdType(" + adType
                                    + ") returned an unknown native Ad type: " + newAdType
                    );
            }
        }
        else
        {
            hideAds();
        }
    }

    private void loadAdmob(final Context context) {
        // admob
        if (canLoadAdmob())
        {
            // The new listener serves both as the unified-ad handler and, through withAdListener,
            // as the receiver of load failures.
            final AdLoader.Builder builder = new AdLoader.Builder(context, admobUnitId);

            // Ads held by the previous listener are destroyed before it is replaced, because only
            // the newest listener stays referenced.
            if (admobListener != null)
            {
                admobListener.destroyAds();
            }

            admobListener = new AdMobListener(context);
            builder.forUnifiedNativeAd(admobListener);

            // Video ads start muted, and the AdChoices icon sits in the top-right corner.
            VideoOptions videoOptions = new VideoOptions.Builder()
                    .setStartMuted(true)
                    .build();

            NativeAdOptions adOptions = new NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build();

            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(admobListener).build();
            adLoader.loadAd(new AdRequest.Builder().build());

            // Recorded only when a request is actually sent. Within the next 1.5 s, canLoadAdmob
            // makes this method return without a request.
            lastAdmobLoadTime = System.currentTimeMillis();
        }
    }

    private void loadFacebook(final Context context)
    {
        // facebook
        if (canLoadFacebook())
        {
            // The previous Facebook ad is detached from its views before it is replaced.
            if (facebookAd != null)
                facebookAd.unregisterView();

            facebookAd = new NativeAd(context, facebookPlacementId);
            // Each ad gets its own listener. FacebookListener compares the ad it is called with
            // against this field, so callbacks from a replaced ad show nothing.
            facebookAd.setAdListener(new FacebookListener(context));

            facebookAd.loadAd();

            lastFacebookLoadTime = System.currentTimeMillis();
        }
    }

    public void setSmartNativeAdListener(SmartNativeAdListener listener) {
        this.listener = listener;
    }

    /**
     * Receives AdMob results for one request. A load failure moves the chain on from ADMOB_AD, and
     * each of the three native formats has its own handler that builds and shows a view. It keeps
     * the content and install ads so that destroyAds can free them.
     */
    private class AdMobListener extends AdListener implements
                  NativeAppInstallAd.OnAppInstallAdLoadedListener
                , NativeContentAd.OnContentAdLoadedListener
                , UnifiedNativeAd.OnUnifiedNativeAdLoadedListener
    {
        private Context context;
        private NativeContentAd contentAd;
        private NativeAppInstallAd installAd;

        private AdMobListener(final Context context)
        {
            this.context = context;
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
            super.onAdFailedToLoad(errorCode);
            // Retries only while the chain is still requested; after hideAds, a late failure
            // starts nothing.
            if (isAdRequested())
                showAdOfType(context, ADMOB_AD);
        }

        @Override
        public void onAdLoaded()
        {
            super.onAdLoaded();
        }

        @Override
        public void onAdOpened()
        {
            super.onAdOpened();
        }

        private void destroyAds()
        {
            if (contentAd != null)
                contentAd.destroy();

            if (installAd != null)
                installAd.destroy();
        }

        private void attachAdView(View adView)
        {
            // Every container is hidden and the old AdMob view removed first, so a load that
            // arrives after hideAds leaves nothing visible.
            hideContainers();
            admobContainer.removeAllViews();

            if (isAdRequested())
            {
                admobContainer.setVisibility(View.VISIBLE);
                admobContainer.addView(adView);
            }
        }

        @Override
        public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
            installAd = appInstallAd;

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with the container as parent only to get its layout params; attachAdView
            // adds it.
            View startAdView = inflater
                    .inflate(R.layout.article_native_admob_install, admobContainer, false);

            NativeAppInstallAdView adView = startAdView.findViewById(R.id.ad_install_native);

            ImageView imageLarge = adView.findViewById(R.id.imageLarge);
            TextView header = adView.findViewById(R.id.ad_install_text_headline);
            ImageView imageIcon = adView.findViewById(R.id.ad_install_image_icon);
            Button button = adView.findViewById(R.id.ad_install_button);
            TextView price = adView.findViewById(R.id.ad_install_text_price);
            RatingBar ratingBar = adView.findViewById(R.id.ad_install_rating);

            List<com.google.android.gms.ads.formats.NativeAd.Image> images = appInstallAd.getImages();

            // Only the first image is shown, in the large image view.
            if (images != null && images.size() > 0) {
                // Get the first drawable.
                com.google.android.gms.ads.formats.NativeAd.Image firstImage = images.get(0);

                if (firstImage != null) {
                    imageLarge.setImageDrawable(firstImage.getDrawable());
                }
            }

            header.setText(appInstallAd.getHeadline());
            imageIcon.setImageDrawable(appInstallAd.getIcon().getDrawable());
            button.setText(appInstallAd.getCallToAction());

            final CharSequence priceVal = appInstallAd.getPrice();

            if (priceVal != null)
            {
                if (priceVal.length() > 0)
                    price.setText(priceVal);
                else
                    price.setText(context.getString(R.string.free).toUpperCase());
            }

            if (appInstallAd.getStarRating() != null)
            {
                ratingBar.setVisibility(View.VISIBLE);
                ratingBar.setRating(Float.valueOf(appInstallAd.getStarRating().toString()));
            }
            else
            {
                ratingBar.setVisibility(View.INVISIBLE);
            }

            // Each asset view is registered with the ad view so the SDK can tie clicks and assets
            // to it, and the ad is bound after that.
            adView.setHeadlineView(header);
            adView.setImageView(imageLarge);
            adView.setIconView(imageIcon);
            adView.setCallToActionView(button);
            adView.setPriceView(price);
            adView.setStarRatingView(ratingBar);

            adView.setNativeAd(appInstallAd);

            // The view is attached before the listener hears of the load.
            attachAdView(startAdView);
            if (listener != null)
                listener.onAdLoaded(appInstallAd, ADMOB_AD);
        }


        /**
         * Called when a {@link NativeContentAd} has loaded successfully; fills the content ad
         * layout with its assets and shows it.
         */
        @Override
        public void onContentAdLoaded(NativeContentAd ad) {

            contentAd = ad;
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, unlike the install layout, so its root layout attributes
            // are dropped when it is added to the container.
            View startAdView = inflater
                    .inflate(R.layout.article_native_admob_content, null);

            NativeContentAdView adView = startAdView.findViewById(R.id.native_ad_layout);

            // Register the view used for each individual asset.
            adView.setImageView(adView.findViewById(R.id.imageLarge));
            adView.setLogoView(adView.findViewById(R.id.ad_content_icon));
            adView.setHeadlineView(adView.findViewById(R.id.ad_content_text_headline));
            adView.setCallToActionView(adView.findViewById(R.id.ad_content_button));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_content_text_advertiser));

            List<com.google.android.gms.ads.formats.NativeAd.Image> images = contentAd.getImages();

            if (images != null && images.size() > 0) {
                // Get the first drawable.
                com.google.android.gms.ads.formats.NativeAd.Image firstImage = images.get(0);

                if (firstImage != null) {
                    ((ImageView) adView.getImageView()).setImageDrawable(firstImage.getDrawable());
                }
            }

            ((TextView) adView.getHeadlineView()).setText(contentAd.getHeadline());
            ((TextView) adView.getCallToActionView()).setText(contentAd.getCallToAction());
            ((TextView) adView.getAdvertiserView()).setText(contentAd.getAdvertiser());

            com.google.android.gms.ads.formats.NativeAd.Image logo = contentAd.getLogo();
            // Without a logo the logo view is set to GONE, so its space collapses.
            if (logo != null)
            {
                adView.getLogoView().setVisibility(View.VISIBLE);
                ((ImageView) adView.getLogoView()).setImageDrawable(logo.getDrawable());
            }
            else
            {
                adView.getLogoView().setVisibility(View.GONE);
            }

            adView.setNativeAd(contentAd);

            // Here the listener is told before attachAdView, the opposite order to the install
            // handler.
            if (listener != null)
                listener.onAdLoaded(contentAd, ADMOB_AD);

            attachAdView(startAdView);
        }


        @Override
        public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
            // The previous unified view is destroyed and removed, so this layout holds at most
            // one.
            if (unifiedAdView != null) {
                unifiedAdView.destroy();
                removeView(unifiedAdView);
            }

            unifiedAdView = inflateUnifiedLayout(context);
            addView(unifiedAdView);

            // Unlike the other two handlers, this one does not go through attachAdView, so it
            // neither hides the containers nor checks isAdRequested.
            populateUnifiedAd(context, unifiedNativeAd, unifiedAdView);
            if (listener != null)
                listener.onAdLoaded(unifiedNativeAd, ADMOB_AD);
        }
    }

    /**
     * Listener of the newest AdMob request; loadAdmob replaces it and destroyAds uses it.
     */
    private AdMobListener admobListener;

    /**
     * Receives results for one Facebook ad: an error moves the chain on from FACEBOOK_AD, and a
     * load fills facebookContainer. The media, click and impression callbacks do nothing.
     */
    private class FacebookListener implements NativeAdListener
    {
        private Context context;

        private FacebookListener(final Context context)
        {
            this.context = context;
        }

        @Override
        public void onMediaDownloaded(Ad ad)
        {

        }

        @Override
        public void onError(Ad ad, AdError adError)
        {
            // Guarded like the AdMob failure handler, so a chain hidden in the meantime is not
            // restarted.
            if (isAdRequested())
                showAdOfType(context, FACEBOOK_AD);
        }

        @Override
        public void onAdLoaded(Ad ad)
        {
            // Only the current ad is shown; a load from an ad that loadFacebook has since replaced
            // is ignored.
            if (facebookAd != null && facebookAd == ad)
                populateFacebookAd(ad, facebookAd);
        }

        @Override
        public void onAdClicked(Ad ad)
        {

        }

        @Override
        public void onLoggingImpression(Ad ad)
        {

        }

        private void populateFacebookAd(Ad ad, NativeAd facebookAd)
        {
            // Hides first, then checks whether an ad is still requested, so after hideAds every
            // container stays hidden.
            hideContainers();
            if (!isAdRequested())
                return;

            if (facebookContainer != null)
            {
                facebookContainer.setVisibility(View.VISIBLE);

                AdIconView imageLarge = facebookContainer.findViewById(R.id.imageLarge);
                Button button = facebookContainer.findViewById(R.id.buttonCallToAction);
                TextView title = facebookContainer.findViewById(R.id.textTitle);
                TextView body = facebookContainer.findViewById(R.id.textBody);
                LinearLayout linearAdChoices = facebookContainer.findViewById(R.id.linearAdChoices);
                AdIconView imageIcon = facebookContainer.findViewById(R.id.imageIcon);

                if (facebookAd != null)
                {
                    // Unregistered here because the views are registered again below.
                    facebookAd.unregisterView();

                    button.setText(facebookAd.getAdCallToAction());
                    String advName = facebookAd.getAdvertiserName();
                    if (!TextUtils.isEmpty(advName))
                    {
                        // Long advertiser names get more title room: a 25-character name gets two
                        // title lines and one body line, while a 12-character name gets one and
                        // two. An empty name leaves the title text and line limits as they were.
                        if (advName.length() > 20)
                        {
                            title.setMaxLines(2);
                            body.setMaxLines(1);
                        }
                        else
                        {
                            title.setMaxLines(1);
                            body.setMaxLines(2);
                        }
                        title.setText(advName);
                    }
                    body.setText(facebookAd.getAdBodyText());

                    // The AdChoices view is rebuilt for this ad and replaces any earlier one.
                    AdChoicesView adChoicesView = new AdChoicesView(context, facebookAd, true);
                    linearAdChoices.removeAllViews();
                    linearAdChoices.addView(adChoicesView);

                    List<View> clickableViews = new ArrayList<>();
                    clickableViews.add(imageLarge);
                    clickableViews.add(imageIcon);
                    clickableViews.add(button);
                    clickableViews.add(title);
                    clickableViews.add(body);

                    // imageLarge is passed as the media view and imageIcon as the icon view; all
                    // five listed views respond to clicks.
                    facebookAd.registerViewForInteraction(facebookContainer, imageLarge, imageIcon, clickableViews);

                    if (listener != null)
                        listener.onAdLoaded(ad, FACEBOOK_AD);
                }
            }
        }
    }

    private boolean canLoadAdmob()
    {
        // Example: a request at 10 000 ms blocks another until more than 1 500 ms have passed, so
        // this returns false at 11 000 ms and true at 11 501 ms.
        return lastAdmobLoadTime == -1 || (System.currentTimeMillis() - lastAdmobLoadTime) > 1500;
    }

    private boolean canLoadFacebook()
    {
        // Loading is blocked only when an ad object exists and at most 1 500 ms have passed.
        // Before any request, or with no ad object, loading is allowed.
        boolean canLoad = true;
        if (lastFacebookLoadTime != -1)
        {
            long diff = System.currentTimeMillis() - lastFacebookLoadTime;
            if (facebookAd != null && diff <= 1500)
            {
                canLoad = false;
            }
        }
        return canLoad;
    }

    /**
     * onAdLoaded receives the network's ad object, possibly null for unified ads, and the network
     * key "admob" or "facebook".
     */
    public interface SmartNativeAdListener
    {
        void onAdLoaded(Object o, String type);

        void onNoAd();
    }

    private boolean isAdAllowed(final Context context)
    {
        // Ads need both the app setting and a network connection.
        boolean showAds = AdHelper.isAdsEnabled(context);
        boolean online = NetworkUtils.isConnected(context);
        return showAds && online;
    }
}
