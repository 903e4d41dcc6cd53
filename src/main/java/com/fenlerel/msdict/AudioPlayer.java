/*
 * Plays an audio stream in one of two formats and reports progress to an optional
 * LoadingHelper.LoadListener. Format 2 goes straight to SpeexUtils.play, with onStart and onFinish
 * sent on the calling thread before and after it. Format 3 is first copied to a fixed file under
 * the app's files directory and then played by path; the file is deleted and onFinish sent from
 * the callback object handed to the player.
 */
package com.fenlerel.msdict;

import android.content.Context;

import com.google.common.io.ByteStreams;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import top.oply.opuslib.a;

public class AudioPlayer {

	/**
	 * Returns false only for an unknown format; a cancelled format 3 request still returns true.
	 */
	public static boolean play(final Context context, final int format, InputStream is, final LoadingHelper.LoadListener listener) {
		boolean result = true;
		if (format == 2) {
			if (listener != null)
				listener.onStart();
			SpeexUtils.play(is);
			if (listener != null)
				listener.onFinish();
		} else if (format == 3) {
			// When the player reports busy or the sound can't be written to the temp file, the
			// request is dropped and the listener gets onCancel instead.
			if (!top.oply.opuslib.b.a().d() && saveToTempFile(context, is)) {
				// Must match the file that saveToTempFile writes.
				String path = context.getFilesDir() + "/temp/buffer.opus";
				if (listener != null)
					listener.onStart();

				top.oply.opuslib.b.a().a(new a() {
					@Override
					public void a() {
						deleteTempFile(context);
						if (listener != null)
							listener.onFinish();
					}
				});
				top.oply.opuslib.b.a().a(path);
			} else {
				if (listener != null)
					listener.onCancel();
			}
		} else
			result = false;
		return result;
	}

	/**
	 * Overwrites any earlier buffer.opus; the stream is read to its end but not closed here.
	 */
	private static boolean saveToTempFile(Context context, InputStream is) {
		File tempFolder =  new File(context.getFilesDir(), "temp");
		if (!tempFolder.exists()) {
			// The result of mkdir is ignored; if the folder is missing, opening the file throws
			// and false is returned.
			tempFolder.mkdir();
		}
		// Write failures are printed and give false.
		try {
			File tempOpusFile =  new File(tempFolder, "buffer.opus");
			try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(tempOpusFile))) {
				ByteStreams.copy(is, dos);
				dos.flush();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void deleteTempFile(Context context) {
		File tempFolder =  new File(context.getFilesDir(), "temp");
		if (!tempFolder.exists()) {
			return;
		}
		try {
			File tempOpusFile =  new File(tempFolder, "buffer.opus");
			if (tempOpusFile.exists()) {
				tempOpusFile.delete();
			}
		} catch (Exception e) {
		}
	}
}
