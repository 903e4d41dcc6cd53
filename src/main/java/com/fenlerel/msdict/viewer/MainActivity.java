/*
 * Runs the dictionary app's main screen: one details pane whose fragment is swapped through
 * replaceFragment and pushFragment, a navigation drawer, a toolbar with the search field, language
 * bar and offline switch, and a bottom ad banner. Incoming intents enter onNewIntent. When the
 * screen is not resumed or the dictionary is not ready, they stay in getIntent with intentPending
 * set, and onResume or onInitialized replay them through processIntentIfPending. Typed text flows
 * from the search field listener into openSearch, which reuses or creates a SearchResultsFragment.
 * Links go through openUrl, which sends them to the browser, a purchase dialog, the contents,
 * bookmarks or an article pager built from the headwords around the chosen one. Purchase, ad and
 * dialog state is kept in step by refreshAds, refreshPremiumState and showPopup, and a back stack
 * listener re-syncs the drawer highlight and ads after each back stack change.
 */
package com.fenlerel.msdict.viewer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.fenlerel.PopupManager;
import com.fenlerel.billing.BillingFacade;
import com.fenlerel.config.AppSettings;
import com.fenlerel.inapp.InAppConfig;
import com.fenlerel.inapp.OnTimePurchaseDialogWrapper;
import com.fenlerel.buy.SubscriptionDialog;
import com.fenlerel.buy.TripleSubscriptionDialog;
import com.fenlerel.monetization.PromoTracker;
import com.fenlerel.monetization.InterstitialAdManager;
import com.fenlerel.monetization.SmartNativeAd;
import com.fenlerel.msdict.activation.Activator;
import com.fenlerel.msdict.activation.BillingManager;
import com.fenlerel.msdict.activation.RedeemDialog;
import com.fenlerel.msdict.activation.OfferManager;
import com.fenlerel.msdict.activation.KeyChecker;
import com.fenlerel.msdict.core.Session;
import com.fenlerel.msdict.location.Location;
import com.fenlerel.msdict.location.MutableLocation;
import com.fenlerel.msdict.location.Url;
import com.fenlerel.msdict.ocr.OcrCaptureActivity;
import com.fenlerel.msdict.misc.AdHelper;
import com.fenlerel.msdict.misc.DialogHelper;
import com.fenlerel.msdict.misc.DisplayUtils;
import com.fenlerel.msdict.activation.NetworkUtils;
import com.fenlerel.msdict.viewer.dialogs.CacheIndexDialog;
import com.fenlerel.msdict.viewer.dialogs.IndexingDialog;
import com.fenlerel.msdict.viewer.dialogs.OfferAppDialog;
import com.fenlerel.buy.BuyBottomSheet;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodDialog;
import com.fenlerel.msdict.viewer.dialogs.RemoveAdsDialog;
import com.fenlerel.msdict.viewer.dialogs.ShareAppDialog;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.DictionaryRegistry;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateInitializer;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateManager;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateNotifier;
import com.fenlerel.msdict.viewer.theme.ThemeColors;
import com.fenlerel.msdict.viewer.util.UrlDecoder;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.msdict.viewer.views.SmartAdBanner;
import com.fenlerel.premium.observer.PremiumStateObserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The implemented interfaces let fragments, the ad banner, the native ad, the key checker and the
 * activation code call straight back into this activity; the matching overrides are spread through
 * the class.
 */
public class MainActivity extends StoragePermissionActivity implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, SmartNativeAd.SmartNativeAdListener, KeyChecker.ActivityProvider, MSDictApp.FragmentCallback, AboutDictionaryFragment.Listener, RecentFragment.Listener, ArticleFragment.Listener, ArticlePagerFragment.Listener, Bookmark.Listener, FavoritesFragment.Listener, SmartAdBanner.OnGoPremiumListener, SmartAdBanner.BannerSizeChangedListener, HomeFragment.OnNoAdsListener, Activator.ActivationCallback, DictionaryFragment.RefreshPolicy {
    /**
     * Static, so any class can queue one action for the next stop of whichever instance stops.
     * onStop posts it to the main thread's queue and then clears the field, so it runs at most
     * once and only after onStop has returned.
     */
    public static Runnable pendingStopAction;
    /**
     * Assigned once in setupViews; getSearchView looks the same id up again each time it is
     * called.
     */
    protected SearchView searchView;
    protected MenuItem searchMenuItem = null;
    protected ListView drawerList = null;
    protected DrawerLayout drawerLayout;
    protected ActionBarDrawerToggle drawerToggle;
    protected FloatingActionButton shareButton;
    /**
     * Language handed to the search field. setupSearchView falls back to the first dictionary's
     * language while it is null, and the language switch in updateLanguageBar replaces it. It
     * survives recreation through onSaveInstanceState and onRestoreInstanceState.
     */
    protected String searchLanguage;
    /**
     * Captured in onActionModeStarted so that pushFragment can finish an open action mode before
     * replacing the pane's fragment.
     */
    ActionMode actionMode;
    private Toolbar toolbar;
    private ShareAppDialog shareAppDialog;
    private CacheIndexDialog cacheIndexDialog;
    private IndexingDialog indexingDialog;
    private SmartAdBanner adBanner;
    /**
     * Cached handle to the results screen. openSearch, openDictionarySearch and openArticlePager
     * set it; dismissSearchFragment and onDestroy clear it. Other fragment changes leave it as it
     * is, so it can differ from what the pane shows, which is why readers check it for null and
     * some look at the pane first.
     */
    private SearchResultsFragment searchResultsFragment;
    private BroadcastReceiver downloadReceiver;
    /**
     * Whatever thread the observer calls its runnable on, the refresh is re-posted through
     * runOnUiThread, so refreshPremiumState only touches views on the main thread.
     */
    private PremiumStateObserver refreshScheduler;
    private DictionaryManager.Callback dictionaryCallback;
    private InterstitialAdManager interstitialAdManager;
    /**
     * Layout positions of the two language labels, captured on the first animateLanguageBar call
     * (while secondStartX is still 0) so each animation can put both labels back there when it
     * ends.
     */
    private float firstStartX;
    private float firstStartY;
    private float secondStartX;
    private float secondStartY;
    /**
     * Runs after every push or pop. onStartInit re-syncs the drawer highlight and moves a tablet
     * About screen into a dialog, and refreshAds matches the banner to the new pane. When the
     * stack has become empty, the search field loses focus and text so no old query stays in it.
     */
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            MainActivity.this.onStartInit();
            MainActivity.this.refreshAds();

