package com.fenlerel.format;

/**
 * One laid-out stretch of text in document coordinates: a line of a TextRuns block or, once drawn,
 * one run of it. start and length are content offsets.
 */
public class LineBox
{
	/**
	 * y is the top; DocumentView compares y + height with scrollY.
	 */
	public int x, y, width, height, baseline;
	public int start, length;
}
