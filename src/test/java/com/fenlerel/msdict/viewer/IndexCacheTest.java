package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.fenlerel.stubs.RecordServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IndexCacheTest {
    /**
     * Waits up to 200 × 50 ms (10 s), idling the main looper each time so the cache's posted
     * callbacks arrive. Returns true if the build ended.
     */
    private boolean finish(IndexCache cache) throws InterruptedException {
        for (int i = 0; i < 200 && cache.isRunning(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return !cache.isRunning();
    }

    @Test
    public void buildingCachesEachDictionarysIndexOnTheDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RecordServer server = RunningApp.serve();
        try {
            IndexCache cache = IndexCache.getInstance(context);
            // This is -1 until the listener reports. It is an array so the anonymous listener can
            // write to it.
            final int[] finished = {-1};
            cache.addListener(new IndexCache.Listener() {
                public void onIndexProgress(int done, int total) { }
                public void onIndexFinished(boolean built) { finished[0] = built ? 1 : 0; }
            });
            cache.build();
            assertTrue(IndexCache.isEnabled(context));
            assertTrue(finish(cache));
            assertEquals(1, finished[0]);
            assertTrue(IndexCache.isReady(context));

            // the index is now on the device: with the server gone, a rebuild after a reset still succeeds
            server.stop();
            cache.clear();
            IndexCache.reset(context);
            assertFalse(IndexCache.isReady(context) || IndexCache.isEnabled(context));
            finished[0] = -1;
            cache.build();
            assertTrue(finish(cache));
            assertEquals(1, finished[0]);
        } finally {
            // serve() set this property for the whole JVM. Clearing it keeps later tests from
            // reaching this stopped server.
            System.clearProperty(DictionaryInfo.SERVER_PROPERTY);
            server.stop();
        }
    }
}
