package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.PreviewRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * The search index (word list) of each catalog dictionary kept in the dictionary cache, so search
 * works offline. The user turns it on in the cache-index dialog; building queues one
 * "<key>?cache-index" query per dictionary on DictionaryManager, which loads that dictionary's
 * index block into the cache. Whether it is on and built is kept in the default preferences until
 * the dictionaries are reset.
 */
public class IndexCache {
    private static final String PREF_ENABLED = "index_cache_enabled";
    private static final String PREF_READY = "index_cache_ready";

    /** Told on the main thread as the dictionaries' indexes are cached. */
    public interface Listener {
        void onIndexProgress(int done, int total);

        void onIndexFinished(boolean built);
    }

    /**
     * The one instance keeps the application context, so it can outlive any activity.
     */
    private static IndexCache instance;

    private final Context context;
    private final List<Listener> listeners = new ArrayList<>();
    /**
     * Requests not yet completed; a non-empty list means a build is under way.
     */
    private final List<PreviewRequest> pending = new ArrayList<>();
    private int total;
    private int done;
    private boolean failed;

    private IndexCache(Context context) {
        this.context = context;
    }

    public static synchronized IndexCache getInstance(Context context) {
        if (instance == null)
            instance = new IndexCache(context.getApplicationContext());
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** True once the user asked for the index to be cached. */
    public static boolean isEnabled(Context context) {
        return prefs(context).getBoolean(PREF_ENABLED, false);
    }

    /** True when every dictionary's index is in the cache. */
    public static boolean isReady(Context context) {
        return prefs(context).getBoolean(PREF_READY, false);
    }

    /** Forgets the stored state, as after the dictionary cache was cleared. */
    public static void reset(Context context) {
        prefs(context).edit().remove(PREF_ENABLED).remove(PREF_READY).apply();
    }

    public boolean isRunning() {
        return !pending.isEmpty();
    }

    public int getProgress() {
        return done;
    }

    public int getTotal() {
        return total;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /** Turns the cache on and caches each dictionary's index, unless it is built or being built. */
    public void build() {
        // The switch is turned on even when the build below is skipped.
        prefs(context).edit().putBoolean(PREF_ENABLED, true).apply();
        // A second call while running, or once built, starts nothing new.
        if (isRunning() || isReady(context))
            return;
        DictionaryManager manager = DictionaryManager.getInstance(context);
        DictionaryInfo[] dictionaries = manager.getDictionaries();
        // With no dictionaries nothing is queued, so onComplete never runs: ready stays unset and
        // listeners hear nothing.
        total = dictionaries.length;
        done = 0;
        failed = false;
        for (DictionaryInfo info : dictionaries) {
            PreviewRequest request = new IndexRequest(info.getPathKey() + "?cache-index");
            pending.add(request);
            manager.enqueue(request);
        }
    }

    /** Stops a build that is under way and forgets its progress. */
    public void clear() {
        DictionaryManager manager = DictionaryManager.getInstance(context);
        // Only the build is stopped; the enabled and ready preferences stay as they were.
        for (PreviewRequest request : pending)
            manager.dequeue(request);
        pending.clear();
        total = 0;
        done = 0;
        failed = false;
    }

    private class IndexRequest extends PreviewRequest {
        IndexRequest(String url) {
            super(url);
        }

        @Override
        protected Context getContext() {
            return context;
        }

        @Override
        public void onError(Throwable error) {
            super.onError(error);
            // One failed dictionary makes the whole build end not ready, though it still counts
            // toward done.
            failed = true;
        }

        @Override
        public void onComplete() {
            // A request already removed by clear(), or completing a second time, is ignored, so
            // each dictionary counts once.
            if (!pending.remove(this))
                return;
            done++;
            // Listeners are called on a copy, so one may remove itself while being told.
            for (Listener listener : new ArrayList<>(listeners))
                listener.onIndexProgress(done, total);
            if (pending.isEmpty()) {
                // For example, 3 dictionaries with one error end with done 3 and ready false, so
                // the next build() caches them all again.
                prefs(context).edit().putBoolean(PREF_READY, !failed).apply();
                for (Listener listener : new ArrayList<>(listeners))
                    listener.onIndexFinished(!failed);
            }
        }
    }
}
