/*
 * Builds and drives a home screen of cards: a word-of-the-day card with date navigation, an info
 * note and audio, a recent-searches card, a premium promo card and several optional cards.
 * onCreate restores the shown date and URLs. onCreateView finds or inflates each card and routes
 * most clickable views to the single onClick dispatcher. onViewCreated either loads the day's word
 * at once or registers with MainActivity so that onDone loads it once the dictionary manager is
 * ready. WordOfTheDayLoader supplies the title and article URL, an enqueued WotdArticleCallback
 * fills the subtitle and finds a sound URI, and playSound resolves that URI against the stored
 * article URL. In multi-pane layouts, layoutCards redistributes the optional cards across frames 4
 * to 8 whenever a visibility rule may have changed.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.fenlerel.msdict.misc.DialogHelper;
import com.fenlerel.config.AppSettings;
import com.fenlerel.format.HtmlNode;
import com.fenlerel.msdict.AudioPlayer;
import com.fenlerel.msdict.LoadingHelper;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.activation.OfferManager;
import com.fenlerel.msdict.location.Url;
import com.fenlerel.msdict.misc.DisplayUtils;
import com.fenlerel.msdict.misc.NightModeUtils;
import com.fenlerel.monetization.PremiumCardManager;
import com.fenlerel.monetization.PremiumCardView;
import com.fenlerel.monetization.PromoTracker;
import com.fenlerel.msdict.viewer.dialogs.ShareAppDialog;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.PreviewRequest;
import com.fenlerel.msdict.viewer.text.TextHelper;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.wotd.WordAvailability;
import com.fenlerel.msdict.viewer.wotd.WordCallback;
import com.fenlerel.msdict.viewer.wotd.WordOfTheDay;
import com.fenlerel.msdict.viewer.wotd.WordOfTheDayLoader;
import com.fenlerel.msdict.viewer.wotd.WordResult;
import com.fenlerel.msdict.viewer.views.SearchView;

import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.StringTokenizer;

/**
 * Acts as the click listener for its own views, as the banner's listener and as the
 * dictionary-manager callback. Many methods cast getActivity() to MainActivity without a check, so
 * the hosting activity is expected to be one.
 */
