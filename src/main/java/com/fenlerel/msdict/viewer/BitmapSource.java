package com.fenlerel.msdict.viewer;

import android.graphics.Bitmap;

import com.fenlerel.format.SpanInfo;

/** An article image held as a Bitmap. */
public class BitmapSource implements SpanInfo {

	public final Bitmap bitmap;

	/**
	 * The bitmap must not be null; both sizes read its pixel dimensions.
	 */
	public BitmapSource(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	@Override
	public int getWidth() {
		return bitmap.getWidth();
	}

	@Override
	public int getHeight() {
		return bitmap.getHeight();
	}
}
