package com.fenlerel.msdict.store;

/**
 * The app store edition the app is built as.
 */
public enum StoreEdition {
    /**
     * The only edition defined.
     */
    gplay
}
