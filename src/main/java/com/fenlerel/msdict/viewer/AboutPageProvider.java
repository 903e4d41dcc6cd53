/*
 * Supplies and paints the images of an about page. loadImage matches a few names, ignoring case,
 * to drawable resources. loadScaledBitmap shrinks each one to at most four fifths of the display
 * width, which the constructor reads once. Any other name gets a one-pixel-high strip. draw then
 * paints the bitmap that loadImage wrapped, with its top-left corner at the given point.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Display;

import com.fenlerel.format.ResourceResolver;
import com.fenlerel.format.SpanInfo;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.util.Arrays;

public class AboutPageProvider implements ResourceResolver, ArticleView.ImageDrawer {

	Context context;
	int maxWidth;
	int height;

	public AboutPageProvider(Context context_, Display display) {
		context = context_.getApplicationContext();
		maxWidth = display.getWidth() * 4 / 5;
		height = display.getHeight();
	}

	/**
	 * Scales only downwards and keeps the aspect ratio: a 1000x500 image with maxWidth 800 becomes
	 * 800x400. Multiplying before dividing avoids losing precision to integer division.
	 */
	BitmapSource loadScaledBitmap(int id) {
		Resources res = context.getResources();
		Bitmap bitmap = BitmapFactory.decodeResource(res, id);
		if (bitmap.getWidth() > maxWidth) {
			int newHeight = maxWidth * bitmap.getHeight() / bitmap.getWidth();
			bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, newHeight,
					true);
		}
		return new BitmapSource(bitmap);
	}

	@Override
	public SpanInfo loadImage(String path) throws Exception {
		if (path.equalsIgnoreCase("Collins")) {
			return loadScaledBitmap(R.drawable.collins_about);
		} else if (path.equalsIgnoreCase("WordNet")) {
			return loadScaledBitmap(R.drawable.wn_about);
		} else if (path.equalsIgnoreCase("Catalana")) {
			return loadScaledBitmap(R.drawable.catalana_about);
		} else if (path.equalsIgnoreCase("Vox")) {
			return loadScaledBitmap(R.drawable.vox_about);
		} else if (path.equalsIgnoreCase("Handmark")) {
			return loadScaledBitmap(R.drawable.about);
		} else {
			// Return a transparent strip one pixel high and at most 320 wide.
			int width = 320;
			if (width > maxWidth)
				width = maxWidth;
			int[] pixels = new int[width];
			Arrays.fill(pixels, 0xffffff);
			Bitmap bitmap = Bitmap.createBitmap(pixels, width, 1,
					Bitmap.Config.ARGB_8888);
			return new BitmapSource(bitmap);
		}
	}

	/**
	 * Every SpanInfo that loadImage returns is a BitmapSource, and this cast relies on that.
	 */
	@Override
	public void draw(Canvas onto, Paint paint, int xmin, int ymin,
			SpanInfo spanInfo) {
		onto.drawBitmap(((BitmapSource) spanInfo).bitmap, xmin, ymin, paint);
	}
}
