package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.format.DocumentView;

/**
 * Handles the keys of an ArticleView. Where no link lies in the key's direction, up and down
 * scroll by one line per press, and one more per repeat of a held key.
 */
public abstract class KeyHandler {

    public abstract boolean handleKey(int keyCode, KeyEvent keyEvent, ArticleView view);

    boolean navigateUpRepeated(int repeatCount, DocumentView dv) {
        return dv.scrollLines(-(repeatCount + 1));
    }

    boolean navigateDownRepeated(int repeatCount, DocumentView dv) {
        return dv.scrollLines(repeatCount + 1);
    }
}