public class HomeFragment extends AdBannerFragment implements View.OnClickListener, OxfordBanner.BannerListener,
        DictionaryManager.Callback {

    /**
     * Implemented by the hosting activity when it handles removing ads. Both the no-ads menu item
     * and the no-ads card forward to it.
     */
    public interface OnNoAdsListener {
        void onNoAdsClicked();
    }

    // saved state
    private long dateMillis;
    /**
     * Taken from DictionaryManager on a fresh start and carried through saved state across
     * recreation.
     */
    private String adUnitId;
    /**
     * Audio URI found in the last loaded article by WotdArticleCallback. It may be relative;
     * playSound resolves it against wotdUrl.
     */
    private String soundUrl;
    /**
     * Article URL of the word currently shown. loadWotd clears it so a stale base is not used
     * before the new URL arrives, and loadWotdArticle sets it again.
     */
    private String wotdUrl;

    // wotd card
    private CardView wotdCard;
    private ImageView wotdIcon;
    private ImageView wotdInfoButton;
    private ImageView wotdSoundButton;
    private ProgressBar wotdSoundProgress;
    private TextView wotdLabel;
    private TextView wotdTitle;
    private TextView wotdSubtitle;
    private TextView wotdDate;
    private ImageView wotdLeftButton;
    private ImageView wotdRightButton;

    // recent words
    private CardView recentCard;
    private ProgressBar recentProgress;
    private ImageView recentIcon;
    private TextView recentLabel;
    private TextView recentSeeAll;
    private LinearLayout recentWords;

    // lookup card
    private CardView lookupCard;

    private CardView translatorCard;
    private CardView hindiCard;
    private PremiumCardView cardAds;
    private CardView inviteCard;
    private CardView rateCard;
    private CardView noAdsCard;
    private TextView noAdsSubtitle;

    /**
     * Reset on every onResume, so the promo listener records at most one card-shown event per
     * resume however often it fires.
     */
    private boolean adShown;
    private PremiumCardManager adLoader;
    private OxfordBanner oxfordBanner;
    private OnNoAdsListener noAdsListener;
    /**
     * The pending audio request, kept so that the next sound tap can dequeue it before enqueueing
     * a new one.
     */
    private PreviewRequest soundCallback;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fresh start takes the current time as the shown date. A restore reads each key only
        // when the bundle contains it and otherwise leaves the field at its default.
        if (savedInstanceState == null) {
            dateMillis = Calendar.getInstance().getTimeInMillis();
            adUnitId = DictionaryManager.getInstance(getActivity()).getAdUnitId();
        }
        else {
            if (savedInstanceState.containsKey("date-millis"))
                dateMillis = savedInstanceState.getLong("date-millis");
            if (savedInstanceState.containsKey("ad-unit-id"))
                adUnitId = savedInstanceState.getString("ad-unit-id");
            if (savedInstanceState.containsKey("sound-url")) {
                soundUrl = savedInstanceState.getString("sound-url");
            }
            if (savedInstanceState.containsKey("wotd-url")) {
                wotdUrl = savedInstanceState.getString("wotd-url");
            }
        }

        adLoader = new PremiumCardManager();
        // The listener is the hosting activity only when it implements the interface. Otherwise it
        // stays null, and both the menu item and the card then ignore the no-ads action.
        if (getActivity() instanceof  OnNoAdsListener) {
            noAdsListener = (OnNoAdsListener) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.home, container, false);

        // Each create*Card helper returns either the card already present in the layout or a fresh
        // copy inflated into its frame placeholder. The lookups below therefore search the
        // returned card, not the root view.
        wotdCard = createWotdCard(rootView, inflater);
        wotdIcon = (ImageView) wotdCard.findViewById(R.id.imageWotdIcon);
        wotdInfoButton = (ImageView) wotdCard.findViewById(R.id.imageWotdInfo);
        wotdSoundButton = (ImageView) wotdCard.findViewById(R.id.imageWotdSound);
        wotdSoundProgress = (ProgressBar) wotdCard.findViewById(R.id.imageWotdSoundProgress);
        wotdLabel = (TextView) wotdCard.findViewById(R.id.textWotdLabel);
        wotdTitle = (TextView) wotdCard.findViewById(R.id.textWotdTitle);
        wotdSubtitle = (TextView) wotdCard.findViewById(R.id.textWotdSubtitle);
        wotdDate = (TextView) wotdCard.findViewById(R.id.textWotdDate);
        wotdLeftButton = (ImageView) wotdCard.findViewById(R.id.imageWotdLeft);
        wotdRightButton = (ImageView) wotdCard.findViewById(R.id.imageWotdRight);
        // Arrows come themed from ThemeDrawables. Every tappable view gets its own
        // getRippleDrawable call instead of one shared instance.
        wotdLeftButton.setImageDrawable(ThemeDrawables.getLeftArrow(getActivity()));
        wotdRightButton.setImageDrawable(ThemeDrawables.getRightArrow(getActivity()));
        wotdIcon.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        wotdInfoButton.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        wotdSoundButton.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        wotdLabel.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        wotdTitle.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        wotdSubtitle.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        wotdDate.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        wotdLeftButton.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        wotdRightButton.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));

        recentCard = createRecentCard(rootView, inflater);
        recentProgress = (ProgressBar) recentCard.findViewById(R.id.progressRecent);
        recentIcon = (ImageView) recentCard.findViewById(R.id.imageRecentIcon);
        recentLabel = (TextView) recentCard.findViewById(R.id.textRecentLabel);
        recentSeeAll = (TextView) recentCard.findViewById(R.id.textRecentSeeAll);
        recentWords = (LinearLayout) recentCard.findViewById(R.id.linearRecentWords);
        recentIcon.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        recentLabel.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        recentSeeAll.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        recentWords.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));

        lookupCard = createLookupCard(rootView, inflater);
        translatorCard = createTranslatorCard(rootView, inflater);
        hindiCard = createHindiCard(rootView, inflater);
        // The premium promo card is built by PremiumCardView from the root view rather than looked
        // up. loadAds fills its content later.
        cardAds = new PremiumCardView(getActivity(), rootView, true);
        inviteCard = createInviteCard(rootView, inflater);
        rateCard = createRateCard(rootView, inflater);
        noAdsCard = createNoAdsCard(rootView, inflater);
        noAdsSubtitle = (TextView) noAdsCard.findViewById(R.id.textNoAdsSubtitle);

        // The subtitle template receives the ad-free day count as its format argument, so a count
        // of 7 shows as 7 in the card text.
        int adFreeDays = AppSettings.getAdFreeDaysOffice();
        String text = String.format(getString(R.string.card_no_ads_subtitle), adFreeDays);
        noAdsSubtitle.setText(text);

        // The no-ads card is bound here. bindClickListeners does not cover it, so this line is its
        // only click wiring.
        noAdsCard.setOnClickListener(this);
        if (!AppSettings.isHomeRateEnabled()) {
            rateCard.setVisibility(View.GONE);
        }

        // The banner receives this fragment, which is how onMoreDictionariesClicked and the menu's
        // more-dictionaries item reach it.
        oxfordBanner = new OxfordBanner(this, rootView);

        // Menu participation is needed before onCreateOptionsMenu and onPrepareOptionsMenu run.
        // The activity is then told that the fragment's views exist.
        setHasOptionsMenu(true);
        ((MainActivity) getActivity()).onFragmentReady();

        // Runs last, after every view field above has been assigned; views left null are skipped
        // by bindClickListeners.
        bindClickListeners();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Loads the word only when the manager is ready and the device is online. Otherwise
        // MainActivity calls onDone later. If the activity is not a MainActivity, nothing is
        // loaded here.
        DictionaryManager dm = DictionaryManager.getInstance(getActivity());
        if (dm.isReady() && NetworkUtils.isConnected(getActivity())) {
            loadWotd(dateMillis);
        }
        else if (getActivity() instanceof MainActivity) {
            // wait for main activity to initialize dictionary manager
            ((MainActivity) getActivity()).setDictionaryCallback(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshed on every resume because other screens change the toolbar, the search history
        // and the banner state in between.
        refreshMainActivity();
        loadRecentWords();
        oxfordBanner.updateVisibility();

        // Clearing the flag before loadAds lets the first promo shown after this resume be
        // tracked.
        adShown = false;
        loadAds();

        // The lookup card is hidden when the system theme is not supported; layoutCards applies
        // the same test when placing it in multi-pane frames.
        if (!NightModeUtils.isSystemThemeSupported(getActivity())) {
            lookupCard.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // All four values are written even when null. onCreate's containsKey checks then succeed
        // and restore the null.
        outState.putLong("date-millis", dateMillis);
        outState.putString("ad-unit-id", adUnitId);
        outState.putString("sound-url", soundUrl);
        outState.putString("wotd-url", wotdUrl);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void perform() {
        // Every perform pass re-runs card layout, so the multi-pane arrangement follows the
        // current settings.
        super.perform();
        layoutCards();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The home toolbar menu exists only where premium is supported. refreshMainActivity
        // narrows the search-bar margin in that same case.
        if (AppSettings.isPremiumSupported()) {
            inflater.inflate(R.menu.toolbar_home, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Re-evaluated on each invalidateOptionsMenu call, made from onAdsRefreshed and
        // setBannerVisible, so the no-ads item disappears once no offer is available.
        if (! OfferManager.isOfferAvailable(getActivity())) {
            menu.removeItem(R.id.menuNoAds);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // The more-dictionaries item counts as handled even when the banner has no listener. A
        // no-ads tap with a null listener falls through to the superclass.
        if (item.getItemId() == R.id.menuMoreDictionaries) {
            if (oxfordBanner != null && oxfordBanner.getListener() != null) {
                oxfordBanner.getListener().onMoreDictionariesClicked();
                PromoTracker.logAnalyticsEvent(getActivity(), "Home_Icon_More_Dicts");
            }
        }
        else if (item.getItemId() == R.id.menuNoAds && noAdsListener != null) {
            noAdsListener.onNoAdsClicked();
            PromoTracker.logAnalyticsEvent(getActivity(), "Home_Icon_No_Ads");
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onAdsRefreshed() {
        // Checking isAdded keeps loadAds and invalidateOptionsMenu from running when the fragment
        // has no activity.
        super.onAdsRefreshed();
        if (isAdded()) {
            loadAds();
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    protected void refreshMainActivity() {
        ((MainActivity) getActivity()).prepareToolbar();
        ((MainActivity) getActivity()).setDrawerEnabled(true);
        ((MainActivity) getActivity()).updateToolbar();
        ((MainActivity) getActivity()).setSearchVisible(true);
        // Restores the toolbar, drawer, title, search view, search bar and header that other
        // screens may have changed.
        getActivity().setTitle(MSDictApp.getAppTitle(getActivity()));

        SearchView searchView = ((MainActivity) getActivity()).getSearchView();
        ((MainActivity) getActivity()).setupSearchView(searchView);
        ((MainActivity) getActivity()).getSearchBar().setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).getHeaderView().setVisibility(View.VISIBLE);

        // Only single-pane layouts adjust the margin: 16dp when the premium menu is present and
        // 64dp otherwise.
        if (!DisplayUtils.isMultiPaneLayout(getActivity())) {
            if (AppSettings.isPremiumSupported()) {
                ((MainActivity) getActivity()).setSearchBarMargin((int) DisplayUtils.dpToPx(16.0F));
            } else {
                ((MainActivity) getActivity()).setSearchBarMargin((int) DisplayUtils.dpToPx(64.0F));
            }
        }
    }

    /**
     * Requires the settings flag plus either translator support or translator-partner status from
     * MSDictApp.
     */
    private boolean shouldShowTranslator() {
        return AppSettings.isEnabledTranslatorCard()
                && (MSDictApp.supportsTranslatorCard(getActivity()) || MSDictApp.isTranslatorPartner(getActivity()));
    }

    /**
     * Hidden for good once the user closes the card, which stores hindi_closed as true. It also
     * needs eligibility and the settings flag, and it is never shown in the Hindi app itself.
     */
    private boolean shouldShowHindi() {
        boolean closed = PreferenceManager.getDefaultSharedPreferences(getActivity()).
                getBoolean("hindi_closed", false);
        return MSDictApp.isHindiPromoEligible(getActivity()) && !closed && AppSettings.isHindiCardEnabled()
                && !MSDictApp.isHindiApp(getActivity());
    }

    /**
     * Advances through the frames in the order 4, 5, 6, 7, 8. For example frame6 returns frame7,
     * while frame8 or any unlisted frame returns itself, so later cards stack into the last frame.
     */
    private FrameLayout nextCardLayout(FrameLayout card,
                                       FrameLayout card1, FrameLayout card2, FrameLayout card3,
                                       FrameLayout card4, FrameLayout card5) {
        FrameLayout next = card;

        if (card == card1) {
            next = card2;
        } else if (card == card2) {
            next = card3;
        } else if (card == card3) {
            next = card4;
        } else if (card == card4) {
            next = card5;
        }

        return next;
    }

    /**
     * Uses the card from the root layout unless the layout has a frameCard8 placeholder. In that
     * case a new card is inflated and added there, and that copy is returned.
     */
    private CardView createInviteCard(View root, LayoutInflater inflater) {
        CardView card = (CardView) root.findViewById(R.id.cardInviteFriends);
        FrameLayout frame = (FrameLayout) root.findViewById(R.id.frameCard8);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_invite_friends, frame, false);
            frame.addView(card);
        }
        ((LinearLayout) root.findViewById(R.id.linearInviteFriendsMain)).
                setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        return card;
    }

    /**
     * Same pattern as the invite card, using frameCard5. The ripple goes onto the inner layout
     * found from the root.
     */
    private CardView createLookupCard(View root, LayoutInflater inflater) {
        CardView card = (CardView) root.findViewById(R.id.cardLookup);
        FrameLayout frame = (FrameLayout) root.findViewById(R.id.frameCard5);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_lookup, frame, false);
            frame.addView(card);
        }
        ((LinearLayout) root.findViewById(R.id.linearLookupMain)).
                setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        return card;
    }

    /**
     * Same pattern using frameCard6. onCreateView reads the subtitle from the returned card.
     */
    private CardView createNoAdsCard(View root, LayoutInflater inflater) {
        CardView card = (CardView) root.findViewById(R.id.cardNoAds);
        FrameLayout frame = (FrameLayout) root.findViewById(R.id.frameCard6);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_no_ads, frame, false);
            frame.addView(card);
        }
        ((LinearLayout) root.findViewById(R.id.linearNoAdsMain)).
                setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        return card;
    }

    /**
     * Same pattern using frameCard7. The card is hidden in onCreateView when home rating is
     * disabled.
     */
    private CardView createRateCard(View root, LayoutInflater inflater) {
        CardView card = (CardView) root.findViewById(R.id.cardRate);
        FrameLayout frame = (FrameLayout) root.findViewById(R.id.frameCard7);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_rate, frame, false);
            frame.addView(card);
        }
        ((LinearLayout) root.findViewById(R.id.linearRateMain)).
                setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        return card;
    }

    /**
     * Same pattern using frameCard2; ripples are set in onCreateView.
     */
    private CardView createRecentCard(View root, LayoutInflater inflater) {
        CardView card = (CardView) root.findViewById(R.id.cardRecent);
        FrameLayout frame = (FrameLayout) root.findViewById(R.id.frameCard2);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_recent, frame, false);
            frame.addView(card);
        }
        return card;
    }

    /**
     * Same pattern using frameCard4. This only ever makes the card visible. layoutCards later
     * hides it when the rule is false.
     */
    private CardView createTranslatorCard(View root, LayoutInflater inflater) {
        CardView card = (CardView) root.findViewById(R.id.cardTranslator);
        FrameLayout frame = (FrameLayout) root.findViewById(R.id.frameCard4);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_translator, frame, false);
            frame.addView(card);
        }
        if (shouldShowTranslator()) {
            card.setVisibility(View.VISIBLE);
        }
        return card;
    }

    private CardView createHindiCard(final View root, LayoutInflater inflater) {
        CardView card = (CardView) root.findViewById(R.id.cardHindi);
        // Uses frameCard4, like the translator card. When both are inflated, frame 4 holds both
        // until layoutCards clears the frames and places them in turn.
        FrameLayout frame = (FrameLayout) root.findViewById(R.id.frameCard4);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_hindi, frame, false);
            frame.addView(card);
        }
        if (shouldShowHindi()) {
            card.setVisibility(View.VISIBLE);
        }

        // Closing stores the preference first, so shouldShowHindi returns false in the layoutCards
        // call that follows and in later sessions.
        ImageView close = (ImageView) root.findViewById(R.id.imageClose);
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putBoolean("hindi_closed", true)
                            .apply();
                    CardView hindiCardView = (CardView) root.findViewById(R.id.cardHindi);
                    hindiCardView.setVisibility(View.GONE);
                    layoutCards();
                }
            });
        }

        ((RelativeLayout) root.findViewById(R.id.relativeHindi)).
                setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
        return card;
    }

    private CardView createWotdCard(View root, LayoutInflater inflater) {
        CardView card = (CardView) root.findViewById(R.id.cardWotd);
        FrameLayout frame = (FrameLayout) root.findViewById(R.id.frameCard1);
        if (frame != null) {
            card = (CardView) inflater.inflate(R.layout.card_wotd, frame, false);
            frame.addView(card);
        }
        return card;
    }

    /**
     * The referrer's utm_source defaults to the app id. It is replaced by the URL-encoded app
     * name, and the id is kept only if encoding throws.
     */
    private void openMarket(String bundleId) {
        String utmSource = MSDictApp.getAppId(getActivity());
        try {
            utmSource = URLEncoder.encode(getString(R.string.app_name), "utf-8");
        }
        catch (Exception ex) {}

        // The referrer value is itself percent-encoded: %3D stands for = and %26 for &, so the
        // whole referrer stays one query parameter of the market URI.
        Uri uri = Uri.parse("market://details?id=" + bundleId + "&referrer=" +
                "utm_source%3D" + utmSource + "%26" + "utm_medium%3DDictInstallApps%26utm_campaign%3DHomeScreenCard");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // A device with no activity for the market URI makes startActivity throw; the exception is
        // only printed.
        try {
            startActivity(intent);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds the recent-words row from the start of the search history each time, showing at
     * most 10 entries joined by commas.
     */
    private void loadRecentWords() {
        recentProgress.setVisibility(View.VISIBLE);

        SearchHistory sh = SearchHistory.getInstance(getActivity());
        int count = sh.size();
        int maxWords = 10;
        // With 3 history entries, maxWords becomes 3. With 25 entries, it stays 10.
        maxWords = Math.min(count, maxWords);

        // Old views are removed first, because onResume calls this again and would otherwise
        // duplicate the words.
        recentWords.removeAllViews();
        if (count > 0) {
            String all = "";
            for (int i = 0; i < maxWords; i++) {
                String word = sh.getEntry(i).getDisplayText();
                TextView textView = new TextView(getActivity());
                textView.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
                textView.setTextSize(22);
                textView.setTextColor(ThemeDrawables.getWordsTextColor(getActivity()));
                textView.setTypeface(null, Typeface.BOLD);
                textView.setMaxLines(1);

                // Every word except the last shown gets a trailing comma and space. The running
                // total in all is used to measure line length.
                if (i < maxWords - 1) {
                    word += ", ";
                }
                all += word;
                TextHelper.setText(textView, word, TextHelper.FontSize.Smaller);

                // The tag holds the history position. The click handler reads it back to open that
                // entry through showRecent.
                textView.setTag(i);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = (int) view.getTag();
                        ((MainActivity) getActivity()).showRecent(null, position);
                    }
                });

                recentWords.addView(textView);

                // truncate the last visible word once the line gets too long
                if (all.length() > 35) {
                    int overflow = all.length() - 35;
                    overflow += "...".length();
                    int left = word.length() - overflow;
                    if (left >= 0) {
                        String truncated = word.substring(0, left) + "...";
                        TextHelper.setText(textView, truncated, TextHelper.FontSize.Smaller);
                    }
                    break;
                }
            }
        }
        else {
            // An empty history shows a single placeholder text view instead of words.
            TextView textView = new TextView(getActivity());
            textView.setText("No recent words.");
            textView.setBackground(ThemeDrawables.getRippleDrawable(getActivity(), R.attr.color_background_wotd));
            recentWords.addView(textView);
        }

        recentProgress.setVisibility(View.GONE);
    }

    /**
     * Acts only in multi-pane layouts with an attached view. It empties frames 4 to 8 and refills
     * them in a fixed order, skipping each card whose rule is false. The visibility updates at the
     * end run in every layout.
     */
    private void layoutCards() {
        if (isMultiPane()) {
            View root = getView();
            if (root != null) {
                FrameLayout frame4 = (FrameLayout) root.findViewById(R.id.frameCard4);
                FrameLayout frame5 = (FrameLayout) root.findViewById(R.id.frameCard5);
                FrameLayout frame6 = (FrameLayout) root.findViewById(R.id.frameCard6);
                FrameLayout frame7 = (FrameLayout) root.findViewById(R.id.frameCard7);
                FrameLayout frame8 = (FrameLayout) root.findViewById(R.id.frameCard8);
                // Cards must be detached before they are added again, since a view may have only
                // one parent. Clearing all frames first allows each card to move.
                if (frame4 != null) frame4.removeAllViews();
                if (frame5 != null) frame5.removeAllViews();
                if (frame6 != null) frame6.removeAllViews();
                if (frame7 != null) frame7.removeAllViews();
                if (frame8 != null) frame8.removeAllViews();
                // Placement starts at frame 4 and advances only after a card is added, so the
                // shown cards fill consecutive frames without gaps.
                FrameLayout next = frame4;

                if (shouldShowTranslator()) {
                    frame4.addView(translatorCard);
                    next = nextCardLayout(next, frame4, frame5, frame6, frame7, frame8);
                }

                if (shouldShowHindi()) {
                    next.addView(hindiCard);
                    next = nextCardLayout(next, frame4, frame5, frame6, frame7, frame8);
                }

                if (NightModeUtils.isSystemThemeSupported(getActivity())) {
                    next.addView(lookupCard);
                    next = nextCardLayout(next, frame4, frame5, frame6, frame7, frame8);
                }

                if (OfferManager.isOfferAvailable(getActivity())) {
                    next.addView(noAdsCard);
                    next = nextCardLayout(next, frame4, frame5, frame6, frame7, frame8);
                }

                if (AppSettings.isHomeRateEnabled()) {
                    next.addView(rateCard);
                    next = nextCardLayout(next, frame4, frame5, frame6, frame7, frame8);
                }

                // The invite card is shown only when a store URL prefix exists. It is placed last,
                // so the frame pointer is not advanced.
                if (AppSettings.getStoreUrlPrefix() != null) {
                    next.addView(inviteCard);
                }
            }
        }
        // Visibility is set again in every layout because the create helpers only ever turn cards
        // on.
        translatorCard.setVisibility(shouldShowTranslator() ? View.VISIBLE : View.GONE);
        hindiCard.setVisibility(shouldShowHindi() ? View.VISIBLE : View.GONE);
        rateCard.setVisibility(AppSettings.isHomeRateEnabled() ? View.VISIBLE : View.GONE);
        inviteCard.setVisibility(AppSettings.getStoreUrlPrefix() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Every view routes to onClick, which tells them apart by identity. Each view except cardAds
     * is null-checked before binding.
     */
    private void bindClickListeners() {
        if (wotdIcon != null) {
            wotdIcon.setOnClickListener(this);
        }
        if (wotdInfoButton != null) {
            wotdInfoButton.setOnClickListener(this);
        }
        if (wotdSoundButton != null) {
            wotdSoundButton.setOnClickListener(this);
        }
        if (wotdLabel != null) {
            wotdLabel.setOnClickListener(this);
        }
        if (wotdTitle != null) {
            wotdTitle.setOnClickListener(this);
        }
        if (wotdSubtitle != null) {
            wotdSubtitle.setOnClickListener(this);
        }
        if (wotdLeftButton != null) {
            wotdLeftButton.setOnClickListener(this);
        }
        if (wotdRightButton != null) {
            wotdRightButton.setOnClickListener(this);
        }

        if (recentIcon != null) {
            recentIcon.setOnClickListener(this);
        }
        if (recentLabel != null) {
            recentLabel.setOnClickListener(this);
        }
        if (recentSeeAll != null) {
            recentSeeAll.setOnClickListener(this);
        }

        if (lookupCard != null) {
            lookupCard.setOnClickListener(this);
        }
        if (translatorCard != null) {
            translatorCard.setOnClickListener(this);
        }
        if (hindiCard != null) {
            hindiCard.setOnClickListener(this);
        }
        // cardAds needs no null check because onCreateView constructs it unconditionally before
        // this runs.
        cardAds.setOnClickListener(this);
        if (inviteCard != null) {
            inviteCard.setOnClickListener(this);
        }
        if (rateCard != null) {
            rateCard.setOnClickListener(this);
        }
    }

    /**
     * The listener may fire more than once per resume. adShown lets only the first event reach
     * PromoTracker.
     */
    private void loadAds() {
        adLoader.showCard(getActivity(), cardAds, new PremiumCardManager.PromoListener() {
            @Override
            public void onPromoShown(String eventName) {
                if (!adShown) {
                    PromoTracker.trackCardShown(getActivity(), eventName);
                    adShown = true;
                }
            }
        });
    }

    /**
     * Shows a static note dialog that closes on OK.
     */
    private void showWordOfDayNote() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.word_day_note_dialog_title)
               .setMessage(R.string.word_day_note_dialog_text)
               .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                   @Override public void onClick(DialogInterface dialog, int which) {
                       dialog.dismiss();
                   }
               })
               .show();
    }

    /**
     * The right button state here uses the date before the shift; loadWotd then calls
     * updateNavButtons with the new date. When the day after the shown date is after the current
     * time, the right button is disabled, which stops navigation into the future.
     */
    private void shiftWotdDate(int amount) {
        Calendar today = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(dateMillis);
        next.add(Calendar.DAY_OF_MONTH, 1); // increment one day to check right button status
        if (next.after(today)){
            wotdRightButton.setEnabled(false);
        } else {
            wotdRightButton.setEnabled(true);
        }
        // Resets the shared WordAvailability skip counter before a different date is requested.
        WordAvailability.skipCount=0;
        // One day is 24 * 60 * 60 * 1000 = 86,400,000 ms, so amount -1 moves back by exactly that
        // many milliseconds; the product still fits in an int for amounts of ±1.
        dateMillis += amount * 24 * 60 * 60 * 1000;
        loadWotd(dateMillis);
    }

    /**
     * If the shown date plus one calendar day falls after now, that is, the shown date is today,
     * the forward button is disabled.
     */
    private void updateNavButtons(long dateMillis){
        Calendar today = Calendar.getInstance();
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(dateMillis);
        next.add(Calendar.DAY_OF_MONTH, 1);
        if (next.after(today)){
            wotdRightButton.setEnabled(false);
        } else {
            wotdRightButton.setEnabled(true);
        }

    }

    /**
     * Clears the URL, shows the date with empty texts and updates navigation. It then asks
     * WordOfTheDayLoader for the word, which answers through one of the two callbacks below.
     */
    private void loadWotd(long dateMillis) {
        wotdUrl = null;
        showDate(dateMillis);
        updateNavButtons(dateMillis);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);

        WordOfTheDayLoader.load(new WordCallback() {
            /**
             * Called with the word whose article should be shown for the requested date.
             * @param url, the url of the article that can be loaded
             */
            @Override
            public void onUrlLoaded(String url) {
                // An index of -1 means the URL maps to no word, and the title is then left for
                // WotdArticleCallback to fill.
                int index = DictionaryManager.getInstance(getActivity()).parseIndex(url);
                if (index != -1) {
                    final String title = DictionaryManager.getInstance(getActivity()).getWord(index);
                    // onUrlLoaded may be called off the main thread, so the title is set
                    // through a main-looper post. The index lookup must return something other
                    // than -1 for a title to be set at all.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override public void run() {
                            if (title != null) {
                                wotdTitle.setText(title);
                            }
                        }
                    });
                }
                // The article is loaded whether or not an index was found; it supplies the
                // subtitle and sound URI.
                loadWotdArticle(url);
            }

            /**
             * Called with a ready title and subtitle for the requested date.
             * @param day, the word of the day object with title and subtitle.
             */
            @Override
            public void onWordLoaded(WordResult day) {
                // This path sets both texts directly and does not load an article, so wotdUrl and
                // soundUrl are not updated here.
                wotdTitle.setText(day.title);
                wotdSubtitle.setText(day.subtitle);
            }
        }, getActivity(), calendar);
    }

    /**
     * Stores the URL first, so that playSound can resolve relative sound URIs against it once the
     * article arrives.
     */
    private void loadWotdArticle(String url) {
        wotdUrl = url;
        DictionaryManager dm = DictionaryManager.getInstance(getActivity());
        dm.enqueue(new WotdArticleCallback(url));
    }

    /**
     * Opens the full article through MainActivity, passing the shown date rather than the URL.
     */
    private void openWotdArticle() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showWordOfTheDay(dateMillis);
        }
    }

    /**
     * Uses the default-locale date format. Clearing the title and subtitle matters:
     * WotdArticleCallback fills the title only while it is empty.
     */
    private void showDate(long dateMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateMillis);
        DateFormat dateFormat = SimpleDateFormat.getDateInstance();
        String dateString = dateFormat.format(calendar.getTime());
        wotdDate.setText(dateString);
        wotdTitle.setText("");
        wotdSubtitle.setText("");
    }

    /**
     * An empty or null soundUrl does nothing, so taps made before an article with audio has loaded
     * are ignored.
     */
    public void playSound(String soundUrl, LoadingHelper.LoadListener soundRequest) {
        if (!TextUtils.isEmpty(soundUrl)) {
            // With no article URL the base is null, and the sound URL is parsed on its own.
            Url url = wotdUrl != null ? Url.parse(wotdUrl) : null;
            url = Url.parse(url, soundUrl);

            DictionaryManager dm = DictionaryManager.getInstance(getActivity());
            boolean wordMeaningFull = MSDictApp.isFullVersion(getActivity());
            boolean premium = MSDictApp.isPremium(getActivity());
            // Audio is allowed unless the manager uses the legacy cache and the app is neither
            // full nor premium. That remaining case shows the go-premium screen.
            if (!dm.isLegacyCache() || wordMeaningFull || premium) {
                // The previous request, if any, is dequeued first, so that only the latest tap's
                // audio plays.
                dm.dequeue(soundCallback);
                soundCallback = new AudioStreamCallback(url.toString(), soundRequest);
                dm.enqueue(soundCallback);
            }
            else {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).showGoPremium("Article_Audio");
                }
            }
        }
    }

    @Override
    public void setBannerVisible(boolean visible) {
        // Returns early when detached, because the steps below need the activity.
        if (!isAdded()) {
            return;
        }

        super.setBannerVisible(visible);
        // Invalidating the menu re-runs onPrepareOptionsMenu, so the no-ads item follows the
        // current offer state.
        getActivity().invalidateOptionsMenu();

        // The no-ads card follows offer availability. In multi-pane layouts, layoutCards also
        // places it only when an offer exists.
        boolean offersAvailable = OfferManager.isOfferAvailable(getActivity());
        if (noAdsCard != null) {
            if (offersAvailable) {
                noAdsCard.setVisibility(View.VISIBLE);
            }
            else {
                noAdsCard.setVisibility(View.GONE);
            }
        }

        // Re-layout is needed because banner state can change which cards are available.
        layoutCards();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Title, subtitle, icon and label all open the article; the info, sound and arrow buttons
        // have their own branches.
        if (view == wotdTitle || view == wotdSubtitle || view == wotdIcon || view == wotdLabel) {
            openWotdArticle();
            PromoTracker.logAnalyticsEvent(getActivity(), "Home_Card_WOTD_Open");
        }
        else if (view == wotdInfoButton) {
            showWordOfDayNote();
        }
        else if (view == wotdSoundButton) {
            // The offline dialog appears only when there is no network, no offline content and the
            // activity is a MainActivity. Every other case tries to play, with progress shown on
            // wotdSoundProgress.
            if (! NetworkUtils.isConnected(getActivity()) && !MainActivity.isOfflineAvailable(getActivity()) && getActivity() instanceof MainActivity) {
                DialogHelper.showNetworkUnavailable(getActivity());
            } else {
                LoadingHelper.LoadListener soundRequest = LoadingHelper.startProgress(getActivity(), view, wotdSoundProgress);
                playSound(soundUrl, soundRequest);
                PromoTracker.logAnalyticsEvent(getActivity(), "Home_Card_WOTD_Audio");
            }
        }
        else if (view == wotdLeftButton) {
            // -1 moves back one day; shiftWotdDate also reloads the word.
            shiftWotdDate(-1);
            PromoTracker.logAnalyticsEvent(getActivity(), "Home_Card_WOTD_Go_Back");
        }
        else if (view == wotdRightButton) {
            shiftWotdDate(1);
            PromoTracker.logAnalyticsEvent(getActivity(), "Home_Card_WOTD_Go_Forward");
        }
        else if (view == recentIcon || view == recentLabel || view == recentSeeAll) {
            ((MainActivity) getActivity()).showRecent(this);
            PromoTracker.logAnalyticsEvent(getActivity(), "Home_Card_Recent_Word");
        }
        else if (cardAds.isCardOrButton(view)) {
            PromoTracker.trackCardClick(getActivity());
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showGoPremium("Home_Card");
            }
        }
        else if (view == lookupCard) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showLookupHelp();
            }
            PromoTracker.logAnalyticsEvent(getActivity(), "Home_Card_Lookup");
        }
        else if (view == translatorCard) {
            // Launches the app for the package named in the code if it is installed, otherwise
            // opens its market listing. An installed app with no launch intent leads to nothing.
            if (NetworkUtils.isPackageInstalled(getActivity(), "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full")) {
                Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
                if (intent != null) {
                    startActivity(intent);
                }
            } else {
                openMarket("com.fenlerel.msdict.embedded.wireless.svcon.tlen.full");
            }
            PromoTracker.logAnalyticsEvent(getActivity(), "Home_Card_Translator");
        }
        else if (view == hindiCard) {
            if (NetworkUtils.isPackageInstalled(getActivity(), "com.fenlerel.msdict.embedded.wireless.oxford.hindi")) {
                Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.fenlerel.msdict.embedded.wireless.oxford.hindi");
                if (intent != null) {
                    startActivity(intent);
                }
            } else {
                openMarket("com.fenlerel.msdict.embedded.wireless.oxford.hindi");
            }
            PromoTracker.logAnalyticsEvent(getActivity(), "Home_Card_Hindi");
        }
        else if (view == noAdsCard) {
            // Without a listener the tap is ignored and nothing is logged.
            if (noAdsListener != null) {
                noAdsListener.onNoAdsClicked();
                PromoTracker.logAnalyticsEvent(getActivity(), "Home_Card_No_Ads");
            }
        }
        else if (view == rateCard) {
            ((MainActivity) getActivity()).showRateDialog();
            PromoTracker.logAnalyticsEvent(getActivity(), "Home_Card_Rate");
        }
        else if (view == inviteCard) {
            ShareAppDialog.shareApp(getActivity());
            PromoTracker.logAnalyticsEvent(getActivity(), "Home_Card_Invite_Friends");
        }
    }

    @Override
    public void onMoreDictionariesClicked() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openDictionarySearch();
        }
    }

    /**
     * Called once the dictionary manager is ready. The isAdded check skips the work if the
     * fragment has already left its activity.
     */
    @Override
    public void onDone() {
        if (isAdded()) {
            // Card order is reloaded before loadAds, which follows, so the promo card can use the
            // fresh order.
            adLoader.loadCardOrder();
            loadWotd(dateMillis);

            // Load ads again
            loadAds();
        }
    }

    /**
     * Plays a streamed sound. The progress listener is handed to AudioPlayer, which reports
     * loading state back to the sound button.
     */
    private class AudioStreamCallback extends PreviewRequest {
      
        private LoadingHelper.LoadListener audioRequest;
        
        /**
         * url is the resolved sound URL, not a dictionary word.
         */
        AudioStreamCallback(String url, LoadingHelper.LoadListener audioRequest) {
            super(url);
            this.audioRequest = audioRequest;
        }

        @Override
        public void onStreamLoaded(String mimeType, int format, InputStream inputStream) {
            // If the player rejects the stream (format: the sound's format code), the user sees an unsupported-format error.
            if (!AudioPlayer.play(getContext(), format, inputStream, audioRequest)) {
                String msg = getContext().getString(R.string.msg_unsupported_file_format);
                ErrorDialogs.showErrorMessage(getActivity(), msg, null);
            }
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }
    }

    /**
     * Receives the parsed word-of-the-day article and updates the card's title, subtitle and sound
     * button from it.
     */
    private class WotdArticleCallback extends PreviewRequest {
      
        String word;

        public WotdArticleCallback(String url) {
            super(url);
        }

        @Override
        public void setWord(String word) {
            this.word = word;
        }

        @Override
        public void onTextLoaded(String message) {
        }

        @Override
        public void onNodeLoaded(String word, HtmlNode node, String normForm) {
            // update the title
            if (TextUtils.isEmpty(wotdTitle.getText())) {
                // Titles over 20 characters keep the first 18 plus an ellipsis, so a 25-character
                // word shows as 21 characters.
                String title = word.length() > 20 ? word.substring(0, 18) + "..." : word;
                wotdTitle.setText(title);
            }

            // update the subtitle
            HtmlNode n = node.getFirstChild();
            // The subtitle comes from the second child of the article node, and only when the
            // WordOfTheDay feature is not enabled.
            if (n != null && !WordOfTheDay.getInstance(getActivity()).isEnabled()) {
                n = n.getNextSibling();
                // Empty image elements are stripped before the HTML is converted to text.
                String subtitle = n != null ? n.toString().replace("<img></img>", "") : "";
                // A subtitle that begins with a table-of-contents heading is not used, and any
                // subtitle already set stays.
                if (!Html.fromHtml(subtitle).toString().startsWith("Table of contents:")) {
                    wotdSubtitle.setText(Html.fromHtml(subtitle));
                }
            }

            // find sound URI on wotd article
            soundUrl = findAudioUrl(node);
            // With sound, the info button leaves the right edge and gets a 4dp margin. Without
            // sound, it returns to the right edge with no margin. The layout changes apply on the
            // next layout pass.
            if (!TextUtils.isEmpty(soundUrl)) {
                wotdSoundButton.setVisibility(View.VISIBLE);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).rightMargin = (int) DisplayUtils.dpToPx(4.0F);
            }
            else {
                wotdSoundButton.setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                ((RelativeLayout.LayoutParams) wotdInfoButton.getLayoutParams()).rightMargin = (int) DisplayUtils.dpToPx(0.0F);
            }
        }

        @Override
        public void onError(Throwable e) {
            super.onError(e);
        }

        /**
         * Walks the tree in getNextInTree order and returns the first matching URI of a type-7
         * node. A matching URI without a query ends the whole search with null.
         */
        private String findAudioUrl(HtmlNode root) {
            HtmlNode node = root;
            while (node != null) {
                if (node.getType() == 7) {
                    boolean matchCurrentDict = isMatchingDictionary(node);
                    String uri = node.getAttribute(1);

                    // we get the uri only if it matches the current dictionary
                    if (uri != null && matchCurrentDict) {
                        // Everything after the first question mark is treated as the query.
                        int dataPos = uri.indexOf("?");
                        if (dataPos < 0) return null;

                        String uriData = uri.substring(dataPos + 1);
                        // Only a bare token equal to data, ignoring case, counts. For example,
                        // x?id=3&data matches, but x?data=1 does not, because its token is data=1.
                        StringTokenizer st = new StringTokenizer(uriData, "&");
                        while (st.hasMoreTokens()) {
                            String var = st.nextToken();
                            if ("data".equalsIgnoreCase(var)) {
                                return uri;
                            }
                        }
                    }
                }

                node = node.getNextInTree();
            }

            return null;
        }

        /**
         * A node with no dictionary attribute matches any dictionary. Otherwise its key is
         * compared, ignoring case, with the key of the selected dictionary.
         */
        private boolean isMatchingDictionary(HtmlNode node) {
            String currentDictKey = "";
            String nodeDictKey = node.findAttribute(3);
            String dictRef = DictionaryManager.getInstance(getContext()).getSelectedKey();
            DictionaryInfo[] dictionaries = DictionaryManager.getInstance(getContext()).getDictionaries();
            // The selected dictionary is found by comparing each path key with the manager's
            // selected key. If none match, currentDictKey keeps its initial value, and a node
            // carrying a non-empty key cannot match it.
            for (DictionaryInfo dict: dictionaries) {
                String pathKey = dict.getPathKey();
                if (pathKey.equals(dictRef)) {
                    currentDictKey = dict.key;
                    break;
                }
            }
            return !(TextUtils.isEmpty(nodeDictKey)) ? nodeDictKey.equalsIgnoreCase(currentDictKey) : true;
        }

        @Override
        protected Context getContext() {
            return getActivity();
        }
    }

}
