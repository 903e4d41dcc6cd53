package com.fenlerel.format;

/**
 * The drawing surface under DocumentRenderer: fonts, colours, text, lines and images in layout units.
 * TextPainter paints it on an android.graphics.Canvas.
 */
public interface TextRenderer
{
	/**
	 * size, flags and smallCaps come from a Format. TextRuns applies a node's font before
	 * measuring or drawing its text.
	 */
	void applyFont(int face, int size, int flags, int smallCaps);
	int measureChar(char c);
	/**
	 * TextRuns adds piece widths together to get line widths, so widths must add up across pieces.
	 */
	int measureText(char[] text, int pos, int count);
	int getLineHeight();
	/**
	 * getLineHeight minus this is the baseline's distance from the line top.
	 */
	int getDescent();
	boolean composesDiacritics();
	boolean canScale();
	boolean canMeasure();
	void setScale(float scale);
	void setDensity(float density);
	void setFillColor(long color);
	void setLineColor(long color);
	void setTextColor(long color);
	long pickColor(long active, long inactive);
	long getDefaultValue(long type, long defaultV);
	int getCapabilities();
	/**
	 * y is the baseline, not the top of the text.
	 */
	void drawText(char[] text, int pos, int count, int x, int y);
	void drawArticleItem(int x, int y, SpanInfo spi, float zoom);
	void drawLine(int x1, int y1, int x2, int y2);
	void drawPoint(int x, int y);
	void fillRect(int left, int top, int right, int bottom);
	void onSpan(int x, int y, int w);
	void onRegion(int x, int y, int right, int bottom);
	void setClipRect(int x, int y, int right, int bottom);
	void onFinish();
	void releaseCanvas();
}
