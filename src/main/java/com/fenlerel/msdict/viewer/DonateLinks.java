package com.fenlerel.msdict.viewer;

/** Donation pages, tried in order; this edition has none. */
public class DonateLinks {
    /**
     * Null rather than an empty array: readers must check for null before looping.
     */
    public static final String[] URLS = null;
}
