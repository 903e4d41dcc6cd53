package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlerel.monetization.PremiumCardView;
import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.LoadingHelper;
import com.fenlerel.msdict.viewer.download.DictionaryManager;

import java.util.ArrayList;

/**
 * Articles side by side: a swipe shows the neighbouring headword. The search opens it with the
 * headwords around the one picked; WordOfDayFragment pages through days with its own adapter.
 */
public class ArticlePagerFragment extends AdBannerFragment implements ViewPager.OnPageChangeListener,
        View.OnClickListener, ArticleFragment.ProgressListener {

    protected Listener listener;
    protected ViewPager pager;
    protected ArticlePagerAdapter pagerAdapter;
    protected int position;
    protected String currentUrl;
    protected boolean firstLoad;
    /** While false, a page switch leaves the title and the current address alone. */
    protected boolean reportOnSwitch = true;
    protected Toolbar toolbar;
    protected TextView titleView;
    protected TextView swipeHint;
    protected ImageView audioIcon;
    protected ProgressBar audioProgress;
    protected ProgressBar loadProgress;
    protected FloatingActionButton shareButton;
    protected PremiumCardView premiumCard;

    public static ArticlePagerFragment newInstance(ArrayList<String> urls, int position) {
        Bundle args = new Bundle();
        args.putStringArrayList("urls", urls);
        args.putInt("position", position);
        ArticlePagerFragment fragment = new ArticlePagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /** As newInstance(urls, position), from the list the origin fragment shows. */
    public static ArticlePagerFragment newInstance(Fragment origin, ArrayList<String> urls, int position) {
        ArticlePagerFragment fragment = newInstance(urls, position);
        // Without an origin no target fragment is set; the request code is always 0.
        if (origin != null)
            fragment.setTargetFragment(origin, 0);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.article_pager, container, false);
        pager = (ViewPager) view.findViewById(R.id.pagerArticle);
        loadProgress = (ProgressBar) view.findViewById(R.id.progressLoadArticle);
        swipeHint = (TextView) view.findViewById(R.id.textSwipe);
        // The share button belongs to the activity's layout, not this one, so it may be null;
        // bindClickListeners checks for that.
        shareButton = (FloatingActionButton) getActivity().findViewById(R.id.fabShare);
        setupNativeAd((SmartNativeAd) view.findViewById(R.id.smartNativeAd));
        bindClickListeners();

        ArrayList<String> urls = getArguments().getStringArrayList("urls");
        pagerAdapter = new ArticlePagerAdapter(getChildFragmentManager(), urls, this);
        pager.addOnPageChangeListener(this);
        pager.setAdapter(pagerAdapter);
        // A saved position wins over the argument, so a recreated screen reopens at the page last
        // shown rather than the one first given.
        position = savedInstanceState != null ? savedInstanceState.getInt("position") : getArguments().getInt("position");
        pager.setCurrentItem(position);
        // Called directly because setCurrentItem does not report the page already current
        // (position 0 on a new pager), and currentUrl would stay null.
        onPageSelected(position);
        // The hint shows only when there is a neighbouring page to swipe to.
        swipeHint.setVisibility(urls.size() > 1 ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Kept on every page change by onPageSelected, so this is the page in view, not the one
        // first given.
        outState.putInt("position", position);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected void setupNativeAd(SmartNativeAd ad) {
        setNativeAd(ad);
    }

    /**
     * Each of these views may be null; only the ones that exist get this fragment as their click
     * listener.
     */
    protected void bindClickListeners() {
        if (shareButton != null)
            shareButton.setOnClickListener(this);
        if (premiumCard != null)
            premiumCard.setOnClickListener(this);
        if (audioIcon != null)
            audioIcon.setOnClickListener(this);
    }

    protected View getToolbarView() {
        return toolbar;
    }

    /** A toolbar stays in place (is not scrolled away) beside the list of a two-pane layout. */
    protected boolean isToolbarFixed() {
        // Fixed exactly when the layout is multi-pane.
        return isMultiPane();
    }

    /** The headword of the page shown, as its article gives it; null until it is loaded. */
    public String getCurrentTitle() {
        // Null before onCreateView builds the adapter, for a page that is not an ArticleFragment,
        // and while its controller is unset.
        Fragment f = pagerAdapter != null ? pagerAdapter.getCurrentFragment() : null;
        return f instanceof ArticleFragment && ((ArticleFragment) f).controller != null
                ? ((ArticleFragment) f).controller.getTitle() : null;
    }

    /** Whether the dictionary of the address has an audio server, whose sound icon then shows. */
    static boolean hasAudio(Context context, String url) {
        // A null address looks nothing up and gives false.
        DictionaryInfo info = url == null ? null : DictionaryManager.getInstance(context).findDictionary(FragmentArticleLoader.dictionaryOf(url), null);
        return info != null && info.getAudioUrl() != null;
    }

    /** The pager's own sound icon (the word of the day's) shows for the current page's dictionary. */
    protected void showAudioIcon() {
        if (audioIcon != null)
            audioIcon.setVisibility(hasAudio(getActivity(), currentUrl) ? View.VISIBLE : View.GONE);
    }

    /** Plays the headword shown, the icon turning to the progress while it plays. */
    void playCurrentWord(ImageView icon, ProgressBar progress) {
        String word = getCurrentTitle();
        // Nothing plays until the article has given its title.
        if (word != null)
            DictionaryManager.getInstance(getActivity()).enqueue(new SoundRequest(getActivity(), FragmentArticleLoader.dictionaryOf(currentUrl)
                    + "?audio&txt=" + Uri.encode(word), LoadingHelper.startProgress(getActivity(), icon, progress)));
    }

    @Override
    public void onClick(View view) {
        if (view == audioIcon) {
            playCurrentWord(audioIcon, audioProgress);
        } else if (view == shareButton && getCurrentTitle() != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, getCurrentTitle());
            startActivity(Intent.createChooser(share, null));
        } else if (premiumCard != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showGoPremium("Article_Card");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The position is always tracked for onSaveInstanceState; the address follows only while
        // reportOnSwitch is true.
        this.position = position;
        if (reportOnSwitch)
            currentUrl = pagerAdapter.getUrl(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // the hint has done its job once the user swipes
        if (state == ViewPager.SCROLL_STATE_DRAGGING && swipeHint != null)
            swipeHint.setVisibility(View.GONE);
    }

    @Override
    public void onLoadStarted() {
        if (loadProgress != null)
            loadProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadFinished() {
        if (loadProgress != null)
            loadProgress.setVisibility(View.GONE);
    }

    /** The host's part of the pager. */
    public interface Listener {
        /** Shows the articles of the addresses, at the one given. */
        void showArticles(ArrayList<String> urls, int initialPos);

        /** As showArticles, for a list opened from another screen. */
        void openArticles(ArrayList<String> urls, int initialPos);

        /** The page of that address is shown: the navigation bar takes its colour. */
        void applyNavigationBarColor(String url);
    }
}