            if (MainActivity.this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                SearchView searchView = MainActivity.this.getSearchView();
                if (searchView != null) {
                    searchView.clearFocus();
                    searchView.clearText();
                    // Posted so hideKeyboard runs on a later message, after this callback and the
                    // focus change above have finished, and reads whatever view holds focus at
                    // that point.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.this.hideKeyboard();
                        }
                    });

                }
            }
        }
    };
    /**
     * Runs a search for the field's current text; onStop removes any posted copy from the search
     * view's queue so no search starts after the screen has stopped.
     */
    private Runnable queryRunnable = new Runnable() {
        @Override
        public void run() {
            searchFromField();
        }
    };

    // onNewIntent() is replayed from onResume() while this is set
    boolean intentPending = true;
    /**
     * True only between onResume and onPause. isActivityResumed reads it to decide whether an
     * intent is handled now or parked, and whether the language bar may be rebuilt after its
     * animation.
     */
    boolean resumed = false;
    /**
     * Last text seen by onQueryTextChange while a search is possible; an identical repeat does not
     * call openSearch again.
     */
    private String lastQuery = null;
    /**
     * Non-null while the whole-dictionary download prompt exists; its dismiss listener resets it,
     * and onPause cancels the dialog so it does not outlive the pause.
     */
    private AlertDialog downloadPromptDialog = null;
    /**
     * Set true by onNoAd and false by onAdLoaded. shouldShowBanner shows the bottom banner over an
     * article pager only while it is true, and refreshAds passes it to BannerAwareFragment
     * screens.
     */
    private boolean nativeAdVisible;
    /**
     * Set when an ACTION_TTT_CLIPBOARD intent arrives. The lookup itself waits for
     * onWindowFocusChanged, so it runs after the next window focus change rather than during
     * intent handling.
     */
    private boolean clipboardTttPending = false;
    /**
     * Counts instances between onCreate and onDestroy; isRunning reports whether at least one
     * exists, for callers that only hold a Context.
     */
    private static int liveInstances;

    /**
     * Setting the listener on attach covers pagers added by pushFragment as well as those the
     * fragment manager re-creates from saved state.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        if (fragment instanceof ArticlePagerFragment) {
            ArticlePagerFragment pagerFragment = (ArticlePagerFragment) fragment;
            pagerFragment.setListener(this);
        }
    }

    /**
     * On a fresh start, the home screen is committed and executePendingTransactions runs that
     * commit synchronously, so initialize() and the tap-to-translate setup already find it in the
     * pane. On a restore, the fragment manager brings the fragments back itself and the launching
     * intent is not replayed. finishSetup runs in both cases.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        liveInstances++;

        // StrictMode's default thread and VM checks are turned on only when the application-wide
        // strictModeEnabled flag is set.
        if (MSDictApp.strictModeEnabled) {
            StrictMode.enableDefaults();
        }

        setupViews();

        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(backStackListener);

        // Volume keys adjust the music stream rather than the ringer while this screen is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        refreshScheduler = new PremiumStateObserver(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.refreshPremiumState();
                    }
                });
            }
        });

        if (savedInstanceState == null) {

            nativeAdVisible = false;

            // Phones are pinned to portrait on the first creation; multi-pane layouts keep free
            // rotation.
            if (!DisplayUtils.isMultiPaneLayout(this))
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            FragmentTransaction ft = fm.beginTransaction();
            replaceFragment(ft, R.id.details_pane, new HomeFragment());
            ft.commit();
            getSupportFragmentManager().executePendingTransactions();

            initialize();

            TapToTranslateInitializer.init(this);
        } else {
            // A restored activity must not replay the intent that first launched it, so the
            // pending flag set in the field initializer is cleared.
            intentPending = false;
        }

        finishSetup();

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * onStop detaches the query listener, so onStart installs the search field's listeners again
     * each time the screen becomes visible; onStartInit re-syncs the drawer first.
     */
    @Override
    public void onStart() {
        super.onStart();

        onStartInit();

        SearchView searchView = getSearchView();
        setupSearchView(searchView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The clipboard lookup requested through onNewIntent runs here, with the back stack
        // emptied first so the lookup starts from the first screen. The flag is cleared before the
        // call so a later focus change does not repeat it.
        if (clipboardTttPending) {
            clearBackStack();
            clipboardTttPending = false;
            DictionaryManager.getInstance(this).handleAction(this, "com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumed is set before any intent is replayed below, because onNewIntent parks intents
        // while isActivityResumed is false.
        resumed = true;
        MSDictApp.onActivityResumed();

        if (drawerList != null) {
            // Set the adapter for the list view again, this is needed to handle
            // the case when the user cleared the data
            drawerList.setAdapter(new DrawerAdapter(this));
        }

        final String action = getIntent().getAction();

        final DictionaryManager dictManager = DictionaryManager.getInstance(this);

        // An offer accepted while the screen was away closes its dialog and resynchronises the ad
        // state.
        if (OfferManager.acceptCurrentOffer(this)) {
            dismissOfferDialog();
            PopupManager.syncAdState(this);
        }

        refreshAds();

        // Parked intents are replayed only once the dictionary manager is ready. The cache-index,
        // lookup-help and clipboard actions are the exception and are replayed at once; everything
        // else waits for onInitialized to replay it.
        if (dictManager.isReady()
                || "com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG".equals(getIntent().getAction())
                || "com.fenlerel.msdict.intent.action.SHOW_LOOKUP".equals(getIntent().getAction())
                || "com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD".equals(getIntent().getAction()))
            processIntentIfPending();

        updateDrawerSelection();

        // Covers a search intent that arrived before the dictionary was ready; see
        // handleSearchAction.
        handleSearchAction();

        // Registered on each resume and unregistered in onPause, so download broadcasts reach only
        // the visible screen.
        registerDownloadReceiver();

    }

    // Pass any configuration change to the drawer toggles
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Base-class hook for the end of initialisation. A details fragment implementing
     * MSDictApp.InitListener is told first. Then a parked intent is replayed and the popup chosen
     * for the current intent's action is shown. When the session reports a changed dictionary, the
     * registered dictionary callback is completed and the ads refreshed.
     */
    @Override
    public void onInitialized() {
        super.onInitialized();

        final FragmentManager localFm = getSupportFragmentManager();
        Fragment fragment = localFm.findFragmentById(R.id.details_pane);

        if (fragment instanceof MSDictApp.InitListener) {
            MSDictApp.InitListener baseAppFragment = (MSDictApp.InitListener) fragment;
            baseAppFragment.onInitialized();
        }

        processIntentIfPending();
        if (!isFinishing()) {
            showPopup(PopupManager.getPopupForSearch(this, getIntent().getAction()), "On_Startup");
        }

        if (Session.isDictionaryChanged(this)) {
            if (dictionaryCallback != null) {
                dictionaryCallback.onDone();
            }
            refreshAds();
        }

    }

    @Override
    public void onPause() {
        // resumed is reset before anything else so intents arriving during the pause are parked.
        // Then the download prompt closes, the search results screen is dropped, the banner hidden
        // and download broadcasts ignored; super.onPause runs last.
        MSDictApp.onActivityPaused();
        resumed = false;

        cancelDownloadPrompt();

        // Also forgets the cached results fragment; see dismissSearchFragment for what is popped.
        dismissSearchFragment();

        if (adBanner != null)
            adBanner.hide();

        unregisterDownloadReceiver();

        super.onPause();
    }

    @Override
    public void onStop() {
        // Any posted queryRunnable is dropped and the query listener detached; onStart installs
        // the listener again.
        if (searchView != null) {
            searchView.removeCallbacks(queryRunnable);
            searchView.setOnQueryTextListener(null);
        }

        // The queued action is posted rather than run inline, so it executes after onStop and
        // super.onStop have returned; clearing the static field makes it a one-shot.
        if (pendingStopAction != null) {

            new Handler().post(pendingStopAction);

            pendingStopAction = null;

        }

        super.onStop();
    }

    /**
     * Tears down the ad views kept in the banner class's static list and the interstitials before
     * the activity itself. Then the back stack listener is removed, cached references dropped, and
     * the view tree stripped of drawable callbacks, bitmaps and children by recycleViews. Finally
     * the banner is destroyed and a garbage collection requested.
     */
    @Override
    public void onDestroy() {
        // The list is static and shared, so null entries are skipped.
        for (AdView adView : SmartAdBanner.adViews)
            if (adView != null)
                adView.destroy();

        destroyInterstitial();

        super.onDestroy();
        liveInstances--;


        FragmentManager fm = getSupportFragmentManager();
        fm.removeOnBackStackChangedListener(backStackListener);

        searchMenuItem = null;
        searchResultsFragment = null;


        View root = findViewById(R.id.main_view);

        recycleViews(root);

        if (adBanner != null)
            adBanner.destroy();

        System.gc();
    }

    /**
     * Swaps the two language labels on screen over 500 ms. Each label is animated to the other's
     * screen x. When the animation ends, both go back to their layout positions and
     * updateLanguageBar rewrites their texts from getLanguageIndex, so the lasting change is in
     * the text, not the position. Example: labels at x 40 and 200 move to 200 and 40, then return
     * to 40 and 200.
     */
    private void animateLanguageBar() {
        final LinearLayout linearLanguageBar = (LinearLayout) findViewById(R.id.linearLanguageBar);

        linearLanguageBar.setVisibility(View.VISIBLE);

        final TextView textLanguageFirst = (TextView) linearLanguageBar.findViewById(R.id.textLanguageFirst);
        final TextView textLanguageSecond = (TextView) linearLanguageBar.findViewById(R.id.textLanguageSecond);

        // Positions are read only while secondStartX is still 0, that is on the first call; later
        // calls reuse them, since the end listener has put both labels back there.
        if (secondStartX == 0) {
            firstStartX = textLanguageFirst.getX();
            firstStartY = textLanguageFirst.getY();
            secondStartX = textLanguageSecond.getX();
            secondStartY = textLanguageSecond.getY();
        }

        int[] xyFirst = {0, 0};
        final int[] xySecond = {0, 0};
        textLanguageFirst.getLocationOnScreen(xyFirst);
        final int oldX = xyFirst[0];
        textLanguageSecond.getLocationOnScreen(xySecond);

        // animate the first text field to the x position of the second and the
        // second to the first
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(textLanguageFirst, "x", xySecond[0]);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(textLanguageSecond, "x", oldX);

        AnimatorSet set = new AnimatorSet();
        set.play(animator1).with(animator2);
        set.setDuration(500);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.start();
        // The listener is attached right after start(); it still receives onAnimationEnd because
        // the set runs over later frames, not inside start().
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                textLanguageFirst.setX(MainActivity.this.firstStartX);
                textLanguageSecond.setX(MainActivity.this.secondStartX);
                // The labels are reset even when the screen was paused during the 500 ms, but
                // their texts are rebuilt only while resumed.
                if (isActivityResumed()) {
                    updateLanguageBar();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });

    }

    /**
     * Cancelling also dismisses the dialog, so its dismiss listener records the checkbox state and
     * resets downloadPromptDialog.
     */
    public void cancelDownloadPrompt() {
        if (downloadPromptDialog != null)
            downloadPromptDialog.cancel();
    }

    /**
     * The manager is created lazily with the first context passed in and reused after that;
     * maybeLoadAd runs on every call, and refreshAds calls this each time it runs.
     */
    public void loadInterstitial(Context context) {
        if (interstitialAdManager == null)
            interstitialAdManager = new InterstitialAdManager(context);

        interstitialAdManager.maybeLoadAd(context);
    }

    public void destroyInterstitial() {
        if (interstitialAdManager != null)
            interstitialAdManager.destroyAds();
    }

    /**
     * This returns 0 when there is at most one language, none was picked yet (the first opens then)
     * or the last open dictionary is the first language; otherwise it returns 1.
     */
    public int getLanguageIndex() {
        final DictionaryManager dictManager = DictionaryManager.getInstance(this);
        final DictionaryInfo[] langs = dictManager.getDictionaries();

        if (langs.length <= 1) {
            return 0;
        }

        // Example: with dictionaries A and B, nothing recorded or A recorded gives 0, and B
        // recorded gives 1.
        if (TextUtils.isEmpty(MSDictApp.getLastOpenDictionary(this))
                || MSDictApp.getLastOpenDictionary(this).equals(langs[0].getPathKey())) {
            return 0;
        }

        return 1;
    }

    /**
     * Inflates the layout and wires the drawer. The toggle hides the keyboard as soon as the
     * drawer starts to slide, and again when it has opened, when it also refreshes the highlighted
     * row. The toolbar becomes the support action bar with its own title hidden, which is why
     * setTitle writes to toolbar_title. The back arrow drawable is used whenever the drawer
     * indicator is turned off.
     */
    private void setupViews() {
        setContentView(R.layout.main_activity_material);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        searchView = (SearchView) findViewById(R.id.search_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        shareButton = (FloatingActionButton) findViewById(R.id.fabShare);
        adBanner = (SmartAdBanner) findViewById(R.id.smartAdBanner);

        drawerList.setOnItemClickListener(this);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.side_menu_open, R.string.side_menu_close) {
            /**
             * Called when a drawer has settled in a completely open state.
             */
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                hideKeyboard();

                updateDrawerSelection();
            }

            @Override
            public void onDrawerSlide(View drawerView, float offset) {
                super.onDrawerSlide(drawerView, offset);
                hideKeyboard();

            }
        };

        setupOfflineSwitch();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerToggle.setHomeAsUpIndicator(R.drawable.redesign_back);

        drawerLayout.setDrawerListener(drawerToggle);
        drawerLayout.setStatusBarBackgroundColor(ThemeColors.getStatusBarColor(this));
    }

    /**
     * Without a focused view there is no window token to pass, so nothing is hidden.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * The receiver is built once and kept, then registered for both actions on each resume. A
     * finished download shows the ready dialog, stores offline_switch as true and re-runs
     * setupOfflineSwitch. That method still unchecks the switch when offline use is not allowed or
     * not every dictionary is available. A DB_SIZE broadcast shows the size carried in its extra,
     * or 0 when the extra is missing.
     */
    private void registerDownloadReceiver() {
        if (downloadReceiver == null) {
            downloadReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getAction();
                    switch (action) {
                        case "com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED":
                            showDownloadReadyDialog();

                            // commit stores the value before setupOfflineSwitch below reads it.
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("offline_switch", true);
                            editor.commit();

                            MainActivity.this.setupOfflineSwitch();
                            break;
                        case "com.fenlerel.msdict.intent.action.DB_SIZE":
                            long size = intent.getLongExtra("extra-db-size", 0);
                            DialogHelper.showDatabaseSize(MainActivity.this, MainActivity.this.getDetailsFragment(), size);

                            break;
                    }

                }
            };
        }

        IntentFilter iFilter = new IntentFilter("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
        IntentFilter intentFilter = new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE");
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, iFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, intentFilter);
    }

    public void setDrawerIndicatorEnabled(boolean enabled) {
        drawerToggle.setDrawerIndicatorEnabled(enabled);
    }

    /**
     * The listener is attached before setChecked, so a state change made here also runs
     * onCheckedChanged, which writes the state back to offline_switch. The saved preference is
     * honoured only when no download is running, offline mode is allowed and every dictionary is
     * available offline. Every other case shows the switch unchecked.
     */
    private void setupOfflineSwitch() {
        View toolbarLayout = findViewById(R.id.layoutToolbar);
        RelativeLayout offlineLayout = (RelativeLayout) toolbarLayout.findViewById(R.id.offlineMode);
        Switch switchOffline = (Switch) offlineLayout.findViewById(R.id.switchOfflineMode);
        switchOffline.setOnCheckedChangeListener(this);

        DictionaryManager dictManager = DictionaryManager.getInstance(this);
        if (DownloadService.isDownloading()) {
            switchOffline.setChecked(false);
        } else if (dictManager.isOfflineModeAllowed(this)
                && !isOfflineAvailable(this)) {
            switchOffline.setChecked(false);
        } else if (!dictManager.isOfflineModeAllowed(this)) {
            switchOffline.setChecked(false);
        } else {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            switchOffline.setChecked(settings.getBoolean("offline_switch", false));
        }
    }

    /**
     * Shows the bar only when at least two dictionaries exist and orders the first two by
     * getLanguageIndex: index 0 shows dictionary 0 then 1, index 1 the reverse. The click listener
     * below is replaced on every call.
     */
    public void updateLanguageBar() {
        final LinearLayout linearLanguageBar = (LinearLayout) findViewById(R.id.linearLanguageBar);

        final DictionaryManager dictManager = DictionaryManager.getInstance(this);
        final DictionaryInfo[] langs = dictManager.getDictionaries();

        if (langs.length > 1) {
            linearLanguageBar.setVisibility(View.VISIBLE);
        } else {
            linearLanguageBar.setVisibility(View.GONE);
            return;
        }

        TextView languageFirst = (TextView) linearLanguageBar.findViewById(R.id.textLanguageFirst);
        TextView languageSecond = (TextView) linearLanguageBar.findViewById(R.id.textLanguageSecond);

        if (getLanguageIndex() == 0) {
            languageFirst.setText(langs[0].getDisplayName());
            languageSecond.setText(langs[1].getDisplayName());
        } else {
            languageFirst.setText(langs[1].getDisplayName());
            languageSecond.setText(langs[0].getDisplayName());
        }

        ImageButton buttonLanguage = (ImageButton) linearLanguageBar.findViewById(R.id.buttonSwitchlanguage);

        // A tap flips the index (1 becomes 0, anything else 1) to pick the other dictionary. A
        // locked dictionary stops the switch with the purchase dialog. Otherwise the choice is
        // stored as LastOpenDict, the search language follows it, the labels animate, and an open
        // results screen re-runs its query for that dictionary.
        buttonLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // switch the text
                int index = getLanguageIndex();
                if (index == 1) {
                    index = 0;
                } else {
                    index = 1;
                }

                DictionaryInfo lang = DictionaryManager.getInstance(MainActivity.this).getDictionaries()[index];
                // checkLockedDictionary matches terms by path-key prefix. Passing the bare key
                // makes it test this dictionary, showing the purchase dialog and returning true
                // when the dictionary is disabled and premium is not restored.
                if (checkLockedDictionary(lang.getPathKey(), "Lang_Switch")) {
                    return;
                }

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("LastOpenDict", lang.getPathKey());
                editor.apply();

                searchLanguage = lang.getLanguage();

                setSearchLanguage(searchLanguage);

                animateLanguageBar();

                Fragment f = getSupportFragmentManager().findFragmentById(
                        R.id.details_pane);
                if (f instanceof SearchResultsFragment) {
                    SearchResultsFragment searchFragment = (SearchResultsFragment) f;
                    searchFragment.updateQuery(lang.getPathKey());
                }
            }
        });

    }

    protected void initSearchView() {
        setupSearchView(searchView);
    }

    /**
     * Prepares the given field: visible, bound to this activity, no IME action, the localized
     * hint, and the current search language. When no language is set yet, the first dictionary's
     * is used; with no dictionary it stays null. The close listener returns false and so claims
     * nothing; the query and camera listeners are replaced on every call.
     */
    protected void setupSearchView(SearchView sView) {
        final SearchView searchView = sView;

        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);

            searchView.setSearchActivity(this);
            searchView.setImeOptions(EditorInfo.IME_ACTION_NONE);
            searchView.setQueryHint(getString(R.string.search_field_hint));

            if (searchLanguage == null) {
                DictionaryManager dictManager = DictionaryManager.getInstance(this);
                DictionaryInfo[] langs = dictManager.getDictionaries();
                if (langs != null) {
                    if (langs.length > 0) {
                        searchLanguage = langs[0].getLanguage();
                    }
                }
            }
            searchView.setLanguage(searchLanguage);

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    return false;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newQuery) {
                    // Searching needs a connection or fully downloaded dictionaries. A results
                    // screen re-searches on every new text, while the home screen switches to
                    // results only for non-empty text.
                    if (NetworkUtils.isConnected(MainActivity.this) || isOfflineAvailable(MainActivity.this)) {
                        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
                        boolean isSearchFragment = fragment instanceof SearchResultsFragment;
                        boolean isHomeWithQuery = newQuery.length() > 0 && fragment instanceof HomeFragment;
                        // lastQuery is updated even when no search opens, so identical text later
                        // still counts as a repeat. Example: typing "ca" on the home screen opens
                        // results, "cat" then updates them, and receiving "cat" again does
                        // nothing.
                        boolean isNewQuery = !TextUtils.equals(lastQuery, newQuery);
                        lastQuery = newQuery;

                        if ((isSearchFragment || isHomeWithQuery) && isNewQuery) {
                            openSearch(newQuery);
                            // The opened text is also kept in pendingQuery, which setQueryRunnable
                            // writes back into the field.
                            pendingQuery = newQuery;
                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        // With no route to the data, empty text is ignored and anything else
                        // offers the download.
                        if (TextUtils.isEmpty(newQuery) || isOfflineAvailable(MainActivity.this))
                            return false;

                        PopupManager.PopupType dialogType = PopupManager.getDownloadPopup(MainActivity.this, true);
                        showPopup(dialogType, null);
                        return false;
                    }
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A submit opens the results and then jumps straight to the submitted term by
                    // appending a Location after "?" to the results adapter's base URL and handing
                    // it to openUrl. If the results fragment, its adapter or its base URL is
                    // missing, only the list is shown and false is returned.
                    if (!(NetworkUtils.isConnected(MainActivity.this) || isOfflineAvailable(MainActivity.this))) {
                        showPopup(PopupManager.PopupType.NoInternetConnection, null);
                        return false;
                    }

                    openSearch(query);
                    if (searchResultsFragment == null) {
                        return false;
                    }

                    SearchListAdapter resAdapter = (SearchListAdapter) searchResultsFragment.getAdapter();
                    if (resAdapter == null)
                        return false;

                    String baseUrl = resAdapter.getBaseUrl();
                    if (baseUrl == null)
                        return false;

                    // parse url string to open the given location
                    MutableLocation loc = new MutableLocation();
                    // A location with method 2 carrying the query is appended to the result list's
                    // base URL to open the submitted term directly.
                    loc.setMethod(Location.EXIST);
                    loc.setText(query);
                    String location = loc.toString();

                    String absoluteUrl = baseUrl + "?" + location;

                    openUrl(null, absoluteUrl);

                    return true;
                }
            });

            // The camera button starts text capture, passing the screen width in pixels as the
            // "width" extra.
            searchView.setOnCameraClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Point p = DisplayUtils.getScreenSize(MainActivity.this);
                    Intent startIntent = new Intent(MainActivity.this, OcrCaptureActivity.class);
                    startIntent.putExtra("width", p.x);
                    startActivity(startIntent);
                }
            });

        }
    }

    public void clearSearchQuery() {
        if (searchView != null) {
            searchView.setQuery("", false);
        }
    }

    /**
     * Starts the whole-dictionary download only when the cache location allows it, the manager is
     * ready, offline mode is allowed and there is a connection. A cache location type of 1 shows
     * the no-SD-card message instead. The other failures show the network or download popup, and a
     * manager that is not ready makes this a no-op.
     */
    void startDictionaryDownload() {
        final DictionaryManager dictManager = DictionaryManager.getInstance(this);

        if (dictManager.getCacheLocationType(this) == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MSDictApp.getDialogContext(this));
            builder.setTitle(R.string.title_no_sd_card);
            builder.setMessage(R.string.message_no_sd_card);
            builder.setNeutralButton(android.R.string.ok, null);
            builder.show();
        } else if (dictManager.isReady()) {
            if (!dictManager.isOfflineModeAllowed(this)) {
                showPopup(PopupManager.getNetworkPopup(this), "Settings_Download");
            } else if (!NetworkUtils.isConnected(this)) {
                showPopup(PopupManager.getDownloadPopup(this, false), "Settings_Download");
            } else {

                // The service gets the "com.fenlerel.msdict.START" action; the receiver registered
                // in onResume reacts to DOWNLOAD_COMPLETED broadcasts.
                Intent intent = new Intent(
                        "com.fenlerel.msdict.START",
                        null, this, DownloadService.class);

                startService(intent);
            }
        }
    }

    private Fragment getDetailsFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    /**
     * Tag lookup that tolerates a missing fragment manager, used by all the dialog getters and
     * isFragmentAdded.
     */
    private Fragment findFragmentByTagOrNull(String tag) {
        final FragmentManager fm = getSupportFragmentManager();
        return fm != null ? fm.findFragmentByTag(tag) : null;
    }

    /**
     * The purchase dialog class follows the tag InAppConfig reports. Under the BuyBottomSheet tag,
     * either the sheet or OnTimePurchaseDialogWrapper may be present, because showGoPremium adds
     * both under that tag. An unknown tag yields null, which dismissDialog ignores.
     */
    private DialogFragment getDownloadDialog() {
        String type = InAppConfig.getPurchaseDialogTag(this);

        DialogFragment result = null;
        if (type.equals(BuyBottomSheet.TAG)) {
            final Fragment fragment = findFragmentByTagOrNull(type);
            if (fragment instanceof BuyBottomSheet)
                result = (BuyBottomSheet) fragment;
            else if (fragment instanceof OnTimePurchaseDialogWrapper)
                result = (OnTimePurchaseDialogWrapper) fragment;
        } else if (type.equals(TripleSubscriptionDialog.TAG))
            result = (TripleSubscriptionDialog) findFragmentByTagOrNull(type);
        else if (type.equals(SubscriptionDialog.TAG))
            result = (SubscriptionDialog) findFragmentByTagOrNull(type);

        return result;
    }

    private TapToTranslateHelpDialog getTapToTranslateHelpDialog() {
        // The casts assume each tag is only used for its own dialog class.
        return (TapToTranslateHelpDialog) findFragmentByTagOrNull(TapToTranslateHelpDialog.TAG);
    }

    private OfferAppDialog getOfferAppDialog() {
        return (OfferAppDialog) findFragmentByTagOrNull(OfferAppDialog.TAG);
    }

    private PaymentMethodDialog getPaymentDialog() {
        return (PaymentMethodDialog) findFragmentByTagOrNull(PaymentMethodDialog.TAG);
    }

    private RemoveAdsDialog getRemoveAdsDialog() {
        return (RemoveAdsDialog) findFragmentByTagOrNull(RemoveAdsDialog.TAG);
    }

    public View getLanguageBar() {
        return findViewById(R.id.languageBar);
    }

    public SearchView getSearchView() {
        return (SearchView) findViewById(R.id.search_view);
    }

    public View getToolbarLayout() {
        return findViewById(R.id.layoutToolbar);
    }

    public ImageView getAudioImage() {
        return (ImageView) findViewById(R.id.imageAudio);
    }

    public ProgressBar getAudioProgress() {
        return (ProgressBar) findViewById(R.id.imageAudioProgress);
    }

    /** The article's sound icon shows for a dictionary with an audio server and plays the headword shown. */
    void showAudioImage(ArrayList<String> urls) {
        // Only the first audio URL decides the icon; a null or empty list asks hasAudio about
        // null. The click handler looks the pane up when tapped, so it plays the word of whichever
        // pager shows then.
        getAudioImage().setVisibility(ArticlePagerFragment.hasAudio(this, urls == null || urls.isEmpty() ? null : urls.get(0)) ? View.VISIBLE : View.GONE);
        getAudioImage().setOnClickListener(v -> {
            Fragment f = getDetailsFragment();
            if (f instanceof ArticlePagerFragment)
                ((ArticlePagerFragment) f).playCurrentWord(getAudioImage(), getAudioProgress());
        });
    }

    public TextView getWordTextView() {
        return (TextView) findViewById(R.id.textWord);
    }

    public ImageView getTitleImage() {
        return (ImageView) findViewById(R.id.imageTitle);
    }

    public ImageView getTitleImageRight() {
        return (ImageView) findViewById(R.id.imageTitleRight);
    }

    public View getToolbarShadow() {
        return findViewById(R.id.viewToolbarShadow);
    }

    /**
     * Handles view and dictionary-search intents that carry data. All dialog fragments are
     * dismissed first. A "msdict:?" link is rebased onto the last opened dictionary: the cut stops
     * one character early, so "msdict:?abc" keeps "?abc", and with last dictionary key K it
     * becomes "K?abc". The tap-to-translate help replaces the article when the intent asks for it
     * and shouldShowHelp agrees.
     */
    private void handleDataIntent(Intent intent) {
        if (intent.getData() != null) {

            // dismiss any dialogs still shown before opening the new content
            FragmentManager fm = getSupportFragmentManager();
            List<Fragment> fragments = fm.getFragments();
            for (Fragment fragment : fragments) {
                if (fragment instanceof DialogFragment) {
                    dismissDialog((DialogFragment) fragment);
                }
            }

            String dataString = intent.getData().toString();

            if (dataString != null && dataString.startsWith("msdict:?")) {
                dataString = dataString.substring("msdict:?".length() - 1);
                String prefix = MSDictApp.getLastOpenDictionary(this);
                if (prefix != null)
                    dataString = prefix.concat(dataString);
            }

            // The cached results list is emptied, deselected and given an empty query before the
            // link opens.
            if (searchResultsFragment != null) {
                SearchListAdapter resultsAdapter = (SearchListAdapter) searchResultsFragment.getAdapter();
                if (resultsAdapter != null) {
                    resultsAdapter.clear();
                    resultsAdapter.setSelection(-1);
                    resultsAdapter.setQuery("");
                }
            }

            boolean showHelp = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
            showHelp = TapToTranslateHelpDialog.shouldShowHelp(this) && showHelp;

            if (showHelp)
                showTapToTranslateHelp(dataString, "define");
            else
                openUrl(null, dataString);

        }
    }

    /**
     * Without a search menu item, the intent is parked for a later replay; otherwise it becomes a
     * plain view intent and the search item is expanded.
     */
    private void handleLocateIntent(Intent intent) {
        if (searchMenuItem == null) {
            intentPending = true;
            setIntent(intent);
        } else {
            intent.setAction(Intent.ACTION_VIEW);
            setIntent(intent);
            searchMenuItem.expandActionView();
        }
    }

    /**
     * A query equal to the clipboard action string stands for the clipboard's current text. The
     * search flag makes showQuery empty the back stack and reset the field first; the help dialog
     * replaces the search when the intent asks for it and shouldShowHelp agrees.
     */
    private void handleSearchIntent(Intent intent) {
        String query = intent.getStringExtra(SearchManager.QUERY);
        if ("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD".equals(query)) {
            query = Session.getClipboardText(this);
        }
        boolean showHelp = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        showHelp = TapToTranslateHelpDialog.shouldShowHelp(this) && showHelp;

        boolean clear = intent.getBooleanExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", false);

        if (showHelp)
            showTapToTranslateHelp(query, "search");
        else
            showQuery(query, clear);
    }

    /**
     * Closes an open share dialog, logs the notification, opens today's word and clears the intent
     * so a later replay does not open it again.
     */
    private void onWotdReceived(String action) {
        if (shareAppDialog != null && shareAppDialog.isAdded()) {
            shareAppDialog.dismissAllowingStateLoss();
        }

        PromoTracker.logNotificationOpen(this, action);
        Calendar calendar = Calendar.getInstance();
        showWordOfTheDay(calendar.getTimeInMillis());
        clearIntent();
    }

    /**
     * dismissAllowingStateLoss lets this run after the state has been saved; an
     * IllegalStateException is only logged, so callers never see it.
     */
    private void dismissDialog(DialogFragment fragment) {
        if (fragment != null && fragment.isAdded()) {
            try {
                fragment.dismissAllowingStateLoss();
            } catch (IllegalStateException e) {
                String message = "Unable to hide dialogFragment " + fragment.toString();
                message += " Error message: " + e.getMessage();
                Log.e("MSDict", message);
            }
        }
    }

    private void dismissDownloadDialog() {
        dismissDialog(getDownloadDialog());
    }

    private void dismissTapToTranslateHelpDialog() {
        dismissDialog(getTapToTranslateHelpDialog());
    }

    private void dismissOfferDialog() {
        dismissDialog(getOfferAppDialog());
    }

    private void dismissPaymentDialog() {
        dismissDialog(getPaymentDialog());
    }

    @Override
    protected void hideRemoveAdsDialog() {
        dismissDialog(getRemoveAdsDialog());
    }

    public void hideOfflineMode() {
        View toolbarLayout = findViewById(R.id.layoutToolbar);
        RelativeLayout offlineLayout = (RelativeLayout) toolbarLayout.findViewById(R.id.offlineMode);
        offlineLayout.setVisibility(View.GONE);
    }

    /**
     * Reads the multi_pane_layout resource flag directly, while other paths ask
     * DisplayUtils.isMultiPaneLayout.
     */
    private boolean isMultiPane() {
        return getResources().getBoolean(R.bool.multi_pane_layout);
    }

    private boolean isFragmentAdded(String tag) {
        Fragment fragment = findFragmentByTagOrNull(tag);
        return fragment != null && fragment.isAdded();
    }

    /**
     * The tag follows the configured purchase type, so a dialog added under another type's tag is
     * not seen.
     */
    private boolean isDownloadDialogShown() {
        String type = InAppConfig.getPurchaseDialogTag(this);

        return isFragmentAdded(type);
    }

    private boolean isOfferDialogShown() {
        return isFragmentAdded(OfferAppDialog.TAG);
    }

    private boolean isRemoveAdsDialogShown() {
        return isFragmentAdded(RemoveAdsDialog.TAG);
    }

    @Override
    protected void onPurchaseStateChanged(boolean paid) {
        // Picks the article popup for the current intent's action before the base class handles
        // the change; nothing is shown while finishing.
        if (!isFinishing())
            showPopup(PopupManager.getPopupForArticle(this, getIntent().getAction()), "On_Startup");
        super.onPurchaseStateChanged(paid);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the drawer icon; when the indicator is off, the same home
        // button acts as back.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 1 brings up the query popup; every result still reaches the base
        // class.
        if (requestCode == 1) {
            showPopup(PopupManager.getPopupForQuery(this, getIntent().getAction()), "On_Startup");
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPackageInstalled(String packageName) {
        super.onPackageInstalled(packageName);

        // After the base class has handled the installed package, the lookup popup for the current
        // intent's action is offered unless finishing.
        if (!isFinishing()) {
            showPopup(PopupManager.getPopupForLookup(this, getIntent().getAction()), "On_Startup");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Central intent dispatcher, also reached from processIntentIfPending with getIntent().
        // Promotion, word-of-the-day and tap-to-translate actions are handled first. The rest are
        // parked while the screen is not resumed; otherwise they are routed by action after an
        // optional back stack reset.
        String action = intent.getAction();

        if (drawerLayout != null) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }

        // Promotion actions. The purchase dialog closes unless a trial runs, the notification is
        // logged, and replaceIntent reduces the intent to its action and target screen. If the
        // screen is not resumed, the reduced intent waits in getIntent for a replay that comes
        // back into this branch.
        if ("com.fenlerel.msdict.intent.action.BUY".equals(action)
                || "com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)
                || "com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action)) {
            BillingManager.init(this);
            BillingManager subscriptionHelper = BillingManager.getInstance();
            if (subscriptionHelper != null && !subscriptionHelper.isTrial()) {
                dismissDownloadDialog();
            }

            PromoTracker.logNotificationOpen(this, action);

            replaceIntent(action, intent);
            if (!isActivityResumed()) {
                intentPending = true;
                return;
            } else {
                intentPending = false;
            }

            // Bulk notifications go to handleBulkNotification; trial and personal ones open the
            // purchase dialog with their origin name. Afterwards clearIntent swaps in a no-op
            // intent so later replays do nothing.
            if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)) {
                handleBulkNotification(intent);
                clearIntent();
            } else {
                String comesFrom = null;
                if ("com.fenlerel.msdict.intent.action.BUY".equals(action))
                    comesFrom = "Notification_Trial";
                else if ("com.fenlerel.msdict.intent.action.PERSONAL_PROMO".equals(action))
                    comesFrom = "Notification_Personal";


                showGoPremium(comesFrom);
                clearIntent();
            }

            return;
        }

        // The word of the day opens even when not resumed, after the purchase dialog (outside a
        // trial) and the offer dialog are closed.
        if ("com.fenlerel.msdict.intent.action.WOTD".equals(action)) {
            BillingManager.init(this);
            BillingManager subscriptionHelper = BillingManager.getInstance();
            if (subscriptionHelper != null && !subscriptionHelper.isTrial()) {
                dismissDownloadDialog();
            }

            dismissOfferDialog();

            onWotdReceived(action);

            return;
        }

        if ("com.fenlerel.msdict.intent.action.TTT".equals(action)) {
            showTapToTranslateSettings();

            return;
        }

        if ("com.fenlerel.msdict.intent.action.TTT_TRANSLATE".equals(action)) {
            openDictionarySearch();

            return;
        }

        // not resumed yet: keep the intent until onResume()
        if (!isActivityResumed()) {
            intentPending = true;
            setIntent(intent);
            return;
        }
        // Reaching this point while resumed consumes the parked intent.
        intentPending = false;

        // clear the back stack when the intent asks for it
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            try {
                // Popping the first entry inclusively empties the whole stack; any exception is
                // printed and handling continues.
                if (fragmentManager.getBackStackEntryCount() > 0) {
                    FragmentManager.BackStackEntry first = fragmentManager.getBackStackEntryAt(0);
                    fragmentManager.popBackStackImmediate(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Clipboard lookups only set a flag here, for onWindowFocusChanged to act on. The
        // cache-index dialog chains into the indexing dialog when dismissed.
        if (action != null) {
            if (action.equals(Intent.ACTION_SEARCH)) {
                handleSearchIntent(intent);
            } else if (action.equals(Intent.ACTION_VIEW)
                    || action.equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH")) {
                handleDataIntent(intent);
            } else if (action.equals("com.fenlerel.msdict.intent.action.LOCATE")) {
                handleLocateIntent(intent);
            } else if (action.equals("com.fenlerel.msdict.intent.action.CLIPBOARD_SETTINGS")) {
                showTapToTranslateSettings();
            } else if (action.equals("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG")) {
                showCacheIndexDialog(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MainActivity.this.showIndexingDialog();
                    }
                });
            } else if (action.equals("com.fenlerel.msdict.intent.action.SHOW_LOOKUP")) {
                showLookupHelp();
            } else if (action.equals("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD")) {
                clipboardTttPending = true;
            }
        }
    }

    /**
     * With clear set, the back stack is emptied and the search field re-initialised first; the
     * query is then written without submitting and the field focused.
     */
    public void showQuery(String query, boolean clear) {
        if (clear) {
            clearBackStack();
            initSearchView();
        }
        getSearchView().setQuery(query, false);
        getSearchView().requestFocus();
    }

    /**
     * Only the bottom margin changes; the existing parameters object is updated in place.
     */
    private void setShareButtonMargin(int marginBottom) {
        if (shareButton != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) shareButton.getLayoutParams();
            layoutParams.setMargins(
                    layoutParams.leftMargin,
                    layoutParams.topMargin,
                    layoutParams.rightMargin,
                    marginBottom
            );
        }
    }

    /**
     * A fresh intent keeps only the action and the bulk target-screen extra, so a replay through
     * getIntent sees exactly those.
     */
    private void replaceIntent(String action, Intent intent) {
        Intent modifiedIntent = new Intent();
        modifiedIntent.setAction(action);
        modifiedIntent.putExtra("bulk_notification_target_screen",
                intent.getStringExtra("bulk_notification_target_screen"));
        setIntent(modifiedIntent);
    }

    /**
     * The NOTHING action matches no branch of onNewIntent, so replaying it has no effect.
     */
    private void clearIntent() {
        final Intent nothingIntent = new Intent();
        nothingIntent.setAction("com.fenlerel.msdict.intent.action.NOTHING");
        setIntent(nothingIntent);
    }

    @Override
    public boolean onSearchRequested() {
        // Returning false keeps the platform's own search UI closed; the toolbar search item is
        // expanded instead when there is one.
        if (searchMenuItem != null) {
            searchMenuItem.expandActionView();
        }

        return false;
    }

    /**
     * Returns false while no interstitial manager exists (loadInterstitial creates it); the
     * tap-to-translate notifier only hears about interstitials actually shown.
     */
    public boolean showInterstitial(Context context) {
        boolean shown = false;
        if (interstitialAdManager != null)
            shown = interstitialAdManager.showAd(context);

        if (shown)
            TapToTranslateNotifier.onInterstitialShown(this);
        return shown;
    }

    public void searchFromField() {
        String query = searchView.getQuery().toString();
        openSearch(query);
    }

    public void openEmptySearch(boolean clear) {
        openSearch("", clear);
    }

    public void openSearch(String term) {
        openSearch(term, false);
    }

    /**
     * Reuses a results fragment already in the pane. Otherwise it creates one at the search
     * field's left edge, tagged "msdict_search_fragment" and added to the back stack under its
     * class name. A second transaction makes sure it is shown before the term is handed over.
     * commitAllowingStateLoss lets both commits run even after the state has been saved. With
     * clear set, focus and keyboard are requested on a later message.
     */
    public void openSearch(String term, boolean clear) {
        FragmentManager fm = getSupportFragmentManager();

        int searchViewLeft = searchView.getLeft();

        Fragment fragment = fm.findFragmentById(R.id.details_pane);
        if (fragment instanceof SearchResultsFragment)
            searchResultsFragment = (SearchResultsFragment) fragment;
        else {
            searchResultsFragment = SearchResultsFragment.newInstance(term, searchViewLeft);

            FragmentTransaction ft = fm.beginTransaction();

            replaceFragment(ft, R.id.details_pane, searchResultsFragment, "msdict_search_fragment");
            ft.addToBackStack(SearchResultsFragment.class.getCanonicalName());
            ft.commitAllowingStateLoss();
        }

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.show(searchResultsFragment);
        transaction.commitAllowingStateLoss();

        searchResultsFragment.setMenuVisibility(true);

        searchResultsFragment.setSearchText(term);

        if (clear) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    getSearchView().requestFocus();
                    showKeyboard();
                }
            });
        }
    }

    /**
     * SHOW_FORCED keeps the keyboard up until it is hidden explicitly, as hideKeyboard and
     * dispatchTouchEvent do.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * The receiver object is kept, so registerDownloadReceiver reuses it on the next resume.
     */
    private void unregisterDownloadReceiver() {
        if (downloadReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
    }

    /**
     * Forgets the cached results screen and hides its menu items. With an empty back stack, only
     * onStartInit re-syncs the drawer; otherwise the stack is popped down to and including the
     * entry named "msdict_search_fragment".
     */
    void dismissSearchFragment() {
        if (searchResultsFragment == null)
            return;

        searchResultsFragment.setMenuVisibility(false);
        searchResultsFragment = null;

        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            onStartInit();
        } else {
            fm.popBackStackImmediate("msdict_search_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    protected void hidePurchaseDialog() {
        dismissDownloadDialog();
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, then lets an article step back through its own
        // history. An IllegalStateException, such as one from popping after the state was saved,
        // is printed and the press ignored.
        try {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawers();
            } else {
                FragmentManager fm = getSupportFragmentManager();

                Fragment fragment = fm.findFragmentById(R.id.details_pane);
                if (fragment instanceof ArticleFragment) {
                    ArticleFragment articleFragment = (ArticleFragment) fragment;
                    if (articleFragment.canGoBack()) {
                        articleFragment.goBack();
                        return;
                    }
                }

                // A count of 1 means this press returns to the first screen; on phones the search
                // text is cleared so that screen starts empty.
                if (fm.getBackStackEntryCount() == 1 && !DisplayUtils.isMultiPaneLayout(this))
                    clearSearchQuery();

                super.onBackPressed();
            }
        }
        catch (IllegalStateException ex){
        ex.printStackTrace();
    }
    }

    @Override
    protected void refreshDrawer() {
        DrawerAdapter adapter = (DrawerAdapter) drawerList.getAdapter();
        adapter.refresh();
    }

    private void openFragment(Fragment fragment) {
        pushFragment(fragment);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void pushFragment(final Fragment fragment) {
        if (actionMode != null) {
            actionMode.finish();
        }
        actionMode = null;

        final FragmentManager fm = getSupportFragmentManager();

        // On Nougat and above, trim a long back stack before adding more entries
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final int MAX_BACKSTACK_SIZE = 15;
            final int MAX_BACKSTACK_SIZE_OFFSET = 2;
            // Trim example: 15 entries are popped down to 2, so after this push the stack holds 3;
            // 14 entries are left alone.
            if (fm.getBackStackEntryCount() >= MAX_BACKSTACK_SIZE) {
                while (fm.getBackStackEntryCount() > MAX_BACKSTACK_SIZE_OFFSET) {
                    fm.popBackStackImmediate();
                }
            }
        }

        if (fragment instanceof ArticlePagerFragment)
            showAudioImage(fragment.getArguments() != null ? fragment.getArguments().getStringArrayList("urls") : null);
        FragmentTransaction ft = fm.beginTransaction();
        replaceFragment(ft, R.id.details_pane, fragment, null);

        ft.addToBackStack(null);
        ft.commitAllowingStateLoss();

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    fm.executePendingTransactions();
                } catch (IllegalStateException e) {
                }
            }
        });
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    private void processIntentIfPending() {
        // Purchases are refreshed on every call, even when no intent is parked.
        refreshPurchases();

        if (intentPending) {
            onNewIntent(getIntent());
        }
    }

    /**
     * Acts only while the dictionary is not ready. A search intent's query is put into the field
     * with submit set. When license checks are not allowed and not every dictionary is available
     * offline, the offline-mode dialog is shown.
     */
    private void handleSearchAction() {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        if (!manager.isReady()) {
            Intent intent = getIntent();

            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                SearchView searchView = getSearchView();
                if (searchView != null) {
                    searchView.setQuery(intent.getStringExtra(SearchManager.QUERY), true);
                    if (!Session.isLicenseCheckAllowed(MainActivity.this)) {
                        if (!isOfflineAvailable(MainActivity.this))
                            OfflineModeDialog.show((Context) MainActivity.this, (DialogInterface.OnClickListener) null);
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A tap outside the focused text field clears its focus and hides the keyboard; the event
        // is still dispatched, so the tapped view gets it too.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        searchLanguage = savedInstanceState.getString("MainActivity.SearchLanguage");

        // The term is restored with the submit flag set, and only when a search field exists.
        if (savedInstanceState.containsKey("search-term")) {
            if (searchView != null)
                searchView.setQuery(savedInstanceState.getString("search-term"), true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The term is stored only when a search field exists, and onRestoreInstanceState reads it
        // back only if present.
        outState.putString("MainActivity.SearchLanguage", searchLanguage);

        if (searchView != null)
            outState.putString("search-term", searchView.getQuery().toString());

        final String magicKey = "WORKAROUND_FOR_BUG_19917_KEY";
        final String magicValue = "WORKAROUND_FOR_BUG_19917_VALUE";
        outState.putString(magicKey, magicValue);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClipboardLookup(String url, String returnText, boolean clipboardLookup) {
        // The decoded query goes into pendingQuery. For clipboard lookups, it is written into the
        // search field on a later message through the main view's queue. A null or empty URL
        // changes nothing.
        if (url != null && url.length() > 0) {
            pendingQuery = UrlDecoder.getQuery(url);
            {
                if (clipboardLookup) {
                    View view = findViewById(R.id.main_view);
                    if (view != null)
                        view.post(setQueryRunnable);
                }
            }
        }
    }

    /**
     * Shared by onQueryTextChange and onClipboardLookup; setQueryRunnable reads it when it runs,
     * so the latest value wins.
     */
    String pendingQuery = null;
    Runnable setQueryRunnable = new Runnable() {
        @Override
        public void run() {
            if (searchView != null)
                searchView.setQuery(pendingQuery, false);
        }
    };

    @Override
    public void onArticleNotFound(final String term) {
        // With data reachable, the next due popup is shown for the article. Otherwise the term
        // goes to DictionaryManager.openUrl together with a runnable that offers the download.
        if (NetworkUtils.isConnected(this) || isOfflineAvailable(this))
            showPopup(PopupManager.getNextPopup(MainActivity.this), "Article_Popup");
        else {

            DictionaryManager.openUrl(MainActivity.this, term, new Runnable() {
                @Override
                public void run() {
                    PopupManager.PopupType dialogType = PopupManager.getDownloadPopup(MainActivity.this, true);
                    showPopup(dialogType, "Article_Popup");
                }
            });

        }
    }

    /**
     * Reuses an article fragment already in the pane, else pushes a new one; the article is
     * requested on it either way and true is always returned.
     */
    private boolean openArticle(String term) {
        FragmentManager fm = getSupportFragmentManager();

        ArticleFragment articlePopupFragment;
        Fragment f = fm.findFragmentById(R.id.details_pane);
        if (f instanceof ArticleFragment) {
            articlePopupFragment = (ArticleFragment) f;
        } else {
            articlePopupFragment = new ArticleFragment();
            pushFragment(articlePopupFragment);
        }

        articlePopupFragment.loadArticle(term);
        return true;
    }

    /**
     * Builds a pager over the headwords near the opened term. It takes the adapter of the results
     * screen, looked up in the pane when the cache is empty, or else a fresh adapter over the last
     * opened dictionary. When the term is not among the collected headwords, the pager holds just
     * the term.
     */
    private boolean openArticlePager(Fragment fragment, String term) {
        if (searchResultsFragment == null) {
            Fragment f = getSupportFragmentManager().findFragmentById(
                    R.id.details_pane);
            if (f instanceof SearchResultsFragment)
                searchResultsFragment = (SearchResultsFragment) f;
        }

        SearchListAdapter resultsAdapter;
        if (searchResultsFragment != null) {
            resultsAdapter = (SearchListAdapter) searchResultsFragment.getAdapter();
        } else {
            resultsAdapter = new SearchListAdapter();
            resultsAdapter.setDictionary(MSDictApp.getLastOpenDictionary(this));
        }

        ArrayList<String> headwords = new ArrayList<String>();
        int selectedIdx = collectHeadwords(resultsAdapter, term, headwords);
        if (selectedIdx == -1) {
            headwords.clear();
            headwords.add(term);
            selectedIdx = 0;
        }

        ArticlePagerFragment articlePopupFragment = ArticlePagerFragment.newInstance(fragment, headwords, selectedIdx);

        pushFragment(articlePopupFragment);

        return true;
    }

    /**
     * Finds the row whose "idx=" number matches the term's by binary search, then collects up to
     * 35 rows on each side, skipping rows whose view type is not 0. Example: a match at row 100
     * collects rows 65 to 135, at most 71 headwords; with no match the window is rows 0 to 34.
     * Returns the position in terms of the headword equal to term, or -1.
     */
    public int collectHeadwords(SearchListAdapter res, String term, ArrayList<String> terms) {
        if (res == null || term == null)
            return -1;

        int r = -1;

        int selIdx = parseIndex(term);

        int offset = 35;
        int lowerBound = 0;
        int upperBound = res.getHeadwordCount() - 1;

        int selIdxNew = findByIndex(selIdx, res, lowerBound, upperBound);

        int lowerFill = Math.max(0, selIdxNew - offset);
        int upperFill = Math.min(res.getCount() - 1, selIdxNew + offset);

        for (int i = lowerFill; i <= upperFill; i++) {
            if (res.getItemViewType(i) == 0) {
                String headword = (String) res.getItem(i);
                terms.add(headword);

                if (headword.equals(term))
                    r = terms.size() - 1;
            }
        }

        return r;

    }

    /**
     * Parses the text after the first "idx=" up to the end of the string: "word?idx=17" gives 17,
     * while "word?idx=17&x" fails to parse and gives -1.
     */
    private int parseIndex(String term) {
        int selIndex = -1;
        if (term != null) {
            int offset = term.indexOf("idx=") + "idx=".length();
            if (offset != -1) {
                String selValue = term.substring(offset);
                try {
                    selIndex = Integer.parseInt(selValue);
                } catch (NumberFormatException e) {
                }
            }
        }
        return selIndex;
    }

    /**
     * Recursive binary search over rows lowerBound..upperBound, relying on the rows' idx values
     * ascending. It returns the row whose value equals idx, or -1 once the range is empty.
     * Example: rows 0 to 9 with the target at row 7 probe row 4, then narrow to 5 to 9 and probe
     * row 7.
     */
    private int findByIndex(int idx, SearchListAdapter res,
                  int lowerBound, int upperBound) {
        if (lowerBound > upperBound) {
            return -1;
        }

        int curIdx = (lowerBound + upperBound) / 2;

        String s = (String) res.getItem(curIdx);

        int curIdxValue = parseIndex(s);

        if (idx < curIdxValue) {
            curIdx = findByIndex(idx, res, lowerBound, curIdx - 1);
        } else if (idx > curIdxValue) {
            curIdx = findByIndex(idx, res, curIdx + 1, upperBound);
        }

        return curIdx;

    }

    /**
     * Binary search by headword, comparing the term, ignoring case, with the URL-encoded headword
     * at the midpoint. An unloaded midpoint borrows the nearest loaded neighbour's headword for
     * the comparison, but the midpoint row is still what is returned. -1 means no headword was
     * available or the range ran out.
     */
    private int findByTerm(String term, SearchListAdapter.HeadwordCache res, int lowerBound,
                  int upperBound) {
        if (term == null || res == null || lowerBound > upperBound) {
            return -1;
        }

        int curIdx = (lowerBound + upperBound) / 2;

        String s = res.getHeadword(curIdx);

        String curIdxValue = null;
        if (s != null) {
            curIdxValue = s;
        } else {
            curIdxValue = findNearestHeadword(res, lowerBound, upperBound, curIdx);
        }

        if (curIdxValue != null) {
            int comp = term.compareToIgnoreCase(Uri.encode(curIdxValue));
            if (comp < 0) {
                curIdx = findByTerm(term, res, lowerBound, curIdx - 1);
            } else if (comp > 0) {
                curIdx = findByTerm(term, res, curIdx + 1, upperBound);
            }
        } else {
            return -1;
        }

        return curIdx;
    }

    // looks for a loaded headword next to curIdx, first upwards, then downwards
    private String findNearestHeadword(SearchListAdapter.HeadwordCache res, int lowerBound, int upperBound, int curIdx) {
        // The upward scan stops before upperBound and the downward one before lowerBound; the
        // result is null when no loaded headword is found.
        String idxValue = res.getHeadword(curIdx);

        for (int i = curIdx; idxValue == null && i < upperBound; i++) {
            idxValue = res.getHeadword(i);
        }

        for (int i = curIdx; idxValue == null && i > lowerBound; i--) {
            idxValue = res.getHeadword(i);
        }

        return idxValue;
    }

    /**
     * A term belongs to a dictionary when it starts with that dictionary's path key. For a
     * disabled dictionary, BillingFacade.refreshPremium is asked first; only when it returns false
     * is the purchase dialog shown and the term reported as handled.
     */
    private boolean checkLockedDictionary(String term, String comesFrom) {
        boolean handled = false;

        DictionaryManager dictManager = DictionaryManager.getInstance(this);
        DictionaryInfo[] langs = dictManager.getDictionaries();
        for (DictionaryInfo lang : langs) {
            if (!dictManager.isDictionaryEnabled(this, lang) && term.startsWith(lang.getPathKey()))
                if (!BillingFacade.refreshPremium(this)) {
                    showGoPremium(comesFrom);
                    handled = true;
                }
        }

        return handled;
    }

    private boolean openBookmark(final String uri) {
        // Links starting with "//bookmarks/" open the favourites screen for the bookmark id parsed
        // from them.
        if (uri != null && uri.startsWith("//bookmarks/")) {
            openFragment(FavoritesFragment.newInstance(FavoritesFragment.parseBookmarkId(uri)));
            return true;
        }

        return false;
    }

    /**
     * Only special-type locations with the EXACT_MATCH method open here, as a contents screen for
     * the whole term. Anything else, including a query that does not parse, returns false so
     * openUrl goes on.
     */
    private boolean openSpecialTopic(String term, Url urlParser) {
        String query = urlParser.getQuery();

        if (query != null) {
            Location location = Location.parse(urlParser.getQuery());
            if (location == null)
                return false;

            byte type = location.getType();
            if (type == Location.SPECIAL_TYPE) {
                // a branch of the contents (locate) opens its subtree, a leaf (open) its article
                int method = location.getMethod();
                if (method == Location.EXACT_MATCH) {
                    openFragment(TocFragment.newInstance(term));
                    return true;

                }

            }
        }

        return false;

    }

    /**
     * Checks the stored activation key until that check has been settled. It needs a ready manager
     * and no active licence; the "predefined-key-checked" flag stops it, and a missing key sets
     * that flag at once. When license checks are allowed, KeyChecker starts and true is returned;
     * onPredefinedKeyChecked below sets the flag when called.
     */
    boolean checkPredefinedKey(DictionaryManager dictManager) {
        if (dictManager == null)
            return false;

        if (!dictManager.isReady())
            return false;

        // refreshPurchases runs before the billing manager is read.
        refreshPurchases();
        BillingManager subscriptionHelper = BillingManager.getInstance();
        if (!subscriptionHelper.isActivated()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            final String flagKey = "predefined-key-checked";
            boolean predefinedChecked = prefs.getBoolean(flagKey, false);
            if (predefinedChecked)
                return false;
            String iabToken = subscriptionHelper.getPredefinedKey();
            if (iabToken == null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(flagKey, true);
                editor.commit();
                return false;
            }

            if (Session.isLicenseCheckAllowed(this)) {
                KeyChecker keyChecker = new KeyChecker(this);
                keyChecker.check(iabToken);

                return true;
            }
        }


        return false;
    }

    public void openArticleByIndex(int selIdx, String term) {
        DictionaryManager manager = DictionaryManager.getInstance(this);
        // A dictionary that needs preparation shows its articles only in the callback passed to
        // requestUrl; otherwise they show straight away.
        if (manager.requiresPreparation(term)) {
            final int id = selIdx;
            final String currentDictionary = term;
            DictionaryManager.getInstance(this).requestUrl(this, currentDictionary, new Runnable() {
                @Override
                public void run() {
                    showArticlesAround(id, currentDictionary);
                }
            });
        } else
            showArticlesAround(selIdx, term);
    }


    /**
     * Fills a pager with up to 35 headword rows on each side of selIdx, taken from a fresh adapter
     * over the given dictionary, and selects the row whose item id equals selIdx. When none
     * matches, the first page is selected. Example: selIdx 10 covers rows 0 to 45.
     */
    public void showArticlesAround(int selIdx, String term) {
        SearchListAdapter res = new SearchListAdapter();
        res.setDictionary(term);

        int offset = 35;

        int lowerFill = Math.max(0, selIdx - offset);
        int upperFill = Math.min(res.getCount() - 1, selIdx + offset);

        int sel = 0;

        ArrayList<String> terms = new ArrayList<String>();
        for (int i = lowerFill; i <= upperFill; i++) {
            if (res.getItemViewType(i) == 0) {
                terms.add((String) res.getItem(i));
                if (res.getItemId(i) == selIdx)
                    sel = terms.size() - 1;
            }
        }

        ArticlePagerFragment articlePopupFragment = ArticlePagerFragment.newInstance(terms, sel);
        pushFragment(articlePopupFragment);
    }

    /**
     * Looks the url up in the adapter's per-letter headword cache with findByTerm over rows 0 to
     * getCount(). A hit fills the pager with up to 35 rows on each side and selects the row whose
     * item id equals the hit; a miss shows the term alone.
     */
    public void openArticleByTerm(String url, String prefix, String term) {
        // read the results from this url
        SearchListAdapter res = new SearchListAdapter();
        res.setDictionary(prefix);

        int selIdx = 0;

        ArrayList<String> terms = new ArrayList<String>();
        {
            int lowerBound = 0;
            int upperBound = res.getCount();

            // find term in the per-letter cache
            SearchListAdapter.HeadwordCache letterCache = res.getHeadwordCache();
            int found = findByTerm(url, letterCache, lowerBound, upperBound);

            if (found != -1) {
                int offset = 35;

                int lowerFill = Math.max(0, found - offset);
                int upperFill = Math.min(res.getCount() - 1, found + offset);

                for (int i = lowerFill; i <= upperFill; i++) {
                    if (res.getItemViewType(i) == 0) {
                        terms.add((String) res.getItem(i));

                        if (res.getItemId(i) == found)
                            selIdx = terms.size() - 1;
                    }
                }
            } else {
                // just display the definition

                terms.add(term);
            }
        }

        ArticlePagerFragment articlePopupFragment = ArticlePagerFragment.newInstance(terms, selIdx);
        pushFragment(articlePopupFragment);
    }

    public void openSingleArticle(String term) {
        ArrayList<String> headwords = new ArrayList<String>();

        headwords.add(term);

        ArticlePagerFragment articlePopupFragment = ArticlePagerFragment.newInstance(headwords, 0);
        pushFragment(articlePopupFragment);
    }

    /**
     * Aligns every ad surface with the pane's fragment. The banner and its listeners are attached
     * or detached per shouldShowBanner, and pagers and BannerAwareFragments get the ad state. Ad
     * rows in search results are enabled only with ads on, a single-pane layout and an ad unit id,
     * in which case an open results screen refreshes. An interstitial load is attempted on every
     * call.
     */
    private void refreshAds() {
        Fragment fragment = getDetailsFragment();
        if (adBanner != null) {
            if (shouldShowBanner(fragment)) {
                adBanner.setOnGoPremiumListener(this);
                adBanner.setBannerSizeChangedListener(this);
                adBanner.show(this);
            } else {
                adBanner.setOnGoPremiumListener(null);
                adBanner.setBannerSizeChangedListener(null);
                adBanner.hide();
            }
        }

        if (fragment instanceof ArticlePagerFragment) {
            ((ArticlePagerFragment) fragment).setAdListener(this);
        }

        if (fragment instanceof BannerAwareFragment) {
            BannerAwareFragment bannerAwareFragment = (BannerAwareFragment) fragment;
            bannerAwareFragment.updateAds(nativeAdVisible, AdHelper.isAdsEnabled(this));
        }

        SearchListAdapter.headersEnabled = AdHelper.isAdsEnabled(this) && !DisplayUtils.isMultiPaneLayout(this);
        if (DictionaryManager.getInstance(this).getAdUnitId() != null) {
            if (fragment instanceof SearchResultsFragment)
                ((SearchResultsFragment) fragment).refreshResults();
        } else {
            SearchListAdapter.headersEnabled = false;
        }

        loadInterstitial(this);
    }

    /**
     * Re-syncs the drawer highlight; on multi-pane layouts, an About screen that is in the pane is
     * popped and reopened as a dialog.
     */
    void onStartInit() {
        updateDrawerSelection();

        if (DisplayUtils.isMultiPaneLayout(this)) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
            if (fragment instanceof AboutDictionaryFragment) {
                // on tablets About is shown as a dialog instead
                onBackPressed();
                showAboutDictionary();
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onActionModeStarted(ActionMode mode) {
        actionMode = mode;
        super.onActionModeStarted(mode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Turns a printable key press outside the search field into the first character of a new
        // search. Keys handled by the base class, keys without a character, Tab and presses while
        // the field is focused are left alone, and nothing happens without a search menu item.
        if (super.onKeyDown(keyCode, event))
            return true;

        View focused = getCurrentFocus();
        if (focused == searchView)
            return false;

        if (event.getUnicodeChar() == 0)
            return false;

        if (keyCode == KeyEvent.KEYCODE_TAB)
            return false;

        if (searchMenuItem != null) {
            searchMenuItem.expandActionView();

            String txt = "" + (char) event.getUnicodeChar();
            searchView.setQuery(txt, false);
            searchView.requestFocus();
            return true;
        }

        return false;
    }

    private void showLicenseAgreement() {
        // The flag is set as soon as the dialog is built. Accepting runs the stored key check,
        // refreshing the ads only when no check starts, and stores show_license_agreement as
        // false. Declining or cancelling ends the whole process with System.exit.
        PopupManager.licenseDialogShown = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.license_agreement_title);
        builder.setMessage(PopupManager.licenseText);
        builder.setPositiveButton(R.string.btn_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (!checkPredefinedKey(DictionaryManager.getInstance(MainActivity.this)))
                    refreshAds();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("show_license_agreement", false);
                editor.commit();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_decline, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                System.exit(0);
            }
        });
        builder.show();
    }

    /**
     * True when no dictionary needs downloading, so a null or empty dictionary list also counts as
     * available; the first dictionary that needs a download ends the scan.
     */
    public static boolean isOfflineAvailable(Context context) {
        DictionaryManager dictManager = DictionaryManager.getInstance(context);
        DictionaryInfo[] langs = dictManager.getDictionaries();

        boolean result = true;
        for (int i = 0; langs != null && i < langs.length; i++) {
            if (dictManager.isDownloadRequired(langs[i].getPathKey())) {
                result = false;
                break;
            }
        }

        return result;
    }

    public void setSearchLanguage(String language) {
        // Updates the field at once when it exists; otherwise setupSearchView applies the stored
        // value later.
        searchLanguage = language;
        if (searchView != null) {
            searchView.setLanguage(this.searchLanguage);
        }
    }

    @Override
    public void onDictionarySelected(String term) {
        // After the base class handles the selection, a changed dictionary that needs a reset has
        // its caches and history wiped and the screen recreated through resetDictionaries.
        super.onDictionarySelected(term);

        if (DictionaryManager.getInstance(this).isDictionaryChanged()
                && DictionaryManager.getInstance(this).needsReset())
            resetDictionaries();
    }

    public void onOfflineStateChanged() {
        // Re-aligns the ads and the offline switch after the offline state changed.
        refreshAds();
        setupOfflineSwitch();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 4101 is the card payment started by payWithCard, and 4201 the bulk-notification screen
        // from handleBulkNotification, whose result is ignored. For 2084, tap-to-translate starts
        // when change_dict is set and drawing over other apps is permitted; change_dict is reset
        // in every case. Other codes close the purchase dialog and go to billing, with exceptions
        // swallowed.
        if (requestCode == 4101) {
            onCardPaymentResult(resultCode, data);
        } else if (requestCode == 4201) {

        } else if (requestCode == 2084) {
            SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(MainActivity.this);
            if (prefs.getBoolean("change_dict", false)) {
                if (Settings.canDrawOverlays(this)) {
                    TapToTranslateManager tttHelper = TapToTranslateManager.getInstance();
                    tttHelper.start(getPackageName(), true, MainActivity.this);
                    MSDictApp.startTapToTranslate(MainActivity.this);
                }
            }
            PreferenceManager.getDefaultSharedPreferences(MainActivity.this)
                    .edit().putBoolean("change_dict", false)
                    .apply();

        } else {
            try {
                dismissDownloadDialog();
                BillingFacade.handleActivityResult(this, requestCode, resultCode, data);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears the dictionary cache, the saved search history and the index cache, then recreates
     * the activity so every screen starts over.
     */
    public void resetDictionaries() {
        DictionaryManager.clearCache(this);

        SearchHistory history = SearchHistory.getInstance(this);
        history.clear();
        history.save(this);

        IndexCache.getInstance(this).clear();
        IndexCache.reset(this);

        restart();
    }

    public void restart() {
        recreate();
    }

    /**
     * A plain notice with one OK button; the download receiver shows it when a download completes.
     */
    public void showDownloadReadyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.message_download_ready_title);
        builder.setMessage(R.string.message_download_ready_text);
        builder.setNeutralButton(android.R.string.ok, null);
        builder.create().show();
    }

    //Offline mode switch interaction with the downloading process
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The switch stays on only when no download runs, offline mode is allowed and every
        // dictionary is available. Otherwise it is unchecked and the reason shown as a toast, the
        // download popup or the purchase dialog. The resulting state is always stored: switching
        // on during a download ends unchecked with offline_switch false.
        DictionaryManager dictManager = DictionaryManager.getInstance(this);

        if (DownloadService.isDownloading()) {
            buttonView.setChecked(false);
            Toast.makeText(this, "The database is currently downloading!", Toast.LENGTH_LONG).show();
        } else if (dictManager.isOfflineModeAllowed(this)
                && !isOfflineAvailable(this)) {
            buttonView.setChecked(false);
            showPopup(PopupManager.PopupType.Download, null);
        } else if (!dictManager.isOfflineModeAllowed(this)) {
            buttonView.setChecked(false);
            showGoPremium("Offline_Mode");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("offline_switch", buttonView.isChecked());
        editor.commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Drawer rows are recognised by item id, not position. Each known id opens its screen or
        // action and names it for the "Navigation_Drawer_" analytics event, while unknown ids log
        // "NONE". The drawer closes for any id other than 0.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);

        String buttonType = "NONE";

        if (id == 503) {
            buttonType = "ABOUT";
            showAboutDictionary();
        } else if (id == 502) {
            buttonType = "HELP";

            // The help page needs a connection; without one the download popup is offered, and a
            // missing browser only produces a toast.
            if (NetworkUtils.isConnected(this)) {
                // open help page
                try {
                    String url = DictionaryManager.getInstance(this).getUserGuideUrl();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(this, "No application can handle this request. Please install a webbrowser", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                showPopup(PopupManager.getDownloadPopup(this, false), null);
            }
        } else if (id == 104) {
            buttonType = "GO_PREMIUM";
            showGoPremium("Drawer_Menu");
        } else if (id == 301) {
            buttonType = "WORD_DAY";
            showWordOfTheDay(Calendar.getInstance().getTimeInMillis());
        } else if (id == 102) {
            buttonType = "SPECIAL_TOPICS";
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment f = new TocFragment();
            replaceFragment(ft, R.id.details_pane, f);
            ft.addToBackStack(f.getClass().getCanonicalName());
            ft.commit();
        } else if (id == 201) {
            buttonType = "RECENT";
            showRecent(fragment);
        } else if (id == 202) {
            buttonType = "FAVORITES";
            showFavorites(fragment);
        } else if (id == 100) {
            // Home empties the back stack and replaces the pane without adding an entry, then
            // resets the search field and its text.
            clearBackStack();
            buttonType = "HOME";
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            replaceFragment(ft, R.id.details_pane, new HomeFragment());
            ft.commit();
            initSearchView();
            clearSearchQuery();
        } else if (id == 101) {
            buttonType = "DICTIONARY";
            openDictionarySearch();
        } else if (id == 501) {
            buttonType = "SETTINGS";

            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment f = new SettingsFragment();
            replaceFragment(ft, R.id.details_pane, f);
            ft.addToBackStack("Settings");
            ft.commit();

        } else if (id == 401) {
            buttonType = "RATE";
            rateApp();
        } else if (id == 402) {
            buttonType = "SHARE";

            shareAppDialog = ShareAppDialog.show(this);
        }

        PromoTracker.logAnalyticsEvent(this, "Navigation_Drawer_" + buttonType);

        if (id != 0)
            drawerLayout.closeDrawers();
    }


    /**
     * Shows the selected dictionary, or the first one when none is selected. Multi-pane layouts
     * get a dialog; otherwise it fills the pane under the "About" back stack entry.
     */
    private void showAboutDictionary() {
        FragmentManager fm = getSupportFragmentManager();

        String dictionary = DictionaryManager.getInstance(this).getSelectedKey();

        if (dictionary == null)
            dictionary = DictionaryManager.getInstance(this).getDictionaries()[0].getPathKey();

        AboutDictionaryFragment f = AboutDictionaryFragment.newInstance(dictionary, false);

        if (DisplayUtils.isMultiPaneLayout(this)) {
            f.show(fm, "AboutDictionaryFragment");
        } else {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            f.setShowsDialog(false);
            replaceFragment(ft, R.id.details_pane, f);
            ft.addToBackStack("About");
            ft.commit();
        }
    }

    public void showTapToTranslateSettings() {
        pushFragment(TTTSettingsFragment.newInstance());
    }

    /**
     * Opens an empty results screen on the back stack and caches it; commitAllowingStateLoss lets
     * late intent handling still open it.
     */
    void openDictionarySearch() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        searchResultsFragment = SearchResultsFragment.newInstance("", 0);
        replaceFragment(ft, R.id.details_pane, searchResultsFragment);
        ft.addToBackStack(SearchResultsFragment.class.getCanonicalName());
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onWordsShared(ArrayList<String> sharedWords) {
        // The payment dialog is closed before the base class handles the shared words.
        dismissPaymentDialog();
        super.onWordsShared(sharedWords);
    }

    private void showFavorites(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = new FavoritesFragment();
        replaceFragment(ft, R.id.details_pane, f);
        ft.addToBackStack("Favorites");
        ft.commit();
    }

    public void showRecent(Fragment fragment) {
        // -1 is passed through as RecentFragment's "position" argument when no position is given.
        showRecent(fragment, -1);
    }

    public void showRecent(Fragment fragment, int position) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        RecentFragment f = new RecentFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        f.setArguments(bundle);
        replaceFragment(ft, R.id.details_pane, f);
        ft.addToBackStack("Recent");
        ft.commit();
    }

    /**
     * Popup, notification and startup origins; for the one-time purchase type they get
     * OnTimePurchaseDialogWrapper instead of the bottom sheet.
     */
    private boolean isPopupOrigin(String originScreen) {
        boolean isPopUp = false;

        switch (originScreen) {
            case "Article_Popup":
            case "Notification_Bulk":
            case "Notification_Trial":
            case "Notification_Personal":
            case "On_Startup":
                isPopUp = true;
        }

        return isPopUp;
    }

    /**
     * Adds the purchase dialog for the configured in-app type, unless an offer or purchase dialog
     * already shows. The check is repeated inside the posted runnable because another dialog may
     * have been added in between. Nothing is added once the activity is destroyed. Unknown types
     * are logged and fall back to the bottom sheet, as "not-initialized" does.
     */
    public void showGoPremium(final String originScreen) {
        if (isOfferDialogShown() || isDownloadDialogShown())
            return;

        dismissDownloadDialog();

        final Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isOfferDialogShown() || isDownloadDialogShown())
                    return;

                if (isDestroyed())
                    return;

                String type = InAppConfig.getInAppType(MainActivity.this);
                switch (type) {
                    case "one-time":
                        if (isPopupOrigin(originScreen))
                            addDialog(new OnTimePurchaseDialogWrapper(), BuyBottomSheet.TAG, originScreen);
                        else
                            addDialog(new BuyBottomSheet(), BuyBottomSheet.TAG, originScreen);
                        break;
                    case "subscription":
                        addDialog(new SubscriptionDialog(), SubscriptionDialog.TAG, originScreen);
                        break;
                    case "subscription-triple":
                        addDialog(new TripleSubscriptionDialog(), TripleSubscriptionDialog.TAG, originScreen);
                        break;
                    case "not-initialized":
                        addDialog(new BuyBottomSheet(), BuyBottomSheet.TAG, originScreen);
                        break;
                    default:
                        Log.e("MSDict:", "Unknown inapp type: " + type);
                        addDialog(new BuyBottomSheet(), BuyBottomSheet.TAG, originScreen);
                }
            }
        });
    }

    @Override
    protected void refreshPremiumState() {
        // Does nothing unless resumed. Rebuilds the drawer, re-aligns ads and tells a listening
        // pane fragment. During an unexpired trial or promotion, it offers the download when the
        // prompt has not been shown and PopupManager agrees, then closes any purchase dialog.
        if (isActivityResumed()) {
            drawerList.setAdapter(new DrawerAdapter(this));
            refreshAds();

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);
            if (fragment instanceof DictionaryRegistry.Listener)
                ((DictionaryRegistry.Listener) fragment).onPremiumStateChanged();

            // A subscription counts as expired only when MSDictApp says so and a premium refresh
            // does not restore it.
            boolean isExpired = MSDictApp.isSubscriptionExpired(this) && !BillingFacade.refreshPremium(this);

            if ((MSDictApp.isTrialActive(this) || MSDictApp.isPromoActive(this))
                    && !isExpired
                    && !MSDictApp.isDownloadPromptShown(this)
                    && PopupManager.shouldShowDownload(this)) {
                showPopup(
                        PopupManager.PopupType.Download,
                        null);

                dismissDownloadDialog();
            }
        }
    }

    /**
     * The origin reaches the dialog as its "comes-from" argument. The fragment is added without a
     * container under the given tag, which is how the shown-checks and dismiss helpers find it
     * again.
     */
    private void addDialog(Fragment fragment, String tag, String origin) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Bundle bundle = new Bundle();
        bundle.putString("comes-from", origin);
        fragment.setArguments(bundle);

        ft.add(fragment, tag);
        ft.commitAllowingStateLoss();
    }

    void openDonatePage() {
        // Tries each URL in order and stops at the first one an activity accepts; a failure is
        // printed and the next URL tried, and a null list does nothing.
        String[] urls = DonateLinks.URLS;
        if (urls == null)
            return;

        // open the first link that can be handled
        for (String s : urls) {
            try {
                Intent donateintent = new Intent(Intent.ACTION_VIEW);
                donateintent.setData(Uri.parse(s));
                startActivity(donateintent);
                break;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void payWithCard() {
        // The card payment page reports back with request code 4101, which onActivityResult passes
        // to onCardPaymentResult.
        Intent intent = new Intent(this, PayWithCardWebActivity.class);
        intent.putExtra("show_progress_bar", true);
        intent.putExtra("show_error_on_warning", false);

        startActivityForResult(intent, 4101);
    }

    /**
     * Settings screens never carry the banner, About only on multi-pane layouts, and article
     * pagers only while nativeAdVisible is true. Every other pane gets it, an empty pane included.
     */
    private boolean shouldShowBanner(Fragment fragment) {
        if (fragment instanceof SettingsFragment)
            return false;
        else if (fragment instanceof TTTSettingsFragment)
            return false;
        else if (fragment instanceof AboutDictionaryFragment) {
            return isMultiPane();
        } else if (fragment instanceof ArticlePagerFragment)
            return nativeAdVisible;

        return true;
    }

    private void handleBulkNotification(Intent intent) {
        // A non-empty target screen opens BulkNotificationActivity with request code 4201 and
        // clears the intent; otherwise the purchase dialog opens with origin "Notification_Bulk".
        final String targetScreen = intent.getStringExtra("bulk_notification_target_screen");

        if (!TextUtils.isEmpty(targetScreen)) {
            Intent newIntent = new Intent(this, BulkNotificationActivity.class);
            newIntent.putExtra("bulk_notification_target_screen", targetScreen);

            startActivityForResult(newIntent, 4201);
            clearIntent();
        } else {
            showGoPremium("Notification_Bulk");
        }
    }

    /**
     * An earlier cache-index dialog is removed in the same transaction that adds the new one. The
     * dismiss listener lets the caller chain the next step. While finishing, the dialog is built
     * but not added, and an IllegalStateException on commit is ignored.
     */
    public void showCacheIndexDialog(final DialogInterface.OnDismissListener dismissListener) {
        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        Fragment prev = getSupportFragmentManager().findFragmentByTag(CacheIndexDialog.class.getCanonicalName());
        if (prev != null) {
            ft.remove(prev);
        }
        cacheIndexDialog = new CacheIndexDialog();
        if (dismissListener != null)
            cacheIndexDialog.setDismissListener(dismissListener);
        if (!isFinishing()) {
            try {
                ft.add(cacheIndexDialog, CacheIndexDialog.class.getCanonicalName());
                ft.commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                return;
            }
        }
    }

    /**
     * Same pattern as showCacheIndexDialog, but only when IndexCache is enabled and without a
     * dismiss listener.
     */
    public void showIndexingDialog() {
        if (IndexCache.isEnabled(this)) {
            final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Fragment prev = getSupportFragmentManager().findFragmentByTag(IndexingDialog.class.getCanonicalName());
            if (prev != null) {
                ft.remove(prev);
            }
            indexingDialog = new IndexingDialog();
            if (!isFinishing()) {
                try {
                    ft.add(indexingDialog, IndexingDialog.class.getCanonicalName());
                    ft.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    return;
                }
            }
        }
    }

    public void showLookupHelp() {
        showLookupHelp(null);
    }

    public void showLookupHelp(final String clipboardData) {
        showTapToTranslateHelp(clipboardData, "search");
    }

    /**
     * The old help dialog is dismissed now and the new one added on a later message; showNextTime
     * is the inverse of shouldShowHelp at that moment.
     */
    public void showTapToTranslateHelp(final String clipboardData, final String clipboardHelpType) {
        dismissTapToTranslateHelpDialog();

        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                boolean showNextTime = !TapToTranslateHelpDialog.shouldShowHelp(MainActivity.this);
                TapToTranslateHelpDialog tapToTranslateHelpDialog = TapToTranslateHelpDialog.newInstance(clipboardData, clipboardHelpType, showNextTime);
                ft.add(tapToTranslateHelpDialog, TapToTranslateHelpDialog.TAG);
                ft.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Guarded like showGoPremium: no offer while a purchase dialog shows, checked again in the
     * posted runnable. The analytics event is logged even if the dialog ends up not added.
     */
    public void showOfferApp(final String offerApp) {
        if (isDownloadDialogShown())
            return;

        dismissOfferDialog();

        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isDownloadDialogShown())
                    return;

                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                OfferAppDialog dialog = OfferAppDialog.create(offerApp);
                ft.add(dialog, OfferAppDialog.TAG);
                ft.commitAllowingStateLoss();
            }
        });

        PromoTracker.logAnalyticsEvent(this, "Offer_App_" + offerApp);
    }

    /**
     * Opening from an article pager marks a download as pending in PopupManager. Accepting starts
     * the download and refreshes an open settings screen's download entry. On any dismissal, a
     * ticked checkbox suppresses later prompts. Always returns true.
     */
    public boolean showDownloadPrompt() {
        if (getDetailsFragment() instanceof ArticlePagerFragment)
            PopupManager.downloadPending = true;

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    startDictionaryDownload();
                    Fragment fragment = getDetailsFragment();
                    if (fragment instanceof SettingsFragment) {
                        SettingsFragment prefsFragment = (SettingsFragment) fragment;
                        prefsFragment.updateDownloadPreference();
                    }
                }
            }
        };

        Context context = MSDictApp.getDialogContext(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_download_whole_dict);
        View checkBoxView = View.inflate(context, R.layout.download_prompt, null);

        builder.setView(checkBoxView);
        builder.setNegativeButton(R.string.btn_do_not_download, onClickListener);
        builder.setPositiveButton(R.string.btn_download, onClickListener);

        downloadPromptDialog = builder.create();

        downloadPromptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Null after the first dismissal, so a second dismiss callback does nothing.
                if (downloadPromptDialog == null)
                    return;

                CheckBox checkBox = (CheckBox) downloadPromptDialog
                        .findViewById(R.id.check_box);

                if (checkBox.isChecked())
                    PopupManager.setDownloadPromptSuppressed(MainActivity.this, true);

                downloadPromptDialog = null;
            }
        });

        downloadPromptDialog.show();

        return true;
    }

    private void showOfferAppFromPopup() {
        // An offer is shown only when OfferManager returns a key, which is then recorded as the
        // current offer.
        final String key = OfferManager.getOfferToShow(this);
        if (key != null) {
            showOfferApp(key);
            OfferManager.getInstance().setCurrentOffer(key, true, this);
        }
    }

    public void showPopup(PopupManager.PopupType dialogType, String comesFrom) {
        // Maps a popup type to its dialog; Rate also records that it was shown, and types not
        // listed do nothing.
        switch (dialogType) {
            case GoPremium:
                showGoPremium(comesFrom);
                break;
            case RemoveAds:
                showRemoveAds();
                break;
            case OfferApp:
                showOfferAppFromPopup();
                break;
            case LicenseAgreement:
                showLicenseAgreement();
                break;
            case Interstitial:
                showInterstitial(MainActivity.this);
                break;
            case Rate:
                showRateDialog();
                RateManager.onShown(PreferenceManager.getDefaultSharedPreferences(this));
                break;
            case Download:
                showDownloadPrompt();
                break;
            case NoInternetConnection:
                DialogHelper.showNetworkUnavailable(this);
                break;
            default:
                break;
        }
    }

    /**
     * Offline, it offers the download instead. With a connection, it shows the in-app rate dialog
     * when enabled and otherwise opens the store page. Any Throwable is swallowed and leaves
     * false.
     */
    public boolean rateApp() {
        boolean result = false;

        try {
            if (NetworkUtils.isConnected(this)) {
                if (AppSettings.isRateDialogEnabled()) {
                    result = showRateDialog();
                } else {
                    result = openMarket();
                }
            } else {
                showPopup(PopupManager.getDownloadPopup(this, false), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }

        return result;
    }

    /**
     * Opens this package's store listing through the market: scheme; false when no activity
     * accepts it.
     */
    private boolean openMarket() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("market://details?id=" + MainActivity.this.getPackageName()));

        try {
            startActivity(browserIntent); //Open in Google Play app
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }

        return false;
    }

    public void showOfflineMode() {
        View toolbarLayout = findViewById(R.id.layoutToolbar);
        RelativeLayout offlineLayout = (RelativeLayout) toolbarLayout.findViewById(R.id.offlineMode);
        offlineLayout.setVisibility(View.VISIBLE);
    }

    /**
     * False when the rate dialog is turned off in AppSettings; nothing is shown then.
     */
    boolean showRateDialog() {
        boolean result = false;
        if (AppSettings.isRateDialogEnabled()) {
            FragmentManager fm = getSupportFragmentManager();
            RateDialogFragment rateDialog = new RateDialogFragment();
            rateDialog.show(fm, "Rate Dialog Fragment");
            result = true;
        }

        return result;
    }

    /**
     * Same double check as showGoPremium, so at most one remove-ads dialog is added per check, and
     * never over a purchase dialog.
     */
    public void showRemoveAds() {
        if (isDownloadDialogShown() || isRemoveAdsDialogShown())
            return;

        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isDownloadDialogShown() || isRemoveAdsDialogShown())
                    return;

                try {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    RemoveAdsDialog fragment = new RemoveAdsDialog();
                    ft.add(fragment, RemoveAdsDialog.TAG);
                    ft.commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                }
            }
        });
    }

    /**
     * onInitialized calls the callback's onDone when the session reports a changed dictionary.
     */
    public void setDictionaryCallback(DictionaryManager.Callback dictionaryCallback) {
        this.dictionaryCallback = dictionaryCallback;
    }

    @Override
    public void setTitle(int title) {
        // Both setTitle overloads mirror the title into toolbar_title, since the action bar's own
        // title display is turned off in setupViews.
        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        if (textView != null) {
            textView.setText(title);
        }
        super.setTitle(title);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        if (textView != null) {
            textView.setText(title);
        }
        super.setTitle(title);
    }

    public void setToolbarRightMargin(int width) {
        // Sets the right margin of the toolbar's horizontal panel in place, keeping the other
        // margins.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearToolbarHorizontal);
        Toolbar.LayoutParams lp = (Toolbar.LayoutParams) linearLayout.getLayoutParams();

        lp.setMargins(lp.leftMargin, lp.topMargin, width, lp.bottomMargin);
    }

    public void setTitleVisible(boolean show) {
        TextView textView = (TextView) findViewById(R.id.toolbar_title);
        if (textView != null) {
            if (show)
                textView.setVisibility(View.VISIBLE);
            else
                textView.setVisibility(View.GONE);
        }
    }

    /**
     * Pops one entry at a time until the stack is empty; an IllegalStateException ends the loop
     * silently, possibly with entries left.
     */
    private void clearBackStack() {
        FragmentManager fm;
        try {
            fm = getSupportFragmentManager();
            while (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
            }
        } catch (IllegalStateException e) {
        }
    }

    public void clearToolbarMenu() {
        if (toolbar != null)
            toolbar.getMenu().clear();
    }

    public void showWordOfTheDay(long time) {
        // The word of the day needs a connection or every dictionary offline; otherwise the
        // download popup is offered.
        if (NetworkUtils.isConnected(this)
                || isOfflineAvailable(this)) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            WordOfDayFragment f = WordOfDayFragment.newInstance(time);
            replaceFragment(ft, R.id.details_pane, f);
            ft.addToBackStack(WordOfDayFragment.class.getCanonicalName());
            ft.commitAllowingStateLoss();

        } else {
            showPopup(
                    PopupManager.getDownloadPopup(this, true),
                    null);
        }
    }

    public void replaceFragment(FragmentTransaction ft,
                                final int fragmentId,
                                Fragment fragment) {
        replaceFragment(ft, fragmentId, fragment, null);
    }

    public void replaceFragment(FragmentTransaction ft,
                                final int fragmentId,
                                Fragment fragment,
                                String tag) {
        // The pane's current fragment is removed explicitly before the replace. The drawer
        // highlight is recomputed while the transaction is built, before the caller commits it.
        Fragment detailsFragment = getSupportFragmentManager().findFragmentById(fragmentId);
        if (detailsFragment != null)
            ft.remove(detailsFragment);

        if (tag == null)
            ft.replace(fragmentId, fragment);
        else
            ft.replace(fragmentId, fragment, tag);
        updateDrawerSelection();
    }

    /**
     * Recursively detaches background drawable callbacks and clears image bitmaps, so drawables no
     * longer refer back to the destroyed views. Children are removed from every container except
     * adapter views, whose removeAllViews throws UnsupportedOperationException.
     */
    private void recycleViews(View v) {

        if (v.getBackground() != null)
            v.getBackground().setCallback(null);

        if (v instanceof ImageView) {
            ImageView imageView = (ImageView) v;
            imageView.setImageBitmap(null);
        }

        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                recycleViews(((ViewGroup) v).getChildAt(i));
            }

            if (!(v instanceof AdapterView<?>))
                ((ViewGroup) v).removeAllViews();
        }


    }

    /**
     * Maps the pane's fragment to its drawer item id. An open share dialog takes precedence, and a
     * fragment without an item gives -1, which clears the highlight.
     */
    private void updateDrawerSelection() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.details_pane);

        int selection = -1;
        if (shareAppDialog != null && shareAppDialog.getDialog() != null && shareAppDialog.getDialog().isShowing()) {
            selection = 402;
        } else if (fragment instanceof HomeFragment) {
            selection = 100;
        } else if (fragment instanceof WordOfDayFragment) {
            selection = 301;
        } else if (fragment instanceof SearchResultsFragment ||
                (fragment instanceof ArticleFragment ||
                        fragment instanceof ArticlePagerFragment)) {
            selection = 101;
        } else if (fragment instanceof TocFragment) {
            selection = 102;
        } else if (fragment instanceof BuyBottomSheet ||
                fragment instanceof SubscriptionDialog ||
                fragment instanceof TripleSubscriptionDialog) {
            selection = 104;
        } else if (fragment instanceof RecentFragment) {
            selection = 201;
        } else if (fragment instanceof FavoritesFragment) {
            selection = 202;
        } else if (fragment instanceof SettingsFragment) {
            selection = 501;
        } else if (fragment instanceof AboutDictionaryFragment) {
            selection = 503;
        }

        selectDrawerItem(selection);
    }

    /**
     * Checks the first row whose item id matches and tells the adapter; for -1, the currently
     * checked row is unchecked.
     */
    private void selectDrawerItem(int id) {
        if (drawerList == null)
            return;

        if (id == -1) {
            int selected = drawerList.getCheckedItemPosition();
            drawerList.setItemChecked(selected, false);
        } else {
            for (int i = 0; i < drawerList.getCount(); i++) {
                if (((DrawerItem) drawerList.getItemAtPosition(i)).getId() == id) {
                    drawerList.setItemChecked(i, true);
                    ((DrawerAdapter) drawerList.getAdapter()).setSelectedPosition(i);

                    return;
                }
            }
        }

    }

    @Override
    public void onPredefinedKeyChecked(boolean purchase) {
        // Marks the stored key as checked and refreshes ads. A purchase switches on premium,
        // resets dictionaries when needed and recreates the screen. Without one, a dictionary with
        // a word count of 0 or less resets PopupManager's initialised flag and finishes.
        // refreshPremiumState runs last either way.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("predefined-key-checked", true);
        editor.commit();
        refreshAds();

        if (purchase) {
            MSDictApp.setPremium(true, this);

            if (DictionaryManager.getInstance(this).needsReset())
                resetDictionaries();

            restart();

            dismissDownloadDialog();

        } else if (DictionaryManager.getInstance(this).getWordCount() <= 0) {
            PopupManager.initialized = false;

            finish();
        }

        refreshPremiumState();
    }

    @Override
    public void openUrl(Fragment fragment, String text) {
        // A scheme other than msdict opens externally. "msdict:" is 7 characters, so "msdict:abc"
        // continues as "abc". Then locked dictionaries, contents topics and bookmarks are tried in
        // that order before the article pager.
        Url urlParser = Url.parse(text);

        if (urlParser.getScheme() != null) {
            if (!urlParser.getScheme().equalsIgnoreCase("msdict")) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlParser.toString()));
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                return;
            } else {
                // drop the "msdict:" scheme
                text = text.substring(7);
                urlParser = Url.parse(text);
            }
        }

        if (checkLockedDictionary(text, "Article_Popup"))
            return;

        if (openSpecialTopic(text, urlParser))
            return;

        if (openBookmark(text))
            return;

        if (openArticlePager(fragment, text)) {

        } else {
            openArticle(text);
        }
    }

    @Override
    public void showArticles(ArrayList<String> headwords, int initialPos) {
        ArticlePagerFragment articlePopupFragment = ArticlePagerFragment.newInstance(headwords, initialPos);
        pushFragment(articlePopupFragment);
    }

    @Override
    public void openArticles(ArrayList<String> headwords, int initialPos) {
        ArticlePagerFragment articlePopupFragment = ArticlePagerFragment.newInstance(headwords, initialPos);
        pushFragment(articlePopupFragment);
    }

    @Override
    public void onGoPremiumClicked() {
        showGoPremium("Ad_Banner_Premium");

    }

    @Override
    public void onAdLoaded(Object ad, String type) {
        // A native ad arrived: nativeAdVisible false keeps the banner off pagers, and the share
        // button rises to the native ad height plus 8 dp.
        nativeAdVisible = false;
        refreshAds();

        setShareButtonMargin((int) getResources().getDimension(R.dimen.article_native_ad_height) + (int) DisplayUtils.dpToPx(8f));
    }

    @Override
    public void onNoAd() {
        // Without a native ad, the flag lets the banner show over pagers again.
        nativeAdVisible = true;
        refreshAds();
    }

    public void onOfferAppRequested() {
        showOfferAppFromPopup();
    }

    @Override
    public void onBannerSizeChanged() {
        // The share button sits 8 dp above the banner's current height, or 80 dp up when there is
        // no banner.
        int margin;
        if (adBanner != null)
            margin = adBanner.getHeight() + (int) DisplayUtils.dpToPx(8f);
        else
            margin = (int) DisplayUtils.dpToPx(80f);

        setShareButtonMargin(margin);
    }

    @Override
    public boolean onBookmarkSelected(Bookmark bookmark) {
        return false;
    }

    /** A list opens its first item by itself only beside the details pane, never in its place. */
    @Override
    public boolean shouldRefresh(DictionaryFragment fragment) {
        return isMultiPane() && fragment.getId() != R.id.details_pane;
    }

    @Override
    public Activity getActivity() {
        // The key checker obtains its activity through this.
        return this;
    }


    // The host API the screens call to set up the toolbar and panes for themselves.

    /** An instance of the main screen exists (it shows the download offer itself). */
    public static boolean isRunning(Context context) {
        return liveInstances > 0;
    }

    /** The dictionary index is being built. */
    public static boolean isIndexing(Context context) {
        return IndexCache.getInstance(context).isRunning();
    }

    /**
     * The bundled dictionary is copied once: not while a whole-dictionary download replaces it, nor
     * when every bundled file is in the cache already.
     */
    public static boolean shouldSkipAssetCopy(Context context) {
        if (DownloadService.isDownloading())
            return true;
        String source = context.getString(R.string.assets_cache_folder);
        String cache = DictionaryManager.getInstance(context).getCacheDir();
        try {
            // Example: an entry "en" with files "a" and "b" needs cache/en/a and cache/en/b to
            // exist as files, while a childless entry "x.dat" needs cache/x.dat itself. An
            // unreadable asset folder means the copy is not skipped.
            for (String entry : context.getAssets().list(source)) {
                String[] files = context.getAssets().list(source + "/" + entry);
                // an entry without children is a file itself
                for (String file : files.length > 0 ? files : new String[]{""})
                    if (!new java.io.File(cache + "/" + entry, file).isFile())
                        return false;
            }
        } catch (java.io.IOException e) {
            return false;
        }
        return true;
    }

    /** A licence code was activated: the screens follow the new licence. */
    @Override
    public void onActivationFinished(boolean ok) {
        if (ok)
            refreshPremiumState();
    }

    @Override
    public void onNoAdsClicked() {
        showRemoveAds();
    }

    @Override
    public void applyNavigationBarColor(String url) {
        // A non-empty url switches the navigation bar to the status-bar colour; an empty one
        // leaves it unchanged.
        if (!TextUtils.isEmpty(url))
            getWindow().setNavigationBarColor(ThemeColors.getStatusBarColor(this));
    }

    /** A screen has its view: the drawer highlight and the ads follow it. */
    public void onFragmentReady() {
        onStartInit();
        refreshAds();
    }

    public void setDrawerEnabled(boolean enabled) {
        // Locking closed stops swipes from opening the drawer, and the indicator is turned off
        // with it.
        drawerLayout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        setDrawerIndicatorEnabled(enabled);
    }

    public void setHomeButtonVisible(boolean visible) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
    }

    public void setSearchVisible(boolean visible) {
        getSearchView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** The search field of the toolbar (screens without search hide it). */
    public View getSearchBar() {
        return getSearchView();
    }

    /** The panel of the toolbar that holds the search field. */
    public View getSearchPanel() {
        return findViewById(R.id.linearToolbarHorizontal);
    }

    /** The bar under the toolbar: the language bar. */
    public View getHeaderView() {
        return getLanguageBar();
    }

    /** The ad banner at the bottom of the screen. */
    public View getBottomBar() {
        return adBanner;
    }

    public View getContentContainer() {
        return findViewById(R.id.details_pane);
    }

    public TextView getTitleView() {
        return (TextView) findViewById(R.id.toolbar_title);
    }

    /**
     * The toolbar as the screens start from: standard height, search field, an empty title that
     * setTitle fills, no word.
     */
    public void resetActionBar() {
        // The standard height is the appcompat default action bar height.
        setActionBarHeight(getResources().getDimensionPixelSize(androidx.appcompat.R.dimen.abc_action_bar_default_height_material));
        setWordOfDayMode(false);
        clearArticleTitle();
        setTitle("");
        setTitleVisible(true);
        getTitleImage().setVisibility(View.GONE);
        getTitleImageRight().setVisibility(View.GONE);
        setSearchVisible(true);
    }

    /** The toolbar as the home screen has it. */
    public void prepareToolbar() {
        resetActionBar();
        setActionBarOverlay(false);
    }

    /** The language bar and the offline switch follow the open dictionary. */
    public void updateToolbar() {
        updateLanguageBar();
        setupOfflineSwitch();
    }

    public void refreshActionBar() {
        updateToolbar();
    }

    public void refreshOptionsMenu() {
        // Rebuilds the toolbar menu through the support library's invalidation.
        supportInvalidateOptionsMenu();
    }

    public void setActionBarHeight(int height) {
        ViewGroup.LayoutParams lp = toolbar.getLayoutParams();
        lp.height = height;
        toolbar.setLayoutParams(lp);
    }

    /** Overlay: the toolbar floats over the content, without its shadow. */
    public void setActionBarOverlay(boolean overlay) {
        getToolbarShadow().setVisibility(overlay ? View.GONE : View.VISIBLE);
    }

    public void setSearchBarMargin(int margin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) getSearchView().getLayoutParams();
        // Only the right margin changes; the parameters are then set again so the view lays out
        // with them.
        lp.setMargins(lp.leftMargin, lp.topMargin, margin, lp.bottomMargin);
        getSearchView().setLayoutParams(lp);
    }

    public void setTitlePaddingLeft(int padding) {
        TextView title = getTitleView();
        title.setPadding(padding, title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom());
    }

    public void setMenuItemsVisible(boolean visible) {
        // Hides or shows every item currently in the toolbar menu.
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++)
            menu.getItem(i).setVisible(visible);
    }

    /**
     * The search results are in the pane: the search field shows, and the language bar's place
     * (the word of the day hides it), where updateLanguageBar shows the bar with two dictionaries.
     */
    public void showSearchResults() {
        getLanguageBar().setVisibility(View.VISIBLE);
        updateLanguageBar();
        setSearchVisible(true);
        getContentContainer().setVisibility(View.VISIBLE);
    }

    /** No article word in the toolbar. */
    public void clearArticleTitle() {
        getWordTextView().setText("");
        getWordTextView().setVisibility(View.GONE);
        getAudioImage().setVisibility(View.GONE);
        getAudioProgress().setVisibility(View.GONE);
    }

    /** The word-of-the-day screen has its own title bar: no language bar there. */
    public void setWordOfDayMode(boolean on) {
        getLanguageBar().setVisibility(on ? View.GONE : View.VISIBLE);
        setTitleVisible(on);
    }

    public void showMarketUnavailable() {
        Toast.makeText(this, R.string.market_unavailable, Toast.LENGTH_LONG).show();
    }

    /** The licence-code dialog; closeOnExit closes it with the screen that asked for it. */
    public void showRedeemDialog(boolean closeOnExit) {
        RedeemDialog dialog = new RedeemDialog();
        Bundle args = new Bundle();
        args.putBoolean("closeOnExit", closeOnExit);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "RedeemDialog");
    }
}
