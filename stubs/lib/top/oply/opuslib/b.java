package top.oply.opuslib;

// Stand-in for OpusLib's (top.oply.opuslib, not served by any registry here) obfuscated Opus player,
// keeping the library's names: a() the shared player, d() whether it is playing, a(a) the completion
// callback, a(String) play an Ogg Opus file. Decoding is handed to the Concentus Opus decoder; the PCM
// goes to an AudioTrack on a thread of its own.

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import com.fenlerel.msdict.SpeexUtils.Ogg;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class b {

	private static final int RATE = 48000;
	private static b player;

	private volatile boolean working;
	private volatile a callback;

	public static synchronized b a() {
		if (player == null) {
			player = new b();
		}
		return player;
	}

	public boolean d() {
		return working;
	}

	public void a(a callback) {
		this.callback = callback;
	}

	public synchronized void a(final String path) {
		if (working) {
			return;
		}
		working = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					play(path);
				} catch (Exception e) {
					Log.e("OpusPlayer", "Cannot play " + path, e);
				} finally {
					working = false;
					a done = callback;
					if (done != null) {
						done.a();
					}
				}
			}
		}, "OpusPlayer").start();
	}

	private static void play(String path) throws Exception {
		InputStream file = new FileInputStream(path);
		Ogg in = new Ogg(file);
		AudioTrack track = null;
		try {
			byte[] head = in.next();
			if (head == null || head.length < 19 || !new String(head, 0, 8, "US-ASCII").equals("OpusHead")) {
				throw new IOException("Not an Ogg Opus stream");
			}
			int channels = head[9] & 0xff;
			int skip = (head[10] & 0xff) | (head[11] & 0xff) << 8;
			in.next(); // OpusTags
			OpusDecoder decoder = new OpusDecoder(RATE, channels);
			int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			int size = Math.max(AudioTrack.getMinBufferSize(RATE, mask, AudioFormat.ENCODING_PCM_16BIT), 5760 * 2 * channels);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, mask, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			track.play();
			byte[] pcm = new byte[5760 * 2 * channels];
			long total = 0;
			for (byte[] packet = in.next(); packet != null; packet = in.next()) {
				int samples = decoder.decode(packet, 0, packet.length, pcm, 0, 5760, false);
				int drop = Math.min(skip, samples);
				skip -= drop;
				track.write(pcm, drop * 2 * channels, (samples - drop) * 2 * channels);
				total += samples - drop;
			}
			track.stop();
			// stop() lets the written sound play out; wait for it before the track is released.
			long end = SystemClock.uptimeMillis() + 1000L * total / RATE + 200;
			while (track.getPlaybackHeadPosition() < total && SystemClock.uptimeMillis() < end) {
				SystemClock.sleep(20);
			}
		} finally {
			file.close();
			if (track != null) {
				track.release();
			}
		}
	}
}
