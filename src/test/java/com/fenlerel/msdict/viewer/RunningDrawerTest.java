package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.views.ArticleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The drawer's lists in the running app: Favorites, Recent, Contents and About. */
@RunWith(RobolectricTestRunner.class)
public class RunningDrawerTest {
    /** Picks the drawer item with the id; returns the list of the screen it shows. */
    static ListView drawer(MainActivity main, long id) {
        pick(main, id);
        return list(main);
    }

    static void pick(MainActivity main, long id) {
        ListView items = (ListView) main.findViewById(R.id.left_drawer);
        // Rows are found by item id, so the caller needs no row position.
        for (int i = 0; i < items.getCount(); i++)
            if (items.getItemIdAtPosition(i) == id)
                items.performItemClick(null, i, id);
        // Idling runs the pane change and what it posts.
        RunningApp.idle();
    }

    static ListView list(MainActivity main) {
        return (ListView) RunningSearchTest.pane(main).getView().findViewById(android.R.id.list);
    }

    /** The toolbar shows the list's title, not the search field. */
    static void assertToolbarTitle(MainActivity main, int title) {
        assertEquals(View.GONE, main.getSearchBar().getVisibility());
        assertEquals(main.getString(title), main.getTitleView().getText().toString());
    }

    static MainActivity lookUp(ActivityController<MainActivity> app, int index) {
        // Here idx=7 opens "cheese" and idx=8 opens "child".
        return RunningSearchTest.deliver(app, new Intent(Intent.ACTION_VIEW, Uri.parse("msdict:sample?idx=" + index)));
    }

    @Test
    public void aBookmarkedArticleShowsInFavoritesAfterARestartAndOpens() throws Exception {
        ActivityController<MainActivity> app = RunningApp.start();
        MainActivity main = lookUp(app, 7);
        RunningSearchTest.page(main);
        shadowOf(main).clickMenuItem(R.id.menuFavorites);
        // The drawer ids are 202 for Favorites, 201 for Recent, 102 for Contents and 503 for
        // About.
        assertEquals("cheese", FavoritesTest.row(drawer(main, 202), 0));
        assertToolbarTitle(main, R.string.drawer_favorites);

        BookmarkManager.root = null; // as in a new process: read back from the store
        main = app.recreate().get();
        RunningApp.idle();
        ListView list = list(main);
        assertEquals(1, list.getCount());
        assertEquals("cheese", FavoritesTest.row(list, 0));
        list.performItemClick(null, 0, 0);
        assertEquals("cheese", RunningSearchTest.page(main).controller.getTitle());
    }

    @Test
    public void aLookedUpWordShowsFirstInRecent() throws Exception {
        ActivityController<MainActivity> app = RunningApp.start();
        // This word is looked up first, so it must come second, as Recent lists the newest first.
        RunningSearchTest.page(lookUp(app, 8));
        MainActivity main = lookUp(app, 7);
        RunningSearchTest.page(main);
        ListView list = drawer(main, 201);
        assertToolbarTitle(main, R.string.drawer_recent);
        assertEquals(2, list.getCount());
        assertEquals("cheese", FavoritesTest.row(list, 0));
        assertEquals("child", FavoritesTest.row(list, 1));
        list.performItemClick(null, 1, 1);
        RunningApp.idle();
        assertEquals("child", RunningSearchTest.page(main).controller.getTitle());
    }

    @Test
    public void contentsListsTheTopEntriesAndOpensOne() throws Exception {
        MainActivity main = RunningApp.start().get();
        ListView list = drawer(main, 102);
        RunningSearchTest.await(() -> list.getCount() == 6); // each dictionary's entries under its title
        assertEquals("Sample English-German Dictionary", FavoritesTest.row(list, 0));
        assertEquals("Headwords", FavoritesTest.row(list, 1)); // a branch
        assertEquals("All headwords", FavoritesTest.row(list, 2));
        assertEquals("Sample German-English Dictionary", FavoritesTest.row(list, 3));
        assertEquals("Alle Stichwörter", FavoritesTest.row(list, 5));
        list.performItemClick(null, 2, 2);
        // The pane switch, the pager's page and its content arrive in separate steps, and each
        // must be there before the test reads them.
        RunningSearchTest.await(() -> RunningSearchTest.pane(main) instanceof ArticlePagerFragment
                && ((ArticlePagerFragment) RunningSearchTest.pane(main)).pagerAdapter.getCurrentFragment() != null
                && content(main) != null);
        // The leaf opens as a special URL naming its text, with spaces percent-encoded.
        assertEquals("sample?special&open&txt=All%20headwords", ((ArticlePagerFragment) RunningSearchTest.pane(main)).currentUrl);
        assertEquals("All headwords", RunningSearchTest.page(main).controller.getTitle());
        String page = content(main); // the leaf's own page, the headwords it links: not the contents tree
        assertTrue(page, page.startsWith("<body><li><a>apple</a></li>") && page.endsWith("<li><a>year</a></li></body>"));
    }

    @Test
    public void contentsRecreatedWhileItsIndexLoadsListsEachDictionaryOnce() throws Exception {
        ActivityController<MainActivity> app = RunningApp.start();
        // Called directly so that no idling runs between the pick and the rotation.
        app.get().onItemClick(null, null, 0, 102); // Contents, as its drawer row picks it
        app.get().getSupportFragmentManager().executePendingTransactions(); // the index loader is queued, not yet run
        MainActivity main = app.recreate().get(); // a rotation
        // If the loader queued before the rotation also delivered to the new list, it would hold
        // more than 6 rows.
        RunningSearchTest.await(() -> TocFragment.indexLoaded);
        RunningApp.idle();
        assertEquals(6, list(main).getAdapter().getCount()); // each dictionary's title and entries once
    }

    static String content(MainActivity main) {
        Object page = ((ArticleFragment) ((ArticlePagerFragment) RunningSearchTest.pane(main)).pagerAdapter.getCurrentFragment())
                .articleView.getDocView().getContent();
        // This is null until the page has loaded, which the callers' waits poll for.
        return page == null ? null : page.toString();
    }

    @Test
    public void aboutShowsTheDictionarysTitle() throws Exception {
        MainActivity main = RunningApp.start().get();
        pick(main, 503);
        ArticleView page = (ArticleView) RunningSearchTest.pane(main).getView().findViewById(R.id.article);
        assertTrue(page.getDocView().getContent().toString().contains("Sample English-German Dictionary"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletAboutIsADialog() throws Exception {
        MainActivity main = RunningApp.start().get();
        pick(main, 503);
        AboutDictionaryFragment about = (AboutDictionaryFragment) main.getSupportFragmentManager()
                .findFragmentByTag("AboutDictionaryFragment");
        assertTrue(about.getDialog().isShowing());
    }
}
