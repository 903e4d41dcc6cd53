package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

/**
 * Recent: the words of the search history, newest first. A picked word opens in the article pager
 * over all recent words; the "position" argument (0 and up) opens that word at once.
 */
public class RecentFragment extends Fragment {
	/** Opens the articles of the addresses, at the one given. */
	public interface Listener {
		void openArticles(ArrayList<String> urls, int initialPos);
	}

	private final BaseAdapter adapter = new HistoryAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.toc, container, false);
		// The empty message is hidden, so an empty history shows a blank list.
		view.findViewById(android.R.id.empty).setVisibility(View.GONE);
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				openItem(position);
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar and search bar are reset only when the host is MainActivity.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).resetActionBar();
			((MainActivity) getActivity()).getSearchBar().setVisibility(View.GONE);
		}
		getActivity().setTitle(R.string.drawer_recent);
		adapter.notifyDataSetChanged();
		// -1 when there are no arguments or no position. A position outside the history is
		// ignored.
		int position = getArguments() == null ? -1 : getArguments().getInt("position", -1);
		if (position >= 0 && position < history().size()) {
			// Opened once: coming back to Recent shows the list.
			getArguments().putInt("position", -1);
			openItem(position);
		}
	}

	/**
	 * The addresses are taken in history order, so a list position is also the index into urls.
	 * The host activity must implement Listener, or the cast fails.
	 */
	void openItem(int position) {
		SearchHistory history = history();
		ArrayList<String> urls = new ArrayList<String>();
		for (int i = 0; i < history.size(); i++) {
			urls.add(history.getEntry(i).getUri());
		}
		// The entry viewed stays in its place when its article adds it again.
		history.setSelected(position);
		((Listener) getActivity()).openArticles(urls, position);
	}

	private SearchHistory history() {
		return SearchHistory.getInstance(getActivity());
	}

	private class HistoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The history needs the activity, so a detached fragment shows no rows.
			return getActivity() == null ? 0 : history().size();
		}

		@Override
		public Object getItem(int position) {
			return history().getEntry(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused; only its text is set again.
			View v = convertView != null ? convertView : View.inflate(parent.getContext(), R.layout.icon_text_list_item, null);
			((TextView) v.findViewById(R.id.text)).setText(history().getEntry(position).getDisplayText());
			return v;
		}
	}
}
