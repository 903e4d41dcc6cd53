package com.fenlerel.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioTrack;

import com.fenlerel.audio.fetch.FullUrlBuilder;
import com.fenlerel.audio.store.AudioStoreManager;
import com.fenlerel.msdict.download.FileSystemCache;
import com.fenlerel.msdict.viewer.download.DictionaryConfig;
import com.fenlerel.search.index.CacheException;
import com.fenlerel.search.index.DictionaryLookup;
import com.fenlerel.stubs.AudioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The rules of a headword's sound from the audio server (the fetch itself: RunningPronunciationTest). */
@RunWith(RobolectricTestRunner.class)
public class PronunciationTest {

    /**
     * Holds one entry per onResult call. An empty Optional marks success because a
     * LinkedBlockingQueue rejects null elements.
     */
    private final BlockingQueue<Optional<Throwable>> results = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final List<AudioTrack> tracks = new ArrayList<>();
    private final DictionaryLookup lookup = new DictionaryLookup();
    private AudioServer server;
    private DictionaryConfig dict;

    @Before
    public void setUp() throws Exception {
        server = new AudioServer(new File("stubs/data/sample.txt"));
        Context ctx = RuntimeEnvironment.getApplication();
        // Store state held by the class would otherwise carry over from earlier tests.
        AudioStoreManager.reset();
        dict = new DictionaryConfig(ctx, null, null) {
            @Override
            public void onResult(Throwable error) {
                results.add(Optional.ofNullable(error));
            }
        };
        dict.setCacheDir(new File(ctx.getCacheDir(), "audio").getPath());
        // Records every track and all sample bytes written to it. The tests use this to check what
        // played and whether tracks were released.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> { tracks.add(track); played.write(data, 0, data.length); });
        // Loading the word list reports once through onResult. Searches must wait for it.
        lookup.refresh(dict, server.getSimpleBase("sample"));
        assertNull(next()); // the server's word list is loaded
        // Comes after the list has loaded and gives the lookup the dictionary's audio output.
        lookup.update(dict.getAudioOutput());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Throwable next() throws InterruptedException {
        // Waits ten seconds per result, so a missing result fails the test instead of hanging it.
        Optional<Throwable> result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result.orElse(null);
    }

    private File wav(String word) {
        // Builds the cache path the same way the code does: the cache root plus the base URL as a
        // directory name, with ".." collapsed to ".".
        String dir = (dict.getCacheRoot() + FileSystemCache.toDirName(server.getSimpleBase("sample"))).replace("..", ".");
        return new File(dir, "wav/" + word + ".wav");
    }

    @Test
    public void secondPlayIsServedFromTheCache() throws Exception {
        lookup.search(dict, "tree");
        assertNull(next());
        played.reset();
        lookup.search(dict, "tree");
        assertNull(next());
        // The server saw one play request, so the second play came from the cached file.
        assertEquals(1, server.getPlayCount());
        // A WAV file starts with a 44-byte header. Only the sample bytes after it reach the track.
        assertEquals(server.wav("tree").length - 44, played.size());
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState()); // the first play's track is released
    }

    @Test
    public void aDictionaryWithoutSoundsEndsItsWordListLoad() throws Exception {
        DictionaryLookup other = new DictionaryLookup();
        other.refresh(dict, server.getSimpleBase("sample-de"));
        assertNull(next()); // the server's empty list
        // The dictionary has no sounds, yet the load still ends with one result. The match stays
        // the same when the list comes from the cache.
        assertEquals(2, other.match("Baum"));
        other.refresh(dict, server.getSimpleBase("sample-de")); // the empty list from the cache
        assertEquals(2, other.match("Baum"));
    }

    @Test
    public void aCollationTableShorterThanEightBytesEndsTheWordListLoad() throws Exception {
        AudioServer plain = new AudioServer(new File("stubs/data/sample.txt"));
        plain.setStrcmp(new byte[0]); // no table: byte order
        DictionaryLookup other = new DictionaryLookup();
        other.refresh(dict, plain.getSimpleBase("sample"));
        // A short table still ends the load with exactly one result instead of stalling.
        assertNull(next());
        assertEquals(3, other.match("tree"));
        plain.stop();
    }

    @Test
    public void theLastWordOfALongWordListIsFound() throws Exception {
        File source = new File(RuntimeEnvironment.getApplication().getCacheDir(), "long.txt");
        StringBuilder words = new StringBuilder("[words]\n");
        // 300 words, w1000 to w1299, already in sorted order, so the last one ends the list.
        for (int i = 1000; i < 1300; i++)
            words.append("w").append(i).append(" = x\n");
        Files.write(source.toPath(), words.toString().getBytes());
        AudioServer big = new AudioServer(source);
        DictionaryLookup other = new DictionaryLookup();
        other.refresh(dict, big.getSimpleBase("long"));
        assertNull(next());
        assertEquals(3, other.match("w1299")); // the list's last word
        big.stop();
    }

    @Test
    public void fullUrlsSendTheReleaseVersion() {
        // The last argument, 7, must appear as version=7 in every kind of URL built.
        FullUrlBuilder urls = new FullUrlBuilder(server.getFullBase(), "en", (short) 1, (short) 2, (short) 3, (short) 4, 7);
        assertTrue(urls.buildPlayUrl("=wav&", "tree").contains("&version=7&"));
        assertTrue(urls.buildAudioListUrl().contains("&version=7&"));
        assertTrue(urls.buildStrcmpUrl().contains("&version=7&"));
    }

    @Test
    public void wordWithNoSoundGetsTheServersErrorAsCode8() throws Exception {
        lookup.search(dict, "children");
        // onResult receives the CacheException itself, so the cast holds.
        CacheException e = (CacheException) next();
        assertEquals(8, e.getCode());
        assertEquals("No sound for children", e.getMessage());
        // The server's error leaves no WAV file behind and plays nothing.
        assertFalse(wav("children").exists());
        assertEquals(0, played.size());
    }
}
