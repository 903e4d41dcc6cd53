/*
 * Hosts a ViewPager of 365 word-of-the-day pages, one per day. The last position, 364, is the
 * current moment, and each earlier position is one day further back. selectedDate comes from the
 * arguments, from saved state or from the clock, and picks the starting page. When the pager
 * changes its primary page, the adapter recomputes selectedDate and updates the date label and
 * arrow state. It then takes the page's article URL at once, or registers as that page's
 * ArticleListener to get it later. Arrow clicks step the pager, except that offline non-premium
 * users get a download popup instead.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlerel.PopupManager;
import com.fenlerel.config.AppSettings;
import com.fenlerel.monetization.PremiumCardView;
import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.activation.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class WordOfDayFragment extends ArticlePagerFragment implements WordOfDayArticleFragment.ArticleListener {

    /**
     * Epoch milliseconds of the page being shown; saved under "date" and recomputed from the pager
     * position on each page change.
     */
    private long selectedDate;
    /**
     * Uses English month names with the day first, whatever the device locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
    private ImageView noteButton;
    private ImageView prevArrow, nextArrow;
    private TextView dateText;

    private LinearLayout toolbarContainer;

    public static WordOfDayFragment newInstance(long date) {
        Bundle args = new Bundle();
        args.putLong("date", date);

        WordOfDayFragment result = new WordOfDayFragment();
        result.setArguments(args);
        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Defaults to now, which is the last page, unless the arguments carry a "date".
            selectedDate = Calendar.getInstance().getTimeInMillis();
            Bundle b = getArguments();
            if (b != null) {
                if (b.containsKey("date")) {
                    selectedDate = b.getLong("date");
                }
            }
            // Marks a new creation so that onCreateView seeds the page position once.
            firstLoad = true;
        } else {
            if (savedInstanceState.containsKey("date")) {
                selectedDate = savedInstanceState.getLong("date");
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pager_wotd, container, false);
        toolbarContainer = view.findViewById(R.id.linearToolbarContainer);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar_article);
        dateText = (TextView) view.findViewById(R.id.textWotdDate);
        prevArrow = (ImageView) view.findViewById(R.id.imageArrowLeft);
        nextArrow = (ImageView) view.findViewById(R.id.imageArrowRight);
        titleView = (TextView) view.findViewById(R.id.title);
        audioIcon = (ImageView) view.findViewById(R.id.icon_audio);
        audioProgress = (ProgressBar) view.findViewById(R.id.imageAudioProgress);
        // The share button is looked up in the activity's layout, not in this fragment's view.
        shareButton = (FloatingActionButton) getActivity().findViewById(R.id.fabShare);
        swipeHint = (TextView) view.findViewById(R.id.textSwipe);
        loadProgress = (ProgressBar) view.findViewById(R.id.progressLoadArticle);
        pager = (ViewPager) view.findViewById(R.id.pagerArticle);

        SmartNativeAd ad = (SmartNativeAd) view.findViewById(R.id.smartNativeAd);
        setupNativeAd(ad);

        bindClickListeners();

        MainActivity activity = (MainActivity) getActivity();
        activity.onFragmentReady();
        // This fragment adds no options menu of its own; the article pages may add theirs.
        setHasOptionsMenu(false);

        if(AppSettings.isCardPremiumInArticle()) {
            premiumCard = new PremiumCardView(getActivity(), view);
            premiumCard.setHeight(PremiumCardView.CARD_HEIGHT);
            premiumCard.setOnClickListener(this);
        }

        // Uses the child fragment manager because the pages are nested inside this fragment.
        pagerAdapter = new WordOfDayPagerAdapter(getChildFragmentManager());

        pager.addOnPageChangeListener(this);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(dateToPosition(selectedDate));
        // On first creation onPageSelected is called directly, so position already holds the
        // starting page; the override only stores the position.
        if (firstLoad) {
            onPageSelected(dateToPosition(selectedDate));
            firstLoad = false;
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the title, search view, drawer indicator and note button each time the
        // fragment resumes, which undoes onStop's hiding of the note button.
        refreshMainActivity();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The note button lives in MainActivity's title bar, so it is hidden when this screen
        // stops and shown again by refreshMainActivity.
        if (noteButton != null) {
            noteButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("date", selectedDate);
    }

    @Override
    protected View getToolbarView() {
        View toolbarToReturn = super.getToolbarView();
        // With a fixed toolbar the whole container is returned instead of the toolbar alone.
        if (isToolbarFixed()) {
            toolbarToReturn = toolbarContainer;
        }

        return toolbarToReturn;
    }

    @Override
    public void refreshMainActivity() {
        super.refreshMainActivity();

        ((MainActivity) getActivity()).resetActionBar();
        ((MainActivity) getActivity()).setDrawerIndicatorEnabled(false);
        ((MainActivity) getActivity()).getSearchView().setVisibility(View.GONE);
        ((MainActivity) getActivity()).setTitle(R.string.label_word_day);
        ((MainActivity) getActivity()).setWordOfDayMode(true);

        // The same view that onStop hides; this fragment becomes its click listener.
        noteButton = ((MainActivity) getActivity()).getTitleImageRight();
        noteButton.setVisibility(View.VISIBLE);
        noteButton.setOnClickListener(this);
    }

    private int dateToPosition(long date) {
        long today = Calendar.getInstance().getTimeInMillis();
        // Counts whole days back from now and subtracts them from the last index, 364. For
        // example, a date exactly three days ago gives 364 - 3 = 361, and today gives 364. Integer
        // division drops partial days, so 2.5 days back maps to 362.
        return 364 - (int)((today - date)/DateUtils.DAY_IN_MILLIS); // milliseconds in day
    }

    private long positionToDate(int position) {
        long today = Calendar.getInstance().getTimeInMillis();
        // Reverses dateToPosition from the current clock time: position 361 gives now minus three
        // days, so each page's date carries the current time of day. An int multiplied by a long
        // gives a long, so the product does not overflow int.
        return today - (364 - position) * DateUtils.DAY_IN_MILLIS; // milliseconds in day
    }

    @Override
    protected void bindClickListeners() {
        // Adds the two arrows to the listeners bound by the superclass; this fragment handles all
        // of them in onClick.
        super.bindClickListeners();
        prevArrow.setOnClickListener(this);
        nextArrow.setOnClickListener(this);
    }

    private void showNoteDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.word_day_note_dialog_title)
                .setMessage(R.string.word_day_note_dialog_text)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).show();
    }

    private void updateDateLabel(long selectedDate) {
        Calendar today = Calendar.getInstance();
        Calendar cal = (Calendar)today.clone();
        cal.setTimeInMillis(selectedDate);
        dateText.setText(dateFormat.format(cal.getTime()));

        // For the last page, selectedDate is close to now, so adding a day lands tomorrow, after
        // today, and the next arrow is disabled. One page earlier the result is at or before now,
        // so the arrow stays enabled.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        if (cal.after(today)) { // if tomorrow is still tomorrow
            nextArrow.setEnabled(false);
        } else {
            nextArrow.setEnabled(true);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only stores the position and does not call the superclass version; the label and URL
        // updates happen in the adapter's setPrimaryItem.
        this.position = position;
    }

    @Override
    public void onClick(View view) {
        if (view == noteButton) {
            showNoteDialog();
        }

        if (view == prevArrow) {
            // Offline users without premium get a download popup instead of moving, but only when
            // the host is MainActivity; otherwise the step stops at position 0.
            if (!NetworkUtils.isConnected(getActivity()) && !MSDictApp.isPremium(getActivity()) && getActivity() instanceof MainActivity) {
                PopupManager.PopupType popup = PopupManager.getDownloadPopup(getActivity(), false);
                ((MainActivity)getActivity()).showPopup(popup, null);
            } else if (position > 0) {
                pager.setCurrentItem(position - 1);
            }
        } else if (view == nextArrow) {
            if (!NetworkUtils.isConnected(getActivity()) && !MSDictApp.isPremium(getActivity()) && getActivity() instanceof MainActivity) {
                PopupManager.PopupType popup = PopupManager.getDownloadPopup(getActivity(), false);
                ((MainActivity)getActivity()).showPopup(popup, null);
            } else if (position < 364) {
                pager.setCurrentItem(position + 1);
            }
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onArticleChanged(String url, ArticleFragment fragment) {
        // The pager keeps neighbouring pages alive, so a URL reported by a page that is not
        // current is ignored.
        Object f = pagerAdapter.getCurrentFragment();
        if (fragment == f) {
            currentUrl = url;
            showAudioIcon();
        }
    }

    private class WordOfDayPagerAdapter extends ArticlePagerAdapter {

        private WordOfDayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page is a new WordOfDayArticleFragment whose date comes from positionToDate,
            // and this fragment receives its progress events.
            WordOfDayArticleFragment result = WordOfDayArticleFragment.newInstance(positionToDate(position));
            result.setProgressListener(WordOfDayFragment.this);
            return result;
        }

        @Override
        public int getCount() {
            return 365;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Acts only when the primary page actually changes, since the pager calls this method
            // again with the same object.
            if (getCurrentFragment() != object) {
                // reportOnSwitch is false only while the superclass switches the primary item and
                // is set back to true right after.
                reportOnSwitch = false;
                super.setPrimaryItem(container, position, object);
                reportOnSwitch = true;
                // selectedDate follows the pager so that onSaveInstanceState stores the visible
                // day.
                selectedDate = positionToDate(position);
                if (getCurrentFragment() instanceof WordOfDayArticleFragment) {
                    WordOfDayArticleFragment f = (WordOfDayArticleFragment)getCurrentFragment();
                    String url = f.getArticleUrl();
                    // If the page already has its URL, the URL is used at once and the listener is
                    // cleared. Otherwise this fragment registers, and onArticleChanged fills
                    // currentUrl when the loader delivers it.
                    if (!TextUtils.isEmpty(url)) {
                        currentUrl = url;
                        showAudioIcon();
                        f.setArticleListener(null);
                    } else {
                        f.setArticleListener(WordOfDayFragment.this);
                    }

                    // Called with the page's URL even when that URL is still empty.
                    listener.applyNavigationBarColor(url);
                }
                updateDateLabel(selectedDate);
            }
        }
    }
}
