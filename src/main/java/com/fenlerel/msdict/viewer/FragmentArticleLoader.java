package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.fenlerel.format.HtmlNode;
import com.fenlerel.msdict.location.Location;
import com.fenlerel.msdict.location.MutableLocation;
import com.fenlerel.msdict.location.Url;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.PreviewRequest;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.ArrayList;

/**
 * The article controller of a fragment: each address is queued on DictionaryManager and its
 * article set into the view; links open in the same view (back returns), other schemes go to the
 * host activity, and a locked dictionary asks for the purchase popup instead.
 */
public class FragmentArticleLoader implements ArticleController, ArticleView.LinkListener {
    /**
     * The history is saved in the bundle under this key and read back in the constructor.
     */
    private static final String KEY_HISTORY = "article-history";

    private final ArticleView view;
    private final Fragment fragment;
    /**
     * Each opened address is appended here, so the last entry is the article on screen and goBack
     * drops it.
     */
    private final ArrayList<String> history = new ArrayList<String>();
    private ArticleCallback callback;
    private ArticleRequest pending;
    private String title;

    public FragmentArticleLoader(ArticleView view, Fragment fragment, Bundle savedInstanceState) {
        this.view = view;
        this.fragment = fragment;
        view.setLinkListener(this);
        // A saved history comes back whole, and its last address is loaded again. A missing or
        // empty list leaves the view empty until openUrl.
        ArrayList<String> saved = savedInstanceState != null ? savedInstanceState.getStringArrayList(KEY_HISTORY) : null;
        if (saved != null && !saved.isEmpty()) {
            history.addAll(saved);
            load(history.get(history.size() - 1));
        }
    }

    @Override
    public void setCallback(ArticleCallback callback) {
        this.callback = callback;
    }

    @Override
    public void openUrl(String url) {
        history.add(url);
        load(url);
    }

    @Override
    public String getUrl() {
        // Null until an address has been opened.
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean canGoBack() {
        // Back needs an earlier page: the one on screen alone cannot be left this way.
        return history.size() > 1;
    }

    @Override
    public void goBack() {
        // Call only when canGoBack() is true. It drops the current address and reloads the one
        // before it.
        history.remove(history.size() - 1);
        load(history.get(history.size() - 1));
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putStringArrayList(KEY_HISTORY, history);
    }

    private void load(String url) {
        DictionaryManager manager = DictionaryManager.getInstance(view.getContext());
        // Only one article request is kept: the request for the previous address is taken off the
        // queue before the new one goes on.
        if (pending != null)
            manager.dequeue(pending);
        // getTitle() answers null until the new article's text arrives in onTextLoaded.
        title = null;
        pending = new ArticleRequest(url);
        ArticleFragment.ProgressListener progress = progressListener();
        if (progress != null)
            progress.onLoadStarted();
        manager.enqueue(pending);
    }

    private ArticleFragment.ProgressListener progressListener() {
        return fragment instanceof ArticleFragment ? ((ArticleFragment) fragment).progressListener : null;
    }

    /** The dictionary key of an address: what comes before its "?". */
    static String dictionaryOf(String url) {
        // "d1?word" gives "d1"; an address without "?" is returned whole.
        int q = url.indexOf('?');
        return q < 0 ? url : url.substring(0, q);
    }

    @Override
    public void onLink(String href, String rel) {
        Url link = Url.parse(href);
        // Addresses in another scheme go to the host activity. If the activity is not a
        // FragmentCallback, the link does nothing.
        if (link.getScheme() != null && !link.getScheme().equalsIgnoreCase("msdict")) {
            if (fragment.getActivity() instanceof MSDictApp.FragmentCallback)
                ((MSDictApp.FragmentCallback) fragment.getActivity()).openUrl(fragment, href);
            return;
        }
        // Only an "msdict:" scheme reaches here: "msdict:?x" becomes "?x".
        if (link.getScheme() != null)
            href = href.substring("msdict:".length());
        String current = history.isEmpty() ? "" : history.get(history.size() - 1);
        // A link that starts with "?" stays in the current dictionary: current "d1?a" and href
        // "?b" give "d1?b". With no history it stays "?b".
        String target = href.startsWith("?") ? dictionaryOf(current) + href : href;

        DictionaryManager manager = DictionaryManager.getInstance(view.getContext());
        for (DictionaryInfo info : manager.getDictionaries()) {
            // A target in a dictionary that is not enabled opens the purchase popup instead. This
            // check comes before sound, so locked sounds do not play either.
            if (target.startsWith(info.getPathKey()) && !manager.isDictionaryEnabled(view.getContext(), info)) {
                if (callback != null)
                    callback.onPopupRequested();
                return;
            }
        }
        // Sound and data addresses are played, not opened, and never enter the history.
        if (Location.isAudio(href) || Location.isData(href)) {
            manager.enqueue(new SoundRequest(fragment.getActivity(), target, null));
            return;
        }
        openUrl(target);
    }

    /** A word picked in the article is looked up in the same dictionary. */
    @Override
    public void onWordLink(String text, String word) {
        MutableLocation location = new MutableLocation();
        location.setMethod(Location.EXIST);
        location.setText(word);
        String current = history.isEmpty() ? "" : history.get(history.size() - 1);
        // The word becomes an EXIST query in the current article's dictionary and is opened as a
        // new page.
        openUrl(dictionaryOf(current) + "?" + location);
    }

    /**
     * One load of one address. It sets the title and content in the view and reports progress to
     * the fragment.
     */
    class ArticleRequest extends PreviewRequest {
        ArticleRequest(String url) {
            super(url);
        }

        @Override
        protected Context getContext() {
            return view.getContext();
        }

        @Override
        public void onTextLoaded(String text) {
            title = text;
            if (callback != null)
                callback.onTitleChanged(text);
        }

        @Override
        public void onNodeLoaded(String word, HtmlNode node, String base) {
            view.setContent(node);
        }

        @Override
        public void onWordNotFound(String word) {
            // Not-found is reported only when the activity is an ArticleFragment.Listener.
            if (fragment.getActivity() instanceof ArticleFragment.Listener)
                ((ArticleFragment.Listener) fragment.getActivity()).onArticleNotFound(getQuery());
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
            ErrorDialogs.showError(fragment.getActivity(), error);
        }

        @Override
        public void onComplete() {
            // Only the newest request is forgotten here. An older one that completes late must not
            // clear the request made after it.
            if (pending == this)
                pending = null;
            ArticleFragment.ProgressListener progress = progressListener();
            if (progress != null)
                progress.onLoadFinished();
        }
    }
}
