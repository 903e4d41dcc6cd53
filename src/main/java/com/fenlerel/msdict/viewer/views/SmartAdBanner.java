package com.fenlerel.msdict.viewer.views;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.fenlerel.config.AppSettings;
import com.fenlerel.monetization.PremiumCardManager;
import com.fenlerel.monetization.PremiumCardView;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.misc.AdHelper;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;

import java.util.ArrayList;
import java.util.List;

/**
 * The banner at the bottom of a screen. It walks the remote config's banner order
 * ("admob-facebook"); when every network fails it shows the premium upsell card instead.
 */
public class SmartAdBanner extends FrameLayout {

    public interface OnGoPremiumListener {
        void onGoPremiumClicked();
    }

    public interface BannerSizeChangedListener {
        void onBannerSizeChanged();
    }

    /** The Facebook banners made so far; the activity destroys them when it goes. */
    public static final List<AdView> adViews = new ArrayList<AdView>();

    private OnGoPremiumListener goPremiumListener;
    private BannerSizeChangedListener sizeListener;
    private Activity activity;
    private String[] order;
    private int step;
    private boolean loading;
    private View current;

    public SmartAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Hidden until show finds ads enabled.
        setVisibility(GONE);
    }

    public void setOnGoPremiumListener(OnGoPremiumListener listener) {
        goPremiumListener = listener;
    }

    public void setBannerSizeChangedListener(BannerSizeChangedListener listener) {
        sizeListener = listener;
    }

    /** Shows the banner while ads are on, else hides it. */
    public void show(Activity activity) {
        if (AdHelper.isAdsEnabled(activity)) {
            setVisibility(VISIBLE);
            loadAds(activity);
        } else {
            hide();
        }
    }

    public void hide() {
        setVisibility(GONE);
        // The size listener hears of the hide too, so the screen can take back the banner's space.
        sizeChanged();
    }

    public void destroy() {
        loading = false;
        removeCurrent();
    }

    /** Starts the order once; a banner already shown or loading is kept. */
    public void loadAds(Activity activity) {
        // Calls made while loading or showing do nothing. destroy clears both so a later call
        // starts over.
        if (loading || current != null)
            return;
        String types = AppSettings.getBannerTypeNew();
        // "admob-facebook" gives [admob, facebook]. An empty setting gives no networks and goes
        // straight to the premium card.
        order = TextUtils.isEmpty(types) ? new String[0] : types.split("-");
        this.activity = activity;
        step = 0;
        loading = true;
        next(activity);
    }

    private void next(Context ctx) {
        // After destroy, loading is false, so late ad callbacks stop the walk here.
        if (!loading)
            return;
        // Ads can be switched off while a network is loading, so this is checked at every step.
        if (!AdHelper.isAdsEnabled(ctx)) {
            loading = false;
            hide();
            return;
        }
        // Past the last network the type becomes "none", which shows the premium card.
        String type = step < order.length ? order[step++] : "none";
        DictionaryManager dm = DictionaryManager.getInstance(ctx);
        // Offline, the card shows at once and the remaining networks are not tried.
        if (!NetworkUtils.isConnected(ctx))
            type = "none";
        // A listed network that is disabled or has no unit id passes to the next one. An unknown
        // name shows the card.
        if ("admob".equals(type) && AdHelper.isAdmobEnabled(ctx) && !TextUtils.isEmpty(dm.getAdUnitId()))
            loadAdmob(ctx, dm.getAdUnitId());
        else if ("facebook".equals(type) && AdHelper.isFacebookEnabled(ctx) && !TextUtils.isEmpty(dm.getFacebookAdUnitId()))
            loadFacebook(ctx, dm.getFacebookAdUnitId());
        else if ("admob".equals(type) || "facebook".equals(type))
            next(ctx);
        else
            showPremiumCard();
    }

    private void loadAdmob(final Context ctx, String unitId) {
        final com.google.android.gms.ads.AdView ad = new com.google.android.gms.ads.AdView(ctx);
        ad.setAdSize(AdSize.SMART_BANNER);
        ad.setAdUnitId(unitId);
        ad.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                attach(ad);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // A failed banner is destroyed before the next network is tried.
                ad.destroy();
                next(ctx);
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
    }

    private void loadFacebook(final Context ctx, String placementId) {
        final AdView ad = new AdView(ctx, placementId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
        // The banner is recorded before loading, so the activity can destroy it even if it never
        // answers.
        adViews.add(ad);
        ad.setAdListener(new com.facebook.ads.AdListener() {
            @Override
            public void onError(Ad a, AdError adError) {
                adViews.remove(ad);
                ad.destroy();
                next(ctx);
            }

            @Override
            public void onAdLoaded(Ad a) {
                attach(ad);
            }

            @Override
            public void onAdClicked(Ad a) {
            }

            @Override
            public void onLoggingImpression(Ad a) {
            }
        });
        ad.loadAd();
    }

    private void showPremiumCard() {
        View view = LayoutInflater.from(activity).inflate(R.layout.premium_card, this, false);
        PremiumCardView card = new PremiumCardView(activity, view, true);
        card.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goPremiumListener != null)
                    goPremiumListener.onGoPremiumClicked();
            }
        });
        card.setHeight(PremiumCardView.CARD_HEIGHT);
        new PremiumCardManager().showCard(activity, card);
        attach(view);
    }

    private void attach(View view) {
        // A load or card that arrives after destroy, or after another view was attached, is
        // dropped.
        if (!loading)
            return;
        loading = false;
        // Only one view is shown at a time; the previous one is destroyed first.
        removeCurrent();
        current = view;
        addView(view);
        sizeChanged();
    }

    private void removeCurrent() {
        if (current instanceof com.google.android.gms.ads.AdView)
            ((com.google.android.gms.ads.AdView) current).destroy();
        else if (current instanceof AdView) {
            adViews.remove(current);
            ((AdView) current).destroy();
        }
        removeAllViews();
        current = null;
    }

    private void sizeChanged() {
        if (sizeListener != null)
            post(new Runnable() {
                @Override
                public void run() {
                    if (sizeListener != null)
                        sizeListener.onBannerSizeChanged();
                }
            });
    }
}
