package com.fenlerel.msdict.viewer;

import com.fenlerel.msdict.index.TreeNode;

/**
 * A bookmark the user picked in Favorites: the node's title and the article url it keeps.
 */
public class Bookmark {
	/** Told first when a bookmark is picked; returns true when it opened it itself. */
	public interface Listener {
		boolean onBookmarkSelected(Bookmark bookmark);
	}

	private final String title;
	private final String url;

	/**
	 * Title and url are copied once; later edits to the node do not change this bookmark.
	 */
	public Bookmark(TreeNode node) {
		title = node.getTitle();
		url = node.getValue();
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
