package com.fenlerel.msdict.viewer;

import android.os.Bundle;

/** Loads dictionary addresses into an article view and keeps the way back through its links. */
public interface ArticleController {

    /** Told the headword of each article shown, and when the user must buy to go on. */
    interface ArticleCallback {
        void onTitleChanged(String title);

        void onPopupRequested();
    }

    void setCallback(ArticleCallback callback);

    /**
     * ArticleFragment calls this only when it has no saved state; after recreation the controller
     * restores its article from the bundle instead.
     */
    void openUrl(String url);

    /** The address of the article shown (the last link followed). */
    String getUrl();

    /** The headword of the article shown; null until it is loaded. */
    String getTitle();

    boolean canGoBack();

    void goBack();

    /**
     * FragmentArticleLoader gets the saved bundle back in its constructor.
     */
    void saveState(Bundle outState);
}
