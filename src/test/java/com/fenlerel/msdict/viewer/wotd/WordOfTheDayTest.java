package com.fenlerel.msdict.viewer.wotd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.stubs.RecordServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

/** The word of a day, picked from the sample dictionary (served by the record server stand-in). */
@RunWith(RobolectricTestRunner.class)
public class WordOfTheDayTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();
    RecordServer server;

    /** A record server of the sample and a fresh DictionaryManager pointed at it. */
    public static RecordServer serveSample(File dir) throws Exception {
        Files.copy(new File("src/main/assets/sample/sample.dic").toPath(), new File(dir, "sample.dic").toPath());
        RecordServer server = new RecordServer(dir);
        System.setProperty(DictionaryInfo.SERVER_PROPERTY, "localhost:" + server.getPort());
        Field instance = DictionaryManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field engine = DictionaryManager.class.getDeclaredField("engine");
        engine.setAccessible(true);
        Object config = engine.get(DictionaryManager.getInstance(RuntimeEnvironment.getApplication()));
        config.getClass().getMethod("setCacheDir", String.class).invoke(config, dir.getPath() + "/cache");
        return server;
    }

    /** Runs the main looper until the condition holds (the dictionary work ends on it). */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = serveSample(tmp.newFolder());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    String[] load(Calendar day) throws InterruptedException {
        final String[] got = new String[2];
        WordOfTheDayLoader.load(new WordCallback() {
            @Override
            public void onUrlLoaded(String url) {
                got[0] = url;
            }

            @Override
            public void onWordLoaded(WordResult result) {
                got[1] = result.title;
            }

            @Override
            public void onError(WordResult result) {
                got[1] = "";
            }
        }, context, day);
        await(() -> got[1] != null);
        return got;
    }

    @Test
    public void theWordOfADateComesFromTheSampleAndTheNextDayGivesAnother() throws Exception {
        Calendar day = new GregorianCalendar(2026, Calendar.DECEMBER, 12, 9, 30);
        String[] first = load(day);
        assertTrue(first[1], first[0].startsWith("sample?article&open&idx="));
        DictionaryManager dm = DictionaryManager.getInstance(context);
        assertEquals(dm.getWord(DictionaryManager.parseIndex(first[0])), first[1]);
        // the home card and the screen ask at other hours of the same day
        assertEquals(Arrays.asList(first), Arrays.asList(load(new GregorianCalendar(2026, Calendar.DECEMBER, 12, 23, 0))));
        day.add(Calendar.DAY_OF_MONTH, 1);
        assertNotEquals(first[1], load(day)[1]);
    }

    @Test
    public void anExcludedWordIsNeverPicked() throws Exception {
        Calendar day = new GregorianCalendar(2026, Calendar.JANUARY, 1);
        // 32 headwords and a stride prime to 32: 32 days start at every headword once
        for (int i = 0; i < 32; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
            String word = load(day)[1];
            assertFalse(word, word.isEmpty() || Arrays.asList("bank", "bat", "go").contains(word));
        }
    }
}
