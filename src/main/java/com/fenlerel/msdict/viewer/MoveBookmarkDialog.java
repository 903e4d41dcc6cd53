/*
 * Dialog that picks a destination folder for one bookmark node, given by its child-index path, and
 * applies the choice through appendChild before persisting. Its spinner lists folders from the
 * live bookmark root, preselecting and disabling the node's current parent. The static helpers
 * turn a node into its index path and map folders to and from positions in the depth-first folder
 * listing. Both dialogs use that listing.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.index.TreeNode;

public class MoveBookmarkDialog extends DialogFragment {
	private Spinner folderSpinner;
	private FolderAdapter folderAdapter;
	private TreeNode selectedNode = null;
	private int selectedPosition = -1;

	static MoveBookmarkDialog newInstance(TreeNode node) {
		MoveBookmarkDialog dialog = new MoveBookmarkDialog();
		Bundle bundle = new Bundle();
		bundle.putIntArray("bookmark-path", getBookmarkPath(node));
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int[] path = getArguments().getIntArray("bookmark-path");
		this.selectedNode = BookmarkManager.getBookmarkRoot(getActivity());
		for (int i = 0; i < path.length; ++i) {
			this.selectedNode = this.selectedNode
					.getChild(path[i]);
		}

		// Now build the proper dialog
		Context dialogContext = MSDictApp.getDialogContext(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(android.R.string.ok, new OkClickListener());
		View layout = View.inflate(dialogContext,
				R.layout.move_bookmark, null);
		builder.setTitle(R.string.menu_move_bookmark);
		folderAdapter = new FolderAdapter();
		folderSpinner = (Spinner) layout.findViewById(R.id.folder);
		folderSpinner.setAdapter(folderAdapter);
		// Preselects the current parent's row. hasChanged compares against this same position, so
		// OK starts disabled.
		this.selectedPosition = countItemsBefore(this.selectedNode.getParent());
		folderSpinner.setSelection(this.selectedPosition);
		folderSpinner
				.setOnItemSelectedListener(new SpinnerSelectionListener());

		// A null value marks a folder, as in countItems, and the location row is hidden for
		// folders.
		if (this.selectedNode.getValue() == null) {
			layout.findViewById(R.id.location).setVisibility(View.GONE);
		}

		builder.setView(layout);
		return builder.create();
	}

	@Override
	public void onDestroyView() {
		this.folderSpinner = null;
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		((AlertDialog) this.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE)
				.setEnabled(hasChanged());
	}

	/**
	 * Returns true if the current folder spinner selection differs from the
	 * current node's parent.
	 * 
	 * @return boolean
	 */
	boolean hasChanged() {
		return this.folderSpinner == null ? false
				: this.folderSpinner.getSelectedItemPosition() != this.selectedPosition;
	}

	private class SpinnerSelectionListener implements
			AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int pos, long id) {
			AlertDialog dialog = (AlertDialog) MoveBookmarkDialog.this
					.getDialog();
			if (dialog != null) {
				Button okButton = dialog
						.getButton(AlertDialog.BUTTON_POSITIVE);
				okButton.setEnabled(hasChanged());
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			// Do nothing
		}
	}

	private class OkClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				// Transfer old to new root node.
				boolean changed = false;

				// Applies the change only when the chosen row differs from the current parent's
				// position; otherwise nothing is saved.
				int oldPos = countItemsBefore(selectedNode.getParent());
				int newPos = folderSpinner.getSelectedItemPosition();

				if (oldPos != newPos) {
					TreeNode destNode = folderAdapter
							.getNodeAt(newPos);
					MoveBookmarkDialog.this.selectedNode.appendChild(destNode);
					changed = true;
				}
				if (changed) {
					BookmarkManager.persistBookmarks(getActivity());
				}
			}
		}
	}

	private class FolderAdapter extends ArrayAdapter<Object> {
		/**
		 * The live root, so positions line up with countItemsBefore on selectedNode's parent.
		 */
		private TreeNode rootNode = BookmarkManager
				.getBookmarkRoot(getActivity());

		public FolderAdapter() {
			super(getActivity(), 0);
		}

		@Override
		public int getCount() {
			return countItems(rootNode);
		}

		@Override
		public Object getItem(int position) {
			return this.getNode(position);
		}

		public TreeNode getNode(int position) {
			return getNodeAt(position);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			TextView textView = (TextView) convertView;
			if (textView == null) {
				textView = (TextView) View.inflate(parent.getContext(),
						android.R.layout.simple_list_item_activated_1, null);
				textView.setLayoutParams(new AbsListView.LayoutParams(
						AbsListView.LayoutParams.WRAP_CONTENT,
						AbsListView.LayoutParams.WRAP_CONTENT));
				// The view's own colours, put back when a recycled view shows an enabled row.
				textView.setTag(textView.getTextColors());
			}
			// Full path in the drop-down, through the helper in CopyBookmarkDialog; getView shows
			// only the title.
			String text = CopyBookmarkDialog.getFullPath(getNodeAt(position));
			if (!isEnabled(position)) {
				// Disabled color
				textView.setTextColor(Color.LTGRAY);
			} else {
				textView.setTextColor((ColorStateList) textView.getTag());
			}
			textView.setText(text);
			textView.setWidth(parent.getWidth());
			return textView;
		}

		@Override
		public boolean isEnabled(int position) {
			return position != selectedPosition;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView = (TextView) convertView;
			if (textView == null) {
				textView = (TextView) View.inflate(parent.getContext(),
						android.R.layout.simple_spinner_item, null);
				textView.setEllipsize(null);
			}
			textView.setText(getNodeAt(position).getTitle());
			return textView;
		}

		// Maps a spinner position to the folder at that place in a
		// depth-first listing of the folder tree.
		private TreeNode getNodeAt(int position) {
			// Same walk as CopyBookmarkDialog's getNode, over the live tree, and it returns null
			// past the last folder.
			TreeNode node = rootNode;
			if (position == 0)
				return node;
			position -= 1;
			NodeLoop: while (true) {
				for (int i = 0; i < node.getChildCount(); ++i) {
					int numItems = countItems(node.getChild(i));
					if (position < numItems) {
						node = node.getChild(i);
						if (position == 0)
							return node;
						--position;
						continue NodeLoop;
					}
					position -= numItems;
				}
				return null;
			}
		}

	}

	/**
	 * Counts the depth first, then fills the array from the last slot while climbing, finding each
	 * child index by reference comparison. For G, the first child of F1, which is the root's first
	 * child, the result is [0, 0]. The root itself gives an empty array. The node must be among
	 * its parent's children, since the index scan has no upper bound.
	 */
	public static int[] getBookmarkPath(TreeNode node) {
		int len = 0;
		for (TreeNode tempNode = node.getParent(); tempNode != null; tempNode = tempNode
				.getParent()) {
			++len;
		}
		int[] path = new int[len];
		while (len > 0) {
			--len;
			TreeNode parent = node.getParent();
			int i = 0;
			for (; parent.getChild(i) != node; ++i) {
			}
			path[len] = i;
			node = parent;
		}
		return path;
	}

	/**
	 * Counts the folder itself plus every folder below it. A node with a value counts zero and its
	 * children are not visited. A root holding F1 (with subfolder G), F2 and one bookmark gives 1
	 * + 2 + 1 + 0 = 4.
	 */
	public static int countItems(TreeNode root) {
		String value = root.getValue();
		if (value != null)
			// TreeNode has a value, so it's not a folder
			return 0;
		int countSoFar = 1;
		for (int i = 0; i < root.getChildCount(); ++i) {
			countSoFar += countItems(root.getChild(i));
		}
		return countSoFar;
	}

	// Position of the given folder in the depth-first folder listing.
	public static int countItemsBefore(TreeNode node) {
		TreeNode parent = node.getParent();
		if (parent == null) {
			return 0;
		}
		// One for the parent's own row, plus the rows of each earlier sibling, plus the parent's
		// own position. For F2 after F1 (which holds G): 1 + 2 + 0 = 3, and the root is at 0. The
		// loop ends only on finding the node among its parent's children.
		int sum = 1;
		for (int i = 0;; ++i) {
			if (node.getParent().getChild(i) == node) {
				return sum + countItemsBefore(node.getParent());
			} else {
				sum += countItems(node.getParent().getChild(i));
			}
		}
	}

}
