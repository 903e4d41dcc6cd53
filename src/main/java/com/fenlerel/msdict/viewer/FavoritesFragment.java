package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.fenlerel.msdict.index.TreeNode;

/**
 * Favorites: the bookmarks and folders of one bookmark folder. A folder is opened through its url
 * "//bookmarks/<id>", id being its place in the depth-first folder list (0 is the root); a bookmark
 * goes first to the host's Bookmark.Listener, then is opened as a url.
 */
public class FavoritesFragment extends Fragment {
	/** The host of Favorites, told first of a picked bookmark. */
	public interface Listener extends Bookmark.Listener {
	}

	static final String PREFIX = "//bookmarks/";
	private TreeNode folder;
	private ListView listView;
	private final BaseAdapter adapter = new FolderAdapter();

	// Refreshes the list once a bookmark dialog (edit, move, copy, new folder) is closed.
	private final FragmentManager.FragmentLifecycleCallbacks dialogWatcher = new FragmentManager.FragmentLifecycleCallbacks() {
		@Override
		public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
			if (f instanceof DialogFragment)
				adapter.notifyDataSetChanged();
		}
	};

	public static FavoritesFragment newInstance(int id) {
		FavoritesFragment fragment = new FavoritesFragment();
		Bundle args = new Bundle();
		args.putInt("bookmark-id", id);
		fragment.setArguments(args);
		return fragment;
	}

	public static int parseBookmarkId(String uri) {
		// The prefix is not checked, only skipped. For example, "//bookmarks/3" gives 3; a
		// non-numeric rest throws NumberFormatException.
		return Integer.parseInt(uri.substring(PREFIX.length()));
	}

	// The folder at the given place of the depth-first folder list (see MoveBookmarkDialog), or null.
	static TreeNode getFolder(TreeNode node, int id) {
		// Each step subtracts 1 for the node itself, then skips whole children by their
		// countItems. For example, with root children F1 (count 2) and F2 (count 1), id 3 becomes
		// 2, skips F1 to reach 0, and returns F2. An id past the end gives null.
		while (id > 0 && node != null) {
			id -= 1;
			TreeNode next = null;
			for (int i = 0; next == null && i < node.getChildCount(); i++) {
				int count = MoveBookmarkDialog.countItems(node.getChild(i));
				if (id < count)
					next = node.getChild(i);
				else
					id -= count;
			}
			node = next;
		}
		return node;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TreeNode root = BookmarkManager.getBookmarkRoot(getActivity());
		// No arguments opens the root.
		folder = getFolder(root, getArguments() == null ? 0 : getArguments().getInt("bookmark-id"));
		// An id that no longer names a folder, such as after folders were removed, falls back to
		// the root.
		if (folder == null)
			folder = root;
		setHasOptionsMenu(true);
		// Registered on the manager that show() uses for the dialogs; false means dialogs of child
		// managers are not watched.
		getFragmentManager().registerFragmentLifecycleCallbacks(dialogWatcher, false);
	}

	@Override
	public void onDestroy() {
		getFragmentManager().unregisterFragmentLifecycleCallbacks(dialogWatcher);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.toc, container, false);
		// An empty folder shows a blank list rather than the empty view.
		view.findViewById(android.R.id.empty).setVisibility(View.GONE);
		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openItem(position);
			}
		});
		registerForContextMenu(listView);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).resetActionBar();
			((MainActivity) getActivity()).getSearchBar().setVisibility(View.GONE);
		}
		// Only the root has no parent; it takes the localized name instead of its stored
		// "Favorites".
		getActivity().setTitle(folder.getParent() == null ? getString(R.string.drawer_favorites) : folder.getTitle());
		// Refreshed on return, as the tree may have changed while this screen was away.
		adapter.notifyDataSetChanged();
	}

	void openItem(int position) {
		TreeNode node = folder.getChild(position);
		MSDictApp.FragmentCallback host = (MSDictApp.FragmentCallback) getActivity();
		// A null value marks a folder; it is opened by its place in the folder list.
		if (node.getValue() == null)
			host.openUrl(this, PREFIX + MoveBookmarkDialog.countItemsBefore(node));
		else if (!((Bookmark.Listener) getActivity()).onBookmarkSelected(new Bookmark(node)))
			host.openUrl(this, node.getValue());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The string resource id doubles as the menu item id.
		menu.add(Menu.NONE, R.string.title_new_folder, Menu.NONE, R.string.title_new_folder);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.string.title_new_folder)
			return super.onOptionsItemSelected(item);
		show(BookmarkDialogFragment.newInstance(folder, null));
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(Menu.NONE, R.string.menu_edit_bookmark, Menu.NONE, R.string.menu_edit_bookmark);
		menu.add(Menu.NONE, R.string.menu_move_bookmark, Menu.NONE, R.string.menu_move_bookmark);
		menu.add(Menu.NONE, R.string.menu_copy_bookmark, Menu.NONE, R.string.menu_copy_bookmark);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu picks reach every fragment; only those from this list are handled here.
		if (!(item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)
				|| ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).targetView.getParent() != listView)
			return super.onContextItemSelected(item);
		TreeNode node = folder.getChild(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
		if (item.getItemId() == R.string.menu_move_bookmark) {
			show(MoveBookmarkDialog.newInstance(node));
		} else if (item.getItemId() == R.string.menu_copy_bookmark) {
			show(CopyBookmarkDialog.newInstance(node));
		} else {
			// newInstance is for creating only; editing takes the same arguments without the create mark.
			BookmarkDialogFragment dialog = new BookmarkDialogFragment();
			Bundle args = new Bundle();
			args.putIntArray("bookmark-path", BookmarkDialogFragment.getBookmarkPath(node));
			dialog.setArguments(args);
			show(dialog);
		}
		return true;
	}

	private void show(DialogFragment dialog) {
		dialog.show(getFragmentManager(), "bookmark");
	}

	private class FolderAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return folder == null ? 0 : folder.getChildCount();
		}

		@Override
		public Object getItem(int position) {
			return folder.getChild(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused, so each field is set again below.
			View v = convertView != null ? convertView : View.inflate(parent.getContext(), R.layout.icon_text_list_item, null);
			TreeNode node = folder.getChild(position);
			((TextView) v.findViewById(R.id.text)).setText(node.getTitle());
			ImageView arrow = (ImageView) v.findViewById(R.id.menu_icon);
			arrow.setImageResource(ThemeActivity.isDarkTheme(getActivity()) ? R.drawable.arrow_full_right : R.drawable.arrow_full_right_black);
			// The arrow marks folders only; bookmarks have a value and show none.
			arrow.setVisibility(node.getValue() == null ? View.VISIBLE : View.GONE);
			return v;
		}
	}
}
