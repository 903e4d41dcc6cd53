package com.fenlerel.msdict.viewer.dictionary;

/** The app's dictionaries as screens see them. */
public class DictionaryRegistry {

    /** A screen told when the purchase state, and so which dictionaries are open to the user, changes. */
    public interface Listener {
        /**
         * Takes no arguments; a listener reads the new state itself.
         */
        void onPremiumStateChanged();
    }
}
