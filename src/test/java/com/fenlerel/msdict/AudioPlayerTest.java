package com.fenlerel.msdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.xiph.speex.OggCrc;
import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    private final CountDownLatch finished = new CountDownLatch(1);
    private final StringBuilder events = new StringBuilder();

    private LoadingHelper.LoadListener listener() {
        // Every buffer written to any AudioTrack is appended here, and the size and pitch checks
        // read it. The lock guards against the player writing from its own thread.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> { synchronized (played) { played.write(data, 0, data.length); } });
        return new LoadingHelper.LoadListener() {
            public void onStart() { events.append("start;"); }
            public void onFinish() { events.append("finish;"); finished.countDown(); }
            public void onCancel() { events.append("cancel;"); }
        };
    }

    private static short[] tone(int rate, int n) {
        short[] s = new short[n];
        // A 440 Hz sine at amplitude 8000, well inside the 16-bit range.
        for (int i = 0; i < n; i++) s[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
        return s;
    }

    /** The tone's frequency in the played 16-bit PCM: half its zero crossings a second. */
    private double frequency(int rate) {
        byte[] b = played.toByteArray();
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int n = b.length / 2, crossings = 0; short prev = 0;
        for (int i = 0; i < n; i++) { short v = bb.getShort(); if ((prev < 0) != (v < 0)) crossings++; prev = v; }
        // Each period crosses zero twice. Example: 3200 samples at 8000 Hz last 0.4 s, so 176
        // periods give 352 crossings, and 352 / 2 / 0.4 = 440. A first negative sample counts as a
        // crossing, since prev starts at 0.
        return crossings / 2.0 / ((double) n / rate);
    }

    @Test
    public void speexSoundIsDecodedAndPlayed() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        SpeexEncoder enc = new SpeexEncoder();
        // Narrowband mode 0 codes 160 samples a frame, so 20 frames cover the 3200 samples.
        enc.init(0, 8, 8000, 1);
        File f = new File(ctx.getCacheDir(), "t.spx");
        OggSpeexWriter w = new OggSpeexWriter(0, 8000, 1, 1, false);
        w.open(f); w.writeHeader("test");
        short[] pcm = tone(8000, 3200);
        // 320 bytes hold one frame of 160 16-bit samples.
        byte[] frame = new byte[320], out = new byte[200];
        for (int i = 0; i < 20; i++) {
            ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, i * 160, 160);
            enc.processData(frame, 0, 320);
            int n = enc.getProcessedData(out, 0);
            w.writePacket(out, 0, n);
        }
        w.close();
        // There is no wait here: by the time play returns, the Speex sound has already played
        // through.
        assertTrue(AudioPlayer.play(ctx, 2, new FileInputStream(f), listener()));
        assertEquals("start;finish;", events.toString());
        // All 3200 samples are played, at 2 bytes each.
        assertEquals(6400, played.size());
        assertEquals(440, frequency(8000), 30);
    }

    private static void page(ByteArrayOutputStream o, int type, long granule, int seq, byte[] packet) {
        // One lacing value per 255 bytes, plus a last one for the remainder. A packet of exactly
        // 255 × k bytes ends with a 0. segs must fit in a byte.
        int segs = packet.length / 255 + 1;
        byte[] p = new byte[27 + segs + packet.length];
        ByteBuffer bb = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
        // The CRC field is left 0 while the page is summed. The serial number is 7 on every page.
        bb.put("OggS".getBytes()).put((byte) 0).put((byte) type).putLong(granule).putInt(7).putInt(seq).putInt(0).put((byte) segs);
        for (int i = 0; i < segs - 1; i++) bb.put((byte) 255);
        bb.put((byte) (packet.length % 255)).put(packet);
        // The checksum covers the whole page and is written at offset 22, the CRC field.
        bb.putInt(22, OggCrc.checksum(0, p, 0, p.length));
        o.write(p, 0, p.length);
    }

    /** A 440 Hz tone of 20 Opus frames (0.4 s) in an Ogg Opus file. */
    private static byte[] opus() throws Exception {
        OpusEncoder enc = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
        ByteArrayOutputStream ogg = new ByteArrayOutputStream();
        // OpusHead: version 1, one channel, pre-skip 312, 48000 Hz input, gain 0, mapping family
        // 0.
        byte[] head = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN).put("OpusHead".getBytes()).put((byte) 1).put((byte) 1)
                .putShort((short) 312).putInt(48000).putShort((short) 0).put((byte) 0).array();
        // Header type 2 marks the first page of the stream, and 4 marks the last.
        page(ogg, 2, 0, 0, head);
        // A vendor length of 0 and a comment count of 0.
        page(ogg, 0, 0, 1, "OpusTags\0\0\0\0\0\0\0\0".getBytes());
        short[] pcm = tone(48000, 960 * 20);
        byte[] out = new byte[1000];
        for (int i = 0; i < 20; i++) {
            // 960 samples are 20 ms at 48 kHz.
            int n = enc.encode(pcm, i * 960, 960, out, 0, out.length);
            byte[] packet = Arrays.copyOf(out, n);
            // Granules count samples including the pre-skip.
            page(ogg, i == 19 ? 4 : 0, 312 + 960L * (i + 1), i + 2, packet);
        }
        return ogg.toByteArray();
    }

    @Test
    public void opusSoundIsDecodedAndPlayedThenFinishes() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(AudioPlayer.play(ctx, 3, new ByteArrayInputStream(opus()), listener()));
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals("start;finish;", events.toString());
        assertFalse(new File(ctx.getFilesDir(), "temp/buffer.opus").exists());
        // The 312 pre-skip samples are dropped: (19200 − 312) × 2 = 37776 bytes.
        assertEquals((960 * 20 - 312) * 2, played.size());
        assertEquals(440, frequency(48000), 30);
    }

    @Test
    public void anOpusSoundAskedForWhileAnotherPlaysIsCancelledAndReEnablesTheButton() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        CountDownLatch playing = new CountDownLatch(1), release = new CountDownLatch(1);
        // Holds the playback thread at its first buffer, so the first sound is still playing when
        // the second is asked for.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            playing.countDown();
            try { release.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
        });
        assertTrue(AudioPlayer.play(ctx, 3, new ByteArrayInputStream(opus()), listener()));
        assertTrue(playing.await(10, TimeUnit.SECONDS));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View button = new View(activity);
        LoadingHelper.LoadListener busy = LoadingHelper.startBusy(activity, button, null);
        assertFalse(button.isEnabled());
        // The call still returns true, but the busy listener is cancelled, not started.
        assertTrue(AudioPlayer.play(ctx, 3, new ByteArrayInputStream(opus()), busy));
        release.countDown();
        // Runs the main looper's queued work before the button is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(button.isEnabled());
        // The first sound still plays to its end.
        assertTrue(finished.await(10, TimeUnit.SECONDS));
    }
}
