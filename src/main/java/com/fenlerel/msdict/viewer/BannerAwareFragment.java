package com.fenlerel.msdict.viewer;

/** A screen that switches between the bottom banner and its own native ad when the activity refreshes ads. */
public interface BannerAwareFragment {
    /**
     * @param bannerVisible the banner shows (no native ad on the screen), so the screen loads none
     * @param adsEnabled    false hides the screen's native ad
     */
    void updateAds(boolean bannerVisible, boolean adsEnabled);
}
