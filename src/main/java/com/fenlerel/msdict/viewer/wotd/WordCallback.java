package com.fenlerel.msdict.viewer.wotd;

/**
 * Told what a word-of-the-day lookup found. Each caller overrides only the parts it shows, so every
 * method does nothing here.
 */
public abstract class WordCallback {

    /** The word's article url: the dictionary key, "?" and the article location. */
    public void onUrlLoaded(String url) {
    }

    /** The word's title and subtitle, for a card. */
    public void onWordLoaded(WordResult result) {
    }

    /** No word could be picked; the result names the dictionary and why. */
    public void onError(WordResult result) {
    }
}
