/*
 * Moves a link highlight through an article's DocumentView in response to D-pad and Enter keys.
 * handleKey stores the ArticleView in a field for the length of one key event, sends the key to a
 * navigation helper, and clears the field before returning, so the helpers only work while
 * handleKey is running. Every helper ends by calling showItem, which finds a link at or after a
 * position and moves the document view onto it; the directional helpers re-show the original item
 * when no further link is reached.
 */
package com.fenlerel.msdict.viewer.views;

import android.view.KeyEvent;

import com.fenlerel.LongRef;
import com.fenlerel.format.DocumentView;

public class KeyNavigationHandler extends KeyHandler {

    /**
     * Set only inside handleKey and reset to null before it returns; every helper reads the
     * document view through it.
     */
    ArticleView articleView;

    @Override
    public boolean handleKey(int keyCode, KeyEvent keyEvent, ArticleView view) {
        boolean res = true;
        articleView = view;
        DocumentView dv = articleView.getDocView();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                res = navigateUp();
                // When the single-step move finds no link, the held key's repeat count goes to
                // navigateUpRepeated from KeyHandler, and its result replaces this one.
                if (!res) res = navigateUpRepeated(keyEvent.getRepeatCount(), dv);
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                res = navigateDown();
                if (!res) res = navigateDownRepeated(keyEvent.getRepeatCount(), dv);
                break;

            case KeyEvent.KEYCODE_DPAD_LEFT:
                res = navigateLeft();
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                res = navigateRight();
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                // A count of 0 means nothing is highlighted, so Enter is not consumed.
                if (dv.getCount() > 0) {
                    DocumentView.Match link = dv.findLink(dv.getCurrent());
                    // A link is followed only when the current range covers exactly that link,
                    // starting at its position and spanning its length, which is what showItem
                    // leaves after selecting it. Otherwise the range text and the word at the
                    // current position are reported as a word link.
                    if (link != null && link.position == dv.getCurrent() && link.length == dv.getCount() && link.link != null) {
                        articleView.notifyLink(link.link, dv.findAttribute(link.position, 3));
                    } else {
                        String text = dv.getTextRange(dv.getCurrent(), dv.getCount(), false);
                        LongRef ref = new LongRef();
                        String word = dv.getTextAt(dv.getCurrent(), ref).getWord(3);
                        articleView.notifyWordLink(text, word);
                    }
                } else {
                    res = false;
                }
                break;
            }

            default:
                res = false;
        }
        // Cleared so the view is not held after the event; the helpers must not be called outside
        // handleKey.
        articleView = null;
        return res;
    }

    /**
     * Collapses to the current position, moves up one, and asks showItem for the link at or after
     * the new item. If that fails or lands back on the original position, it steps backward one at
     * a time until a different link is shown or no move is possible. On failure it shows the
     * original item again.
     */
    boolean navigateUp() {

        DocumentView dv = articleView.getDocView();
        // With nothing highlighted there is no position to move from, so the search starts from
        // the document's first index.
        if (dv.getCount() == 0)
            return jumpToStart();

        int current = dv.getCurrent();
        dv.moveTo(current, false);

        boolean res = dv.moveUp(1, false);
        if (res)
            for (; ; ) {
                res = showItem(dv.getCurrentItem());
                if (!res || dv.getCurrent() == current) {
                    res = dv.moveBackward(1, false);
                    if (!res) break;
                    continue;
                }
                break;
            }
        if (!res)
            showItem(current);

        return res;
    }


    /**
     * Mirror of navigateUp: moves down one, then steps forward one at a time until showItem lands
     * on a link other than the one at the original position.
     */
    boolean navigateDown() {

        DocumentView dv = articleView.getDocView();
        if (dv.getCount() == 0)
            return jumpToEnd();

        int current = dv.getCurrent();
        dv.moveTo(current, false);

        boolean res = dv.moveDown(1, false);
        if (res)
            for (; ; ) {
                res = showItem(dv.getCurrentItem());
                if (!res || dv.getCurrent() == current) {
                    res = dv.moveForward(1, false);
                    if (!res) break;
                    continue;
                }
                break;
            }
        if (!res)
            showItem(current);

        return res;
    }

    /**
     * Starts past the end of the current range, so the current link itself is not picked again,
     * then steps forward until showItem finds a link. On failure the original item is shown again.
     */
    boolean navigateRight() {

        DocumentView dv = articleView.getDocView();
        int current = dv.getCurrent();

        if (dv.getCount() == 0)
            return jumpToEnd();

        dv.moveTo(dv.getCurrent() + dv.getCount(), false);

        boolean res;

        for (; ; ) {
            res = dv.moveForward(1, false);
            if (!res) break;
            res = showItem(dv.getCurrentItem());
            if (res)
                break;
        }
        if (!res)
            showItem(current);
        return res;
    }

    /**
     * Steps backward from the start of the current range until a link is shown, and shows the
     * original item again if no move is left.
     */
    boolean navigateLeft() {

        DocumentView dv = articleView.getDocView();
        int current = dv.getCurrent();

        if (dv.getCount() == 0)
            return jumpToStart();

        dv.moveTo(dv.getCurrent(), false);

        boolean res;

        for (; ; ) {
            res = dv.moveBackward(1, false);
            if (!res) break;
            res = showItem(dv.getCurrentItem());
            if (res)
                break;
        }
        if (!res)
            showItem(current);
        return res;
    }

    /**
     * Used when nothing is highlighted: positions at the last index and steps forward looking for
     * a link, with no item to restore if none is found.
     */
    boolean jumpToEnd() {
        DocumentView dv = articleView.getDocView();
        dv.moveTo(dv.getLastIndex(), false);
        boolean res;
        for (; ; ) {
            res = dv.moveForward(1, false);
            if (!res) break;
            res = showItem(dv.getCurrentItem());
            if (res)
                break;
        }
        return res;
    }


    /**
     * Counterpart of jumpToEnd, starting at the first index and stepping backward.
     */
    boolean jumpToStart() {
        DocumentView dv = articleView.getDocView();
        dv.moveTo(dv.getFirstIndex(), false);
        boolean res;
        for (; ; ) {
            res = dv.moveBackward(1, false);
            if (!res) break;
            res = showItem(dv.getCurrentItem());
            if (res)
                break;
        }
        return res;
    }

    /**
     * Highlights the link at position i, or the first link after it when none is at i, by moving
     * to the link start and then to its end with the second argument true. Returns false without
     * moving when neither lookup finds a link.
     */
    boolean showItem(int i) {
        DocumentView dv = articleView.getDocView();
        DocumentView.Match item = dv.findLink(i);
        if (item == null) {
            item = dv.findLinkAfter(i);
            if (item == null)
                return false;
        }
        dv.moveTo(item.position, false);
        dv.moveTo(item.position + item.length, true);
        return true;
    }
}
