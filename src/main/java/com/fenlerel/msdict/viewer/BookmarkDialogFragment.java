/*
 * Builds an alert dialog that does one of three jobs on the bookmark tree held by BookmarkManager:
 * create a folder, create a bookmark in a chosen folder, or rename, move or remove an existing
 * node. Fragment arguments can hold only plain values, so the target node is passed as a path of
 * child indexes from getBookmarkPath and found again from the root in onCreateDialog. Folders are
 * offered in a spinner whose positions number folder nodes depth-first, each parent before its
 * children. countFolders, getFolderIndex and the adapter's getNode must all agree on that
 * numbering. isInputValid decides whether OK is enabled, and the button handler saves changes and
 * reports them to the Listener.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.index.TreeNode;

public class BookmarkDialogFragment extends DialogFragment {
	
	/**
	 * Node the dialog acts on, resolved from the path argument. In folder-creation mode the new
	 * folder is added under it; in edit mode it is renamed, moved or removed.
	 */
	TreeNode bookmark = null;
	boolean createMode = false;
	String bookmarkUrl = null;
	EditText titleEditor;
	Spinner folderSpinner;
	/**
	 * Title shown when editing begins; it stays null in create mode, so any non-empty title then
	 * counts as a change.
	 */
	String originalTitle = null;
	/**
	 * Spinner position set when the dialog was built; it stays -1 while no spinner is shown.
	 */
	int selectedFolderIndex = -1;
	/**
	 * Built as a field initializer, so it reads the bookmark root and counts folders when the
	 * fragment object is constructed. It does not follow later changes to the tree.
	 */
	FolderSpinnerAdapter folderAdapter = new FolderSpinnerAdapter();
	private Listener listener;

	public interface Listener {
		public void onBookmarkChanged();
	}

	/**
	 * Always sets the create flag. A null url means a new folder is made under bookmark; otherwise
	 * a bookmark entry with that url is made. Edit mode applies only when the flag is absent,
	 * because onCreateDialog defaults it to false.
	 */
	static BookmarkDialogFragment newInstance(TreeNode bookmark, String url) {
		BookmarkDialogFragment fragment = new BookmarkDialogFragment();
		
		Bundle args = new Bundle();
		args.putIntArray("bookmark-path", getBookmarkPath(bookmark));
		args.putBoolean("create-bookmark", true);
		if (url != null) {
			args.putString("bookmark-url", url);
		}
		fragment.setArguments(args);
		
		return fragment;
	}

	// Returns an array of indexes to a bookmark.
	// This is needed to pass the bookmark index as an argument to this fragment.
	static int [] getBookmarkPath(TreeNode bm) {
		// The first pass counts the node's ancestors, which sets the array length.
		int count = 0;
		TreeNode p = bm.getParent();
		while (p != null) {
			count += 1;
			p = p.getParent();
		}
		int[] result = new int[count];
		// The second pass walks up and fills the array from its end, so result[0] is the index
		// under the root. Example: child 2 of the root's child 1 yields {1, 2}; the root itself
		// yields an empty array.
		while (count > 0) {
			count -= 1;
			p = bm.getParent();
			int index;
			// Finds the child by identity, not by equals.
			for (index = 0; p.getChild(index) != bm; index += 1);
			result[count] = index;
			bm = p;
		}
		return result;
	}

	// Returns the number of folders in a subtree, including the node itself;
	// bookmarks (nodes with a value) count as zero.
	static int countFolders(TreeNode node) {
		String value = node.getValue();
		if (value != null) {
			return 0;
		}
		// Example: a root holding folder A (with one bookmark and folder B) and bookmark C gives 1
		// + (1 + 0 + 1) + 0 = 3.
		int count = 1;
		for (int i = 0; i < node.getChildCount(); i += 1) {
			count += countFolders(node.getChild(i));
		}
		return count;
	}

	// Returns the flattened index, as displayed by the folder spinner, of a node
	// in a tree.
	static int getFolderIndex(TreeNode node) {
		TreeNode parent = node.getParent();
		if (parent == null) {
			return 0;
		}
		int siblingIndex = 0;
		int index = 0;
		// Skips the folders in each earlier sibling's subtree, adds one for the node itself, then
		// recurses to add the parent's own position. In the countFolders example, B gives 0 + 1 +
		// (1 + 0) = 2, matching the spinner order root 0, A 1, B 2.
		while (node.getParent().getChild(siblingIndex) != node) {
			index += countFolders(node.getParent().getChild(siblingIndex));
			siblingIndex += 1;
		}
		index += 1; // add current node itself
		return index + getFolderIndex(node.getParent());
	}

	/**
	 * Spinner adapter over a snapshot of the folder tree. Observer registration is ignored, so the
	 * spinner is never told of changes.
	 */
	class FolderSpinnerAdapter implements SpinnerAdapter {
		TreeNode root;
		int count;

		public FolderSpinnerAdapter() {
			root = BookmarkManager.getBookmarkRoot(getActivity());
			count = countFolders(root);
		}

		@Override
		public int getCount() {
			return count;
		}

		TreeNode getNode(int position) {
			TreeNode parent = root;
			if (position == 0) {
				return parent;
			}
			// Position 0 is the root. Otherwise the loop skips whole child subtrees by their
			// folder counts until the position falls inside one, then stops at that child or goes
			// a level deeper. Tracing position 2 in the countFolders example: 1 after the root;
			// A's count of 2 covers it; 0 after A; the bookmark counts 0; B is returned.
			position -= 1;
			search:
			while (true) {
				for (int i = 0; i < parent.getChildCount(); i += 1) {
					int folderCount = countFolders(parent.getChild(i));
					if (position < folderCount) {
						parent = parent.getChild(i);
						if (position == 0) {
							return parent;
						}
						position -= 1;
						continue search;
					}
					position -= folderCount;
				}
				// Reached when the position lies beyond every folder under this parent.
				return null;
			}
		}

		@Override
		public Object getItem(int position) {
			return getNode(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView result = (TextView) convertView;
			if (result == null) {
				result = (TextView) View.inflate(parent.getContext(),
						android.R.layout.simple_spinner_item, null);
				result.setEllipsize(null);
			}
			TreeNode node = getNode(position);
			result.setText(node.getTitle());
			return result;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			TextView result = (TextView) convertView;
			if (result == null) {
				result = (TextView) View.inflate(parent.getContext(),
						android.R.layout.simple_list_item_activated_1, null);
			}
			TreeNode node = getNode(position);
			String title = node.getTitle();
			// Adds two spaces per ancestor so the drop-down list shows nesting depth; the root
			// gets none.
			while (node.getParent() != null) {
				node = node.getParent();
				title = "  " + title;
			}
			result.setText(title);
			return result;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}

	boolean isInputValid() {
		String title = titleEditor.getText().toString();
		// An empty title always disables OK.
		if (title == null || title.length() == 0) {
			return false;
		}
		// A changed folder is enough even when the title is unchanged; folderSpinner is null in
		// folder-creation mode.
		if (folderSpinner != null && folderSpinner.getSelectedItemPosition() != selectedFolderIndex) {
			return true;
		}
		if (title.equals(originalTitle)) {
			return false;
		}
		return true;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Walks the stored child indexes down from the root; an empty path leaves the root itself.
		int[] path = getArguments().getIntArray("bookmark-path");
		createMode = getArguments().getBoolean("create-bookmark", false);
		bookmarkUrl = getArguments().getString("bookmark-url");
		bookmark = BookmarkManager.getBookmarkRoot(getActivity());
		for (int i = 0; i < path.length; i += 1) {
			bookmark = bookmark.getChild(path[i]);
		}

		Context context = MSDictApp.getDialogContext(getActivity());
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setNegativeButton(android.R.string.cancel, null);
		if (!createMode) {
			// Remove is offered only when an existing node is edited.
			builder.setNeutralButton(R.string.btn_remove_bookmark, new ButtonClickListener());
		}
		builder.setPositiveButton(android.R.string.ok, new ButtonClickListener());

		View view = View.inflate(context, R.layout.edit_bookmark, null);

		titleEditor = (EditText) view.findViewById(R.id.name);
		titleEditor.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// getDialog is still null while onCreateDialog runs, for example when setText
				// below fires this watcher, so the null check is needed.
				AlertDialog dialog = (AlertDialog) getDialog();
				if (dialog != null) {
					dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isInputValid());
				}
			}
		});

		if (createMode) {
			if (bookmarkUrl == null) {
				builder.setTitle(R.string.title_new_folder);
				view.findViewById(R.id.location).setVisibility(View.GONE);
			} else {
				builder.setTitle(R.string.title_edit_bookmark);
				folderSpinner = (Spinner) view.findViewById(R.id.folder);
				folderSpinner.setAdapter(folderAdapter);
				// New bookmarks default to the root folder.
				selectedFolderIndex = 0;
				folderSpinner.setSelection(selectedFolderIndex);
			}
		} else {
			builder.setTitle(R.string.title_edit_bookmark);
			originalTitle = bookmark.getTitle();
			titleEditor.setText(originalTitle);
			folderSpinner = (Spinner) view.findViewById(R.id.folder);
			folderSpinner.setAdapter(folderAdapter);
			// Starts at the current parent's folder, which is the baseline that isInputValid
			// compares against.
			selectedFolderIndex = getFolderIndex(bookmark.getParent());
			folderSpinner.setSelection(selectedFolderIndex);
			folderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					AlertDialog dialog = (AlertDialog) getDialog();
					if (dialog != null) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isInputValid());
					}
				}
			});
			// If the bookmark doesn't have a URL, just offer to change its title.
			if (bookmark.getValue() == null) {
				view.findViewById(R.id.location).setVisibility(View.GONE);
			}
		}
		builder.setView(view);
		return builder.create();
	}

	// Hide the keyboard however the dialog was closed, including by the back key.
	@Override
	public void onDestroyView() {
		// Once these references are dropped, isInputValid and the OK handler would fail if called
		// again.
		titleEditor = null;
		folderSpinner = null;
		hideKeyboard();
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Dialog buttons exist only once the dialog is shown, so OK's first enabled state is set
		// here rather than in onCreateDialog.
		AlertDialog dialog = (AlertDialog) getDialog();
		Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		positiveButton.setEnabled(isInputValid());
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	class ButtonClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEUTRAL) {
				// Detaches the node and saves the tree at once.
				bookmark.removeFromParent();
				BookmarkManager.persistBookmarks(getActivity());
				hideKeyboard();
			} else if (which == DialogInterface.BUTTON_POSITIVE) {
				boolean modified = false;
				String title = titleEditor.getText().toString();
				if (createMode) {
					// A new bookmark goes into the folder chosen in the spinner; without a url, a
					// folder with this title is added under bookmark.
					if (bookmarkUrl != null) {
						int index = folderSpinner.getSelectedItemPosition();
						TreeNode n = folderAdapter.getNode(index);
						n.addEntry(title, bookmarkUrl);
					modified = true;
					} else {
						bookmark.addTitle(title);
						modified = true;
					}
				} else {
					if (!title.equals(bookmark.getTitle())) {
						bookmark.setTitle(title);
						modified = true;
					}
					// A move is wanted only when the selected position differs from the parent's
					// current position.
					if (getFolderIndex(bookmark.getParent()) != folderSpinner.getSelectedItemPosition()) {
						int index = folderSpinner.getSelectedItemPosition();
						TreeNode n = folderAdapter.getNode(index);
						// Moves the bookmark into the selected folder; the spinner position
						// must match the tree as it was when the adapter was built.
						bookmark.appendChild(n);
						modified = true;
					}
				}
				// Saving and the listener callback happen only when something changed.
				if (modified) {
					BookmarkManager.persistBookmarks(getActivity());
					if (listener != null) {
						listener.onBookmarkChanged();
					}
				}
				hideKeyboard();
			}
		}
	}

	private void hideKeyboard() {
		// Skipped once the fragment is detached, when getActivity would return null.
		if (this.isAdded()) {
			InputMethodManager ipm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (getActivity().getCurrentFocus() != null && ipm != null) {
				ipm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
			}
		}
	}
}
