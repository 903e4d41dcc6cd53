package com.fenlerel.msdict.viewer;

/** The Oxford banner that the home screen on display has set up (null before any has). */
public class BannerState {
    /**
     * Static, so it outlives the screen that set it until the next one replaces it.
     */
    public static OxfordBanner current;
}
