package com.fenlerel.msdict.viewer.wotd;

/** A picked word as a card shows it. */
public class WordResult {
    /**
     * Both fields are final and set once by the constructor, which takes either string as given,
     * null included.
     */
    public final String title;
    public final String subtitle;

    public WordResult(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }
}
