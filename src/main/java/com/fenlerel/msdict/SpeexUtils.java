package com.fenlerel.msdict;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays a dictionary's Speex sound: an Ogg Speex stream decoded with JSpeex into an AudioTrack.
 */
public class SpeexUtils {

	/** Decodes the stream and plays it to the end; a stream that is not Ogg Speex is logged and skipped. */
	public static void play(InputStream is) {
		try {
			Ogg in = new Ogg(is);
			byte[] head = in.next();
			// The header fields read below end at byte 68; the magic is "Speex" padded to 8 bytes.
			if (head == null || head.length < 68 || !new String(head, 0, 8, "US-ASCII").equals("Speex   ")) {
				throw new IOException("Not an Ogg Speex stream");
			}
			// Little-endian Speex header fields: sample rate, mode, channel count and frames per
			// packet.
			int rate = intAt(head, 36), mode = intAt(head, 40), channels = intAt(head, 48), frames = intAt(head, 64);
			SpeexDecoder decoder = new SpeexDecoder();
			if (!decoder.init(mode, rate, channels, false)) {
				throw new IOException("Unsupported Speex mode " + mode);
			}
			// The second packet holds the comments and is skipped.
			in.next(); // comments
			ByteArrayOutputStream pcm = new ByteArrayOutputStream();
			// Room for one packet's frames at up to 640 16-bit samples per channel; max keeps it
			// non-empty when frames is 0.
			byte[] out = new byte[2 * 640 * channels * Math.max(frames, 1)];
			for (byte[] packet = in.next(); packet != null; packet = in.next()) {
				decoder.processData(packet, 0, packet.length);
				// The call above decodes the first frame; each call here decodes one more from the
				// same packet.
				for (int i = 1; i < frames; i++) {
					decoder.processData(false);
				}
				pcm.write(out, 0, decoder.getProcessedData(out, 0));
			}
			play(pcm.toByteArray(), rate, channels);
		} catch (IOException e) {
			Log.e("SpeexUtils", "Cannot play the Speex sound", e);
		}
	}

	private static void play(byte[] pcm, int rate, int channels) {
		int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		// Never below 4096 bytes.
		int size = Math.max(AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT), 4096);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, mask, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		try {
			track.play();
			track.write(pcm, 0, pcm.length);
			track.stop();
			// stop() lets the written sound play out; wait for it before the track is released.
			int total = pcm.length / (2 * channels);
			// Deadline is the sound's length plus 200 ms. Example: 32000 samples at 16000 Hz gives
			// 2200 ms.
			long end = SystemClock.uptimeMillis() + 1000L * total / rate + 200;
			while (track.getPlaybackHeadPosition() < total && SystemClock.uptimeMillis() < end) {
				SystemClock.sleep(20);
			}
		} finally {
			track.release();
		}
	}

	private static int intAt(byte[] b, int i) {
		// Little-endian, unsigned bytes.
		return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | (b[i + 3] & 0xff) << 24;
	}

	/** Reads the packets of an Ogg stream, across pages (the Opus player's stand-in reads its files with it too). */
	public static class Ogg {
		private final DataInputStream in;
		private int[] lacing = new int[0];
		private int laced;

		public Ogg(InputStream in) {
			this.in = new DataInputStream(in);
		}

		/** The next packet; null at the end of the stream. */
		public byte[] next() throws IOException {
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			while (true) {
				if (laced >= lacing.length && !nextPage()) {
					// At the end of the stream, a partly read packet is still returned.
					return packet.size() > 0 ? packet.toByteArray() : null;
				}
				int n = lacing[laced++];
				byte[] segment = new byte[n];
				in.readFully(segment);
				packet.write(segment, 0, n);
				// A segment of 255 bytes means the packet goes on, possibly onto the next page.
				if (n < 255) {
					return packet.toByteArray();
				}
			}
		}

		private boolean nextPage() throws IOException {
			byte[] header = new byte[27];
			try {
				// A stream that ends within a header also counts as the end.
				in.readFully(header);
			} catch (EOFException e) {
				return false;
			}
			if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
				throw new IOException("Lost Ogg page sync");
			}
			// Byte 26 of an Ogg page header is its segment count.
			lacing = new int[header[26] & 0xff];
			for (int i = 0; i < lacing.length; i++) {
				lacing[i] = in.readUnsignedByte();
			}
			laced = 0;
			return true;
		}
	}
}
