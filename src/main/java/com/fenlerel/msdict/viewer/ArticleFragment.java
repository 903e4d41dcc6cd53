package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.index.TreeNode;
import com.fenlerel.msdict.viewer.views.ArticleView;

/**
 * Shows one dictionary article (the parent of WordOfDayArticleFragment): the address given by
 * newInstance or loadArticle is read through its controller, whose links open in place.
 */
public class ArticleFragment extends AdBannerFragment {

    protected ArticleView articleView;
    protected ProgressListener progressListener;
    protected ArticleController controller;
    /** The user asked for a favourite before the headword was known: it is added once it is. */
    protected boolean favoritePending;
    protected ArticleController.ArticleCallback articleCallback;
    protected String articleUrl;

    public static ArticleFragment newInstance(String url) {
        Bundle args = new Bundle();
        args.putString("article-url", url);
        ArticleFragment fragment = new ArticleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.article_no_ad, container, false);
        articleView = (ArticleView) view.findViewById(R.id.article);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Falls back to "normal" when no text size is saved.
        articleView.setTextSize(prefs.getString("TextSize", "normal"));
        articleView.setZoomEnabled(true);

        // Given the saved state, the controller brings back its own article and history.
        controller = new FragmentArticleLoader(articleView, this, savedInstanceState);
        controller.setCallback(new ArticleController.ArticleCallback() {
            @Override
            public void onTitleChanged(String title) {
                // A star pressed before the headword was known is honoured now.
                if (favoritePending)
                    addToFavorites();
                addToHistory();
                if (articleCallback != null)
                    articleCallback.onTitleChanged(title);
            }

            @Override
            public void onPopupRequested() {
                if (articleCallback != null)
                    articleCallback.onPopupRequested();
            }
        });
        setHasOptionsMenu(true);
        // On recreation the controller has restored the article; opening articleUrl again would
        // replace any link followed since.
        if (savedInstanceState == null) {
            // A url from loadArticle, called before the view existed, wins over the argument.
            if (articleUrl == null && getArguments() != null)
                articleUrl = getArguments().getString("article-url");
            if (articleUrl != null)
                controller.openUrl(articleUrl);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The controller is null when the view was never created.
        if (controller != null)
            controller.saveState(outState);
    }

    /** Shows the article at url; before the view exists it is opened when the view is made. */
    public void loadArticle(String url) {
        articleUrl = url;
        if (controller != null)
            controller.openUrl(url);
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void setArticleCallback(ArticleController.ArticleCallback callback) {
        this.articleCallback = callback;
    }

    public boolean canGoBack() {
        return controller != null && controller.canGoBack();
    }

    public void goBack() {
        // Needs the view to exist; call only after canGoBack() returns true.
        controller.goBack();
    }

    public boolean hasTitle() {
        return controller != null && controller.getTitle() != null;
    }

    /** True when the bookmarks hold the article shown. */
    public boolean isFavorite() {
        return findBookmark(BookmarkManager.getBookmarkRoot(getActivity()), articleUrl) != null;
    }

    private static TreeNode findBookmark(TreeNode node, String url) {
        // A null url finds nothing. The node itself can match, and children are searched
        // depth-first in order.
        if (url == null || url.equals(node.getValue()))
            return url == null ? null : node;
        for (int i = 0; i < node.getChildCount(); i++) {
            TreeNode found = findBookmark(node.getChild(i), url);
            if (found != null)
                return found;
        }
        return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_article_wotd, menu);
    }

    /** The star: the article is bookmarked now, or once its headword is known. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menuFavorites)
            return super.onOptionsItemSelected(item);
        if (hasTitle())
            addToFavorites();
        else
            favoritePending = true;
        return true;
    }

    /** A pager shows one page at a time: that one's menu shows, and its word goes into Recent. */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Called on every change, hidden too; addToHistory ignores pages whose menu is hidden.
        addToHistory();
    }

    /** The article in view goes first into the search history (Recent), under its headword. */
    void addToHistory() {
        // setMenuVisibility can come before the fragment is attached or the title is known, so
        // each of these is checked.
        if (isMenuVisible() && hasTitle() && getActivity() != null) {
            SearchHistory history = SearchHistory.getInstance(getActivity());
            history.add(controller.getUrl(), controller.getTitle());
            history.save(getActivity());
        }
    }

    /** Adds the article shown to the bookmarks under its headword. */
    protected void addToFavorites() {
        // Cleared first so a later title change does not add the bookmark again.
        favoritePending = false;
        // No second bookmark for the same url.
        if (!isFavorite()) {
            // The bookmark holds the url the fragment was given, not controller.getUrl() as the
            // history does.
            BookmarkManager.getBookmarkRoot(getActivity()).addEntry(controller.getTitle(), articleUrl);
            BookmarkManager.persistBookmarks(getActivity());
        }
    }

    protected void setMenuItemColor(MenuItem item, int color) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            // mutate() keeps the tint off other users of the same drawable.
            icon = icon.mutate();
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            item.setIcon(icon);
        }
    }

    /** Told when an article starts and finishes loading (the pager's spinner, the audio button). */
    public interface ProgressListener {
        void onLoadStarted();

        void onLoadFinished();
    }

    /** The host's part: what the article cannot do itself. */
    public interface Listener {
        /** No article has the word of the address: the host offers what it can instead. */
        void onArticleNotFound(String term);

        /** A look-up of copied text resolved to url; the search field shows returnText. */
        void onClipboardLookup(String url, String returnText, boolean clipboardLookup);
    }
}
