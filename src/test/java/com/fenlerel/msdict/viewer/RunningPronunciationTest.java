package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.views.SearchView;
import com.fenlerel.stubs.AudioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Sounds in the running app: the sound icons of the article and the word of the day (audio server), the sample
 * dictionary's sound blob from the article's link and the home card.
 */
@RunWith(RobolectricTestRunner.class)
public class RunningPronunciationTest {
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private AudioServer server;

    @Before
    public void setUp() throws Exception {
        server = new AudioServer(new File("stubs/data/sample.txt"));
        System.setProperty(DictionaryInfo.AUDIO_PROPERTY, server.getFullBase().replaceAll("^http://|/$", ""));
        // Every chunk any AudioTrack writes is appended to played under its lock, so tests can
        // compare the exact bytes that reached playback.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> { synchronized (played) { played.write(data, 0, data.length); } });
    }

    @After
    public void tearDown() {
        // Clearing it keeps the stub's address out of later tests.
        System.clearProperty(DictionaryInfo.AUDIO_PROPERTY);
        server.stop();
    }

    /** Looks the word up and opens its article, as the user does. */
    static MainActivity openArticle(String word) throws InterruptedException {
        return openArticle(RunningApp.start().get(), word);
    }

    static MainActivity openArticle(MainActivity main, String word) throws InterruptedException {
        ((SearchView) main.findViewById(R.id.search_view)).setQuery(word, false);
        RunningApp.idle();
        SearchResultsFragment results = (SearchResultsFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        ListView rows = (ListView) results.getView().findViewById(R.id.search_results);
        // Position 1 is the first match, because row 0 of the list is the header.
        rows.performItemClick(null, 1, 1);
        RunningApp.idle();
        ArticlePagerFragment pager = (ArticlePagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        SearchTest.await(() -> pager.getCurrentTitle() != null);
        return main;
    }

    private File cached(MainActivity main, String word) {
        // This is the cache directory whose name contains playN, and the first match is taken;
        // with no such directory, dirs[0] throws.
        File[] dirs = new File(DictionaryManager.getInstance(main).getCacheDir()).listFiles((d, n) -> n.contains("playN"));
        return new File(dirs[0], "wav/" + word + ".wav");
    }

    @Test
    public void theSoundIconFetchesTheWordCachesItAndPlaysIt() throws Exception {
        MainActivity main = openArticle("tree");
        assertEquals(0, main.getAudioImage().getVisibility());
        main.getAudioImage().performClick();
        // A play count of 1 means the word was fetched exactly once.
        SearchTest.await(() -> server.getPlayCount() == 1 && played.size() > 0);
        RunningApp.idle();
        byte[] wav = server.wav("tree");
        assertArrayEquals(wav, Files.readAllBytes(cached(main, "tree").toPath()));
        // The first 44 bytes are the WAV header; only the samples after it are written to the
        // track.
        assertArrayEquals(Arrays.copyOfRange(wav, 44, wav.length), played.toByteArray());
        assertEquals(0, main.getAudioImage().getVisibility());
    }

    @Test
    public void theSoundIconPlaysAfterALookUpInTheOtherDirection() throws Exception {
        MainActivity main = openArticle("tree");
        // After two switches the search is back in the first direction, so the sound icon belongs
        // to tree.
        for (String word : new String[] { "hund", "tree" }) { // the sample's word list again comes from the cache
            main.getOnBackPressedDispatcher().onBackPressed();
            main.findViewById(R.id.buttonSwitchlanguage).performClick();
            openArticle(main, word);
        }
        main.getAudioImage().performClick();
        SearchTest.await(() -> server.getPlayCount() == 1 && played.size() > 0);
    }

    @Test
    public void theSoundLinkInAnArticlePlaysTheDictionarysSoundBlob() throws Exception {
        MainActivity main = openArticle("hello");
        ArticlePagerFragment pager = (ArticlePagerFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        ((ArticleFragment) pager.pagerAdapter.getCurrentFragment()).articleView.notifyLink("?data&idx=0", null);
        // The expression works out to 48000 bytes of played audio.
        SearchTest.await(() -> played.size() >= 2 * 48000 * 5 / 10);
    }

    @Test
    public void theHomeCardsSoundButtonPlaysTheWordsSoundBlob() throws Exception {
        MainActivity main = RunningApp.start().get();
        TextView word = main.findViewById(R.id.textWotdTitle);
        // This takes at most 32 steps back and stops as soon as the card reads hello.
        for (int i = 0; i < 32 && !word.getText().toString().equals("hello"); i++) {
            main.findViewById(R.id.imageWotdLeft).performClick();
            // Each step waits until the card shows a non-empty title before comparing again.
            SearchTest.await(() -> word.length() > 0);
        }
        View sound = main.findViewById(R.id.imageWotdSound);
        assertEquals(View.VISIBLE, sound.getVisibility());
        sound.performClick();
        SearchTest.await(() -> played.size() >= 2 * 48000 * 5 / 10);
    }

    @Test
    public void theWordOfTheDaysSoundIconPlaysTheWord() throws Exception {
        MainActivity main = RunningApp.start().get();
        main.findViewById(R.id.textWotdTitle).performClick();
        RunningApp.idle();
        WordOfDayFragment screen = (WordOfDayFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        SearchTest.await(() -> screen.getCurrentTitle() != null);
        View icon = screen.getView().findViewById(R.id.icon_audio);
        assertEquals(View.VISIBLE, icon.getVisibility());
        icon.performClick();
        SearchTest.await(() -> server.getPlayCount() == 1 && played.size() > 0);
        byte[] wav = server.wav(screen.getCurrentTitle());
        assertArrayEquals(Arrays.copyOfRange(wav, 44, wav.length), played.toByteArray());
    }

    /** The error dialog shown last, once one other than seen is up. */
    private static AlertDialog awaitError(MainActivity main, AlertDialog seen) throws InterruptedException {
        String title = main.getString(R.string.error_title);
        SearchTest.await(() -> ShadowAlertDialog.getLatestAlertDialog() != seen
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void aSoundErrorLeftOpenWhenTheScreenIsRecreatedDoesNotHideTheNextOne() throws Exception {
        // Stopping the server before the start makes every sound fetch fail.
        server.stop(); // each sound fails
        ActivityController<MainActivity> app = RunningApp.start();
        openArticle(app.get(), "tree").getAudioImage().performClick();
        AlertDialog first = awaitError(app.get(), null);
        // The first error dialog is left open across the recreation.
        app.recreate(); // as a turn of the screen does, the error dialog still up
        RunningSearchTest.page(RunningDrawerTest.lookUp(app, 7));
        app.get().getAudioImage().performClick();
        // Passing first requires a new error dialog, not the one left from before the recreation.
        awaitError(app.get(), first);
    }
}
