package com.fenlerel.msdict.viewer.wotd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.fenlerel.msdict.location.Location;
import com.fenlerel.msdict.location.MutableLocation;
import com.fenlerel.msdict.viewer.RandomWordFilter;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.PreviewRequest;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Picks a word from the current dictionary: for a date, the day number spread over the headwords
 * (ExcludedRandomWords.txt words passed over), or, when the remote flag asks for the curated word,
 * the day's word of IncludedRandomWords.txt. Answers on the main thread with the article url
 * (key?article&open&idx=N, or a txt= location for a curated word) and the word's title.
 */
public class WordOfTheDayLoader {
    /** A prime: consecutive days land far apart in the index. */
    private static final long STRIDE = 7919;

    public static void load(WordCallback callback, Context context) {
        load(callback, context, Calendar.getInstance());
    }

    public static void load(WordCallback callback, Context context, Calendar day) {
        // The local date as a day number, so the word changes at local midnight.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() drops the time fields, so the millis are exactly midnight UTC and divide evenly
        // into days.
        utc.clear();
        utc.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // For example, 2 January 1970 gives day 1.
        pick(callback, context, utc.getTimeInMillis() / DateUtils.DAY_IN_MILLIS, true);
    }

    /** Today's word, or (ofTheDay false) a random one. */
    public static void loadWord(WordCallback callback, Context context, boolean ofTheDay) {
        if (ofTheDay)
            load(callback, context);
        else
            pick(callback, context, new Random().nextInt(Integer.MAX_VALUE), false);
    }

    private static void pick(final WordCallback callback, Context context, final long seed, final boolean curatedAllowed) {
        final Context app = context.getApplicationContext();
        final DictionaryManager dm = DictionaryManager.getInstance(app);
        String current = dm.getDefaultDictionaryId();
        // Falls back to the first dictionary when no default is set.
        final String key = current != null ? current : dm.getDictionaryKey(0);
        RandomWordFilter curated = RandomWordFilter.getIncluded(app);
        if (curatedAllowed && WordOfTheDay.getInstance(app).isEnabled() && curated.size() > 0) {
            // floorMod keeps the index in range even for a negative seed: seed -1 with 10 words
            // gives 9.
            String word = curated.get((int) Math.floorMod(seed, (long) curated.size()));
            MutableLocation location = new MutableLocation();
            location.setMethod(Location.HTML);
            location.setText(word);
            deliver(callback, key, key + "?" + location, word);
            return;
        }
        // Opens the dictionary as the current one if it is not yet, then tries the day's headword.
        dm.requestUrl(app, key, new Runnable() {
            @Override
            public void run() {
                // The start is day × 7919: day 2 starts at 15838, and tryHeadword wraps it to the
                // word count.
                tryHeadword(callback, app, dm, key, seed * STRIDE, 0);
            }
        });
    }

    /**
     * Looks up the headword skipped places after start; one excluded or unreadable is passed
     * over for the next, until every headword was tried.
     */
    private static void tryHeadword(final WordCallback callback, final Context app, final DictionaryManager dm,
                                    final String key, final long start, final int skipped) {
        int count = dm.getWordCount();
        // Once every headword was tried, or the dictionary is empty, an error is delivered instead
        // of another try.
        if (skipped >= count) {
            deliver(callback, key, null, null);
            return;
        }
        MutableLocation location = new MutableLocation();
        location.setMethod(Location.HTML);
        // With 1000 headwords, start 15838 and skipped 2 give (15838 + 2) mod 1000 = 840.
        location.setIndex((int) Math.floorMod(start + skipped, (long) count));
        final String url = key + "?" + location;
        dm.enqueue(new PreviewRequest(url) {
            String word;

            @Override
            protected Context getContext() {
                return app;
            }

            @Override
            public void onTextLoaded(String text) {
                word = text;
            }

            @Override
            public void onComplete() {
                // An unreadable headword has no text and is passed over. The fixed locale keeps
                // the lower-casing the same on every device.
                if (word != null && !RandomWordFilter.getExcluded(app).contains(word.toLowerCase(Locale.UK))) {
                    WordAvailability.skipCount = skipped;
                    deliver(callback, key, url, word);
                } else {
                    // Each retry is a new queued request, made after the previous one completes.
                    tryHeadword(callback, app, dm, key, start, skipped + 1);
                }
            }
        });
    }

    private static void deliver(final WordCallback callback, final String key, final String url, final String word) {
        // Callbacks always run on the main thread, whichever thread found the word.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (url == null) {
                    // The error result carries the dictionary key and the reason.
                    callback.onError(new WordResult(key, "no headword to pick"));
                } else {
                    callback.onUrlLoaded(url);
                    callback.onWordLoaded(new WordResult(word, null));
                }
            }
        });
    }
}
