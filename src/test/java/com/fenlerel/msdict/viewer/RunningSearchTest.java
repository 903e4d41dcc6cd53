package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlerel.buy.BuyBottomSheet;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.LockedCatalog;
import com.fenlerel.msdict.viewer.views.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Search and articles in the running app: the toolbar's field, the list, the pager, and the intents. */
@RunWith(RobolectricTestRunner.class)
public class RunningSearchTest {
    static Fragment pane(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    /** Runs the app until the condition holds (the clock stands: no ad SDK timers fire). */
    static void await(BooleanSupplier condition) {
        // This runs at most 100 idle rounds, then asserts once more. It never sleeps, unlike
        // SearchTest.await.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
            RunningApp.idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The page the article pager in the pane shows, once its article is loaded. */
    static ArticleFragment page(MainActivity main) {
        // The checks run in order, and && keeps each cast from running until its instanceof has
        // held.
        await(() -> pane(main) instanceof ArticlePagerFragment
                && ((ArticlePagerFragment) pane(main)).pagerAdapter.getCurrentFragment() instanceof ArticleFragment
                && ((ArticleFragment) ((ArticlePagerFragment) pane(main)).pagerAdapter.getCurrentFragment()).hasTitle());
        return (ArticleFragment) ((ArticlePagerFragment) pane(main)).pagerAdapter.getCurrentFragment();
    }

    /** The intent as the system hands it to the running app. */
    static MainActivity deliver(ActivityController<MainActivity> app, Intent intent) {
        // Setting the class makes newIntent deliver the intent to the running MainActivity.
        app.newIntent(intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        RunningApp.idle();
        return app.get();
    }

    @Test
    public void typedPrefixListsMatchesATapOpensTheArticleAndASwipeTheNext() throws Exception {
        MainActivity main = RunningApp.start().get();
        ((SearchView) main.findViewById(R.id.search_view)).setQuery("ch", false);
        RunningApp.idle();
        SearchListAdapter list = (SearchListAdapter) ((SearchResultsFragment) pane(main)).getAdapter();
        assertEquals(3, list.getCount()); // the header, then cheese and child
        // Row 2, child, links to record 8, the same index the msdict view intent below opens.
        assertEquals("sample?article&open&idx=8", list.getItem(2));

        ((ListView) pane(main).getView().findViewById(R.id.search_results)).performItemClick(null, 1, 1);
        RunningApp.idle();
        assertEquals("cheese", page(main).controller.getTitle());
        assertTrue(ArticleTest.text(page(main)).contains("der Käse"));
        ArticlePagerFragment pager = (ArticlePagerFragment) pane(main);
        // The next page stands in for a swipe; in headword order, child follows cheese.
        pager.pager.setCurrentItem(pager.pager.getCurrentItem() + 1);
        await(() -> "child".equals(pager.getCurrentTitle()));
        assertTrue(ArticleTest.text(page(main)).contains("das Kind"));
    }

    @Test
    public void aStarPatternListsTheHeadwordsItMatchesAndOtherTextSuggestionsAgain() throws Exception {
        MainActivity main = RunningApp.start().get();
        SearchView field = main.findViewById(R.id.search_view);
        field.setQuery("h*e", false);
        RunningApp.idle();
        SearchListAdapter list = (SearchListAdapter) ((SearchResultsFragment) pane(main)).getAdapter();
        // Pattern search runs as a filter, so the count is read only after it stops.
        await(() -> !list.getSearchFilter().isFilterRunning());
        // A star pattern lists no header: horse is row 0 and house, idx 21, is row 1.
        assertEquals(2, list.getCount()); // horse and house
        assertEquals("sample?article&open&idx=21", list.getItem(1));
        field.setQuery("hou", false);
        // After plain text the header takes row 0, so house at idx 21 still sits at row 1.
        await(() -> list.getCount() == 2 && "sample?article&open&idx=21".equals(list.getItem(1))); // the header, then house
    }

    @Test
    public void backFromTheWordOfTheDayTheSearchListShowsItsFieldAndTheLanguageBarOnlyWithTwoDictionaries() throws Exception {
        MainActivity main = RunningApp.start().get();
        ((SearchView) main.findViewById(R.id.search_view)).setQuery("ch", false);
        RunningApp.idle();
        main.showWordOfTheDay(System.currentTimeMillis());
        RunningApp.idle();
        main.getOnBackPressedDispatcher().onBackPressed();
        RunningApp.idle();
        assertTrue(pane(main) instanceof SearchResultsFragment && main.getSearchPanel().isShown());
        // The expectation follows the installed dictionary count, so the test holds with one or
        // with two.
        boolean two = DictionaryManager.getInstance(main).getDictionaries().length > 1;
        View bar = main.findViewById(R.id.linearLanguageBar);
        List<String> texts = new ArrayList<>();
        RunningApp.texts(bar, texts);
        assertEquals(two, bar.isShown());
        assertEquals(two ? 2 : 0, texts.size()); // the two languages' names
    }

    @Test
    public void searchIntentListsItsWordAndViewIntentsOpenTheirArticle() throws Exception {
        ActivityController<MainActivity> app = RunningApp.start();
        MainActivity main = deliver(app, new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "horse"));
        SearchListAdapter list = (SearchListAdapter) ((SearchResultsFragment) pane(main)).getAdapter();
        // Two rows are the header and horse.
        await(() -> list.getCount() == 2);
        assertEquals("horse", ((TextView) list.getView(1, null, new FrameLayout(main)).findViewById(R.id.text)).getText().toString());

        // a suggestion of the system search, and an address from outside
        deliver(app, new Intent(Intent.ACTION_VIEW, Uri.parse("sample?idx=7")));
        assertEquals("cheese", page(main).controller.getTitle());
        deliver(app, new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:sample?idx=8")));
        assertEquals("child", page(main).controller.getTitle());
        // an address for another app, where no app takes it: the article stays
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        deliver(app, new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=Berlin")));
        assertEquals("child", page(main).controller.getTitle());
    }

    @Test
    public void anArticleTheBundleLacksComesFromTheRecordServerAndIsReadAgainFromTheCacheWithoutIt() throws Exception {
        MainActivity main = RunningPronunciationTest.openArticle("year");
        // The bundle holds only REC_0 and REC_1, so the year block has to come from the record
        // server.
        assertEquals(Set.of("HEADER", "REC_0", "REC_1"), Set.of(main.getAssets().list("cache/sample"))); // the bundle
        assertTrue(ArticleTest.text(page(main)).contains("das Jahr"));
        assertTrue(new File(DictionaryManager.getInstance(main).getCacheDir(), "sample/REC_5").isFile()); // its block

        // With the record server down and a fresh process, the article can only come from the
        // cached block.
        RunningApp.records.stop();
        FreshProcessApp.newProcess();
        main = RunningApp.open(RunningApp.accept(Robolectric.buildActivity(EulaActivity.class, RunningApp.launchIntent()).setup().get())).get();
        assertTrue(ArticleTest.text(page(RunningPronunciationTest.openArticle(main, "year"))).contains("das Jahr"));
    }

    @Test
    public void theLanguageBarSwitchesTheSearchToTheOtherDirection() throws Exception {
        MainActivity main = RunningApp.start().get();
        SearchView search = main.findViewById(R.id.search_view);
        search.setQuery("h", false);
        RunningApp.idle();
        TextView first = main.findViewById(R.id.textLanguageFirst);
        assertEquals("sample", first.getText().toString());
        main.findViewById(R.id.buttonSwitchlanguage).performClick();
        // The clock is moved a second so the label swap can finish; await alone never advances it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the bar's labels change places
        assertEquals("sample-de", first.getText().toString());

        search.setQuery("hund", false);
        SearchListAdapter list = (SearchListAdapter) ((SearchResultsFragment) pane(main)).getAdapter();
        await(() -> list.getCount() == 2 && "sample-de?article&open&idx=11".equals(list.getItem(1)));
        ((ListView) pane(main).getView().findViewById(R.id.search_results)).performItemClick(null, 1, 1);
        assertTrue(ArticleTest.text(page(main)).contains("dog"));
    }

    @Test
    public void aLockedDictionaryAsksAnUnpaidUserToBuy() throws Exception {
        ActivityController<MainActivity> app = RunningApp.start();
        LockedCatalog.install(app.get());
        MainActivity main = deliver(app, new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:locked?idx=0")));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(BuyBottomSheet.TAG) != null);
        // The pane stays on the home screen; the locked article is never opened.
        assertTrue(pane(main) instanceof HomeFragment);
    }
}
