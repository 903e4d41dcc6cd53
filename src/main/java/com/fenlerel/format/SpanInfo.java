package com.fenlerel.format;

/** A loaded image of an article, in pixels. */
public interface SpanInfo
{
	/**
	 * Both sizes are in pixels of the loaded image.
	 */
	int getWidth();
	int getHeight();
}
