package com.fenlerel.msdict.viewer.wotd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.FreshProcessApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.RunningApp;
import com.fenlerel.msdict.viewer.WordOfDayFragment;
import com.fenlerel.msdict.viewer.download.DictionaryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The word of a day in the running app, picked from the sample dictionary. */
@RunWith(RobolectricTestRunner.class)
public class WordOfTheDayTest {
    /** Runs the main looper until the condition holds (the dictionary work ends on it). */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Fails the test after 10 s. Each pass sleeps 10 ms so background work can go on, then
        // runs the tasks queued on the paused main looper, where that work ends.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String shown(WordOfDayFragment screen) throws InterruptedException {
        await(() -> screen.getCurrentTitle() != null);
        return screen.getCurrentTitle();
    }

    /**
     * The card and the screen must name the same word for today, and one step back on either must
     * name the same other word.
     */
    @Test
    public void theHomeCardAndTheScreenShowOneWordForADateAndTheDayBeforeAnother() throws Exception {
        MainActivity main = RunningApp.start().get();
        TextView card = main.findViewById(R.id.textWotdTitle);
        await(() -> card.getText().length() > 0); // its article comes from the record server
        String today = card.getText().toString();
        // Today's word must be a headword of the selected dictionary.
        assertTrue(DictionaryManager.getInstance(main).containsWord(today));
        card.performClick();
        RunningApp.idle();
        WordOfDayFragment screen = (WordOfDayFragment) main.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        assertEquals(today, shown(screen));

        screen.getView().findViewById(R.id.imageArrowLeft).performClick();
        RunningApp.idle();
        String before = shown(screen);
        // Two days in a row must not share a word.
        assertNotEquals(today, before);
        // Back on the home card, one left step must reach the day the screen showed.
        main.getOnBackPressedDispatcher().onBackPressed();
        RunningApp.idle();
        main.findViewById(R.id.imageWotdLeft).performClick();
        RunningApp.idle();
        assertEquals(before, ((TextView) main.findViewById(R.id.textWotdTitle)).getText().toString());
    }

    /**
     * After the language switch and a fresh process, the card must still fill and the switch's
     * selection must still hold.
     */
    @Test
    public void theCardShowsAWordAtANewStartAfterTheLanguageSwitch() throws Exception {
        RunningApp.start().get().findViewById(R.id.buttonSwitchlanguage).performClick();
        RunningApp.idle();
        FreshProcessApp.newProcess();
        MainActivity main = RunningApp.start().get();
        TextView card = main.findViewById(R.id.textWotdTitle);
        await(() -> card.getText().length() > 0);
        assertEquals("sample-de", DictionaryManager.getInstance(main).getSelectedKey());
    }

    @Test
    public void anExcludedWordIsNeverPicked() throws Exception {
        MainActivity main = RunningApp.start().get();
        Calendar day = new GregorianCalendar(2026, Calendar.JANUARY, 1);
        // 32 headwords and a stride prime to 32: 32 days start at every headword once
        for (int i = 0; i < 32; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            // Null until a callback runs. An error sets an empty title, so the loop fails on the
            // assertion instead of timing out.
            final String[] word = new String[1];
            WordOfTheDayLoader.load(new WordCallback() {
                @Override
                public void onWordLoaded(WordResult result) {
                    word[0] = result.title;
                }

                @Override
                public void onError(WordResult result) {
                    word[0] = "";
                }
            }, main, day);
            await(() -> word[0] != null);
            assertFalse(word[0], word[0].isEmpty() || Arrays.asList("bank", "bat", "go").contains(word[0]));
        }
    }
}
