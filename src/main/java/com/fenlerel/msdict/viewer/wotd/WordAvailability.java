package com.fenlerel.msdict.viewer.wotd;

/** How many headwords the last pick passed over (excluded or not yet readable) to reach its word. */
public class WordAvailability {
    /**
     * Shared by all picks; each successful one overwrites it. 0 means the first headword tried was
     * taken.
     */
    public static int skipCount;
}
