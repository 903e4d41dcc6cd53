package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.msdict.index.TreeNode;

import java.util.ArrayList;

/**
 * Holds the bookmark tree (root "Favorites"; folders have a null value) and keeps it in the
 * "bookmarks" preferences in preorder: "size", then per node "<i>depth", "<i>title" and, for a
 * bookmark, "<i>URI".
 */
public class BookmarkManager {
	/**
	 * Loaded once and cached; later calls return the same tree without reading the preferences
	 * again.
	 */
	static TreeNode root = null;

	public static TreeNode getBookmarkRoot(Context context) {
		if (root != null) {
			return root;
		}
		root = new TreeNode("Favorites", null, 0);
		SharedPreferences prefs = prefs(context);
		ArrayList<TreeNode> path = new ArrayList<TreeNode>();
		path.add(root);
		int size = prefs.getInt("size", 0);
		for (int i = 0; i < size; i++) {
			// The parent is the last node at depth - 1 on the path. For example, depths 1, 2, 2, 1
			// give A, two children of A, then a sibling of A.
			int depth = prefs.getInt(i + "depth", 1);
			TreeNode node = new TreeNode(prefs.getString(i + "title", ""), prefs.getString(i + "URI", null), 0);
			path.get(depth - 1).addChild(node, -1);
			while (path.size() > depth) {
				path.remove(path.size() - 1);
			}
			path.add(node);
		}
		return root;
	}

	public static void persistBookmarks(Context context) {
		SharedPreferences.Editor edit = prefs(context).edit();
		// Cleared first so that entries beyond the new size do not stay behind.
		edit.clear();
		edit.putInt("size", write(edit, getBookmarkRoot(context), 0, 0));
		// commit writes synchronously, so the tree is stored when this returns.
		edit.commit();
	}

	// Writes the children of node at the given depth from index i on; returns the next index.
	private static int write(SharedPreferences.Editor edit, TreeNode node, int depth, int i) {
		for (int c = 0; c < node.getChildCount(); c++) {
			TreeNode child = node.getChild(c);
			edit.putInt(i + "depth", depth + 1);
			edit.putString(i + "title", child.getTitle());
			if (child.getValue() != null) {
				edit.putString(i + "URI", child.getValue());
			}
			i = write(edit, child, depth + 1, i + 1);
		}
		return i;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("bookmarks", Context.MODE_PRIVATE);
	}
}
