/*
 * Shows the word-of-the-day article for one date as a single page of the word-of-the-day pager.
 * The date comes from the "date" argument or from saved state and is kept in a Calendar.
 * onCreateView builds the article view and its loader, then asks WordOfTheDayLoader for that
 * date's URL when the access rules allow it. When the URL arrives it is stored, reported to an
 * optional ArticleListener and loaded into the article view. The options menu offers favorites,
 * share and font size; favorites and share stay hidden until a title is known.
 */
package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.fenlerel.msdict.misc.AdHelper;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.msdict.viewer.wotd.WordAvailability;
import com.fenlerel.msdict.viewer.wotd.WordCallback;
import com.fenlerel.msdict.viewer.wotd.WordOfTheDayLoader;
import com.fenlerel.msdict.viewer.wotd.WordResult;

import java.util.Calendar;

/**
 * Used in Word of the day section
 */
public class WordOfDayArticleFragment extends ArticleFragment {

    /**
     * Starts at the current time, so a fragment created without a "date" argument or a saved date
     * shows today's word.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Set by the parent pager only while this page's URL is still unknown; when it is null, URL
     * arrivals are not reported.
     */
    private ArticleListener articleListener;

    /**
     * Stores the date as epoch milliseconds under "date", the same key that onCreate and
     * onSaveInstanceState use.
     */
    public static WordOfDayArticleFragment newInstance(long date) {
        Bundle args = new Bundle();
        args.putLong("date", date);

        WordOfDayArticleFragment result = new WordOfDayArticleFragment();
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A new fragment takes its date from the arguments; a recreated one uses the saved date,
        // which onSaveInstanceState always writes.
        if (savedInstanceState == null) {
            if (getArguments() != null && getArguments().containsKey("date")) {
                calendar.setTimeInMillis(getArguments().getLong("date"));
            }
        } else {
            if (savedInstanceState.containsKey("date")) {
                calendar.setTimeInMillis(savedInstanceState.getLong("date"));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Resets the shared static counter in WordAvailability each time this page builds its
        // view.
        WordAvailability.skipCount = 0;

        View view = inflateArticleLayout(inflater, container);
        articleView = (ArticleView) view.findViewById(R.id.article);
        articleView.setProgressListener(progressListener);

        // The controller must be assigned before setupArticleView runs, because that method may
        // call controller.openUrl.
        controller = new FragmentArticleLoader(articleView, this, savedInstanceState);
        controller.setCallback(new ArticleController.ArticleCallback() {
            @Override
            public void onTitleChanged(String title) {
                // A favorite requested before the article had a title is completed once the title
                // arrives.
                if (favoritePending)
                    addToFavorites();

                if (articleCallback != null)
                    articleCallback.onTitleChanged(title);
            }

            @Override
            public void onPopupRequested() {
                ((MainActivity) getActivity()).showGoPremium("Article_Popup");
            }
        });

        setupArticleView(savedInstanceState);

        boolean freeAccess = MSDictApp.hasFullAccess(getActivity());
        boolean subscription = MSDictApp.isSubscribed(getActivity());
        DictionaryManager dm = DictionaryManager.getInstance(getActivity());

        // The word loads if any one of these holds: full access, a subscription, a non-premium
        // dictionary, a network connection or premium status. For example, a premium dictionary
        // used offline with none of the access flags leaves the page empty and without an options
        // menu.
        if (freeAccess || subscription || !dm.isPremiumDictionary() || NetworkUtils.isConnected(getActivity()) || MSDictApp.isPremium(getActivity())) {
            loadWordOfDay(calendar);
            setHasOptionsMenu(true);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Lets onCreate restore this page's date after recreation instead of the argument date.
        outState.putLong("date", calendar.getTimeInMillis());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_article_wotd, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem favoritesItem = menu.findItem(R.id.menuFavorites);
        MenuItem shareItem = menu.findItem(R.id.menuShare);
        MenuItem fontSizeItem = menu.findItem(R.id.menuFontSize);

        // With no title there is nothing to favorite or share, so both items are hidden, while
        // font size stays visible.
        if (hasTitle()) {
            if (isFavorite()) {
                favoritesItem.setIcon(ThemeDrawables.getStarActive(getActivity()));
            } else {
                favoritesItem.setIcon(ThemeDrawables.getStarInactiveWotd(getActivity()));
            }
        } else {
            favoritesItem.setVisible(false);
            shareItem.setVisible(false);
        }
        // In the dark theme all three icons are tinted white, including any that were hidden
        // above.
        if(ThemeActivity.isDarkTheme(getActivity())) {
            setMenuItemColor(favoritesItem, Color.WHITE);
            setMenuItemColor(shareItem, Color.WHITE);
            setMenuItemColor(fontSizeItem, Color.WHITE);
        }
    }

    /**
     * The ad layout is used only when ads are enabled and a dictionary is selected; in every other
     * case the ad-free layout is used.
     */
    private View inflateArticleLayout(LayoutInflater inflater, ViewGroup container) {
        DictionaryManager dm = DictionaryManager.getInstance(getActivity());
        boolean dictionaryExists = dm.getSelectedKey() != null;
        if (AdHelper.isAdsEnabled(getActivity()) && dictionaryExists) {
            return inflater.inflate(R.layout.article, container, false);
        }

        return inflater.inflate(R.layout.article_no_ad, container, false);
    }

    private void setupArticleView(Bundle savedInstanceState) {
        // Intentionally empty click handler
        articleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        articleView.setZoomEnabled(true);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        // Falls back to "normal" when no TextSize preference is stored.
        String articleSizeName = prefs.getString("TextSize", "normal");
        articleView.setTextSize(articleSizeName);

        // An "article-url" argument is opened only on first creation; newInstance sets only
        // "date", so pages built through it skip this.
        if (savedInstanceState == null && getArguments() != null) {
            String articleUrl = getArguments().getString("article-url");
            if (articleUrl != null) {
                controller.openUrl(articleUrl);
            }
        }
    }

    private void loadWordOfDay(Calendar calendar) {
        // Skips loading when the fragment is not attached, since the loader is given getActivity()
        // as its context.
        if (isAdded()) {
            this.calendar = calendar;
            WordOfTheDayLoader.load(new WordCallback() {
                @Override
                public void onWordLoaded(WordResult wordResult) {
                }

                @Override
                public void onUrlLoaded(String url) {
                    // The URL goes into the inherited articleUrl field, then the listener is told,
                    // then the article is loaded.
                    articleUrl = url;
                    if (articleListener != null)
                        articleListener.onArticleChanged(url, WordOfDayArticleFragment.this);
                    loadArticle(url);
                }
            }, getActivity(), calendar);
        }
    }

    /**
     * Passing null stops URL notifications; the parent pager does this once it already knows the
     * page's URL.
     */
    public void setArticleListener(ArticleListener listener) {
        this.articleListener = listener;
    }

    public interface ArticleListener {
        void onArticleChanged(String url, ArticleFragment fragment);
    }

}
