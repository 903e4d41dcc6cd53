package com.fenlerel.format;

/**
 * What DocumentRenderer needs from the view it draws for: the default style, the scroll position, the
 * screen origin and the selection (start offset and length).
 */
public interface Viewport
{
	Format getState();
	int getScrollX();
	int getScrollY();
	int getScreenX();
	int getScreenY();
	int getSelectionStart();
	/**
	 * A length, not an end offset.
	 */
	int getSelectionLength();
}
