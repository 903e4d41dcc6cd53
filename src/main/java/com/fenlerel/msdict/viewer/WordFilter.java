/*
 * Narrows a word list to the entries that match a query, scanning a little at a time on a Handler
 * bound to the looper of the thread that constructs the filter. startFilter trims the query and
 * waits 500 ms before the first FilterTask run. Each run checks up to 100 words and posts itself
 * again 10 ms later, but stops after a match until scheduleFilter or resumeFilter continues it.
 * Matched source positions collect in matches, and a non-null pendingTask marks the filter as
 * active for the index and count getters.
 */
package com.fenlerel.msdict.viewer;

import android.os.Handler;

import com.fenlerel.msdict.index.ByteMatcher;
import com.fenlerel.msdict.index.StringMatcher;
import com.fenlerel.msdict.viewer.text.WordDecoder;

import java.util.Vector;

public class WordFilter {
	int filterMode;
	String query;
	/**
	 * Source indexes of matched words in scan order; position i of the filtered view maps to
	 * matches.get(i).
	 */
	Vector<Integer> matches = new Vector<Integer>();
	Handler handler = new Handler();
	FilterSource source;
	FilterListener listener;
	FilterTask pendingTask;

	public WordFilter(FilterSource source, FilterListener listener, int filterMode) {
		query = null;

		this.source = source;
		this.listener = listener;
		this.filterMode = filterMode;
	}

	public void setFilterMode(int mode) {
		if (filterMode == mode)
			return;
		filterMode = mode;
		matches.clear();
		if (pendingTask != null)
			handler.removeCallbacks(pendingTask);
		pendingTask = null;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * Drops the running task and its matches without notifying the listener.
	 */
	public void setQuery(String query) {
		this.query = query;
		matches.clear();
		if (pendingTask != null)
			handler.removeCallbacks(pendingTask);
		pendingTask = null;
	}

	public int getFilterMode() {
		return filterMode;
	}

	/**
	 * With an active filter, a filtered index maps to a source index: matches [4, 17] gives 17 for
	 * index 1. With no filter, the index is returned unchanged.
	 */
	public int getMatchIndex(int index) {
		if (pendingTask != null)
			return matches.get(index);

		return index;
	}

	public int getResultCount() {
		// -1 means no filter is active and the full list applies.
		if (pendingTask != null)
			return matches.size();
		else
			return -1;
	}

	public String getPendingQuery() {
		return pendingTask != null ? pendingTask.query : null;
	}

	public void startFilter(String newQuery) {
		newQuery = newQuery.trim();

		if (pendingTask != null) {
			handler.removeCallbacks(pendingTask);
			pendingTask = null;
		}

		// An empty query while no query is set, or mode 3 with a bare "*", drops any running
		// filter and reports results and completion at once.
		if ((query == null && newQuery.length() == 0)
			|| (filterMode == 3 && newQuery.equals("*"))) {
			listener.onResultsChanged();
			listener.onSearchFinished();
			return;
		}

		matches.removeAllElements();
		listener.onResultsChanged();
		pendingTask = new FilterTask(newQuery);
		handler.postDelayed(pendingTask, 500);
	}

	public boolean resumeFilter() {
		return scheduleFilter(0);
	}

	public boolean scheduleFilter(int delay) {
		// Returns false when nothing is left to scan, so callers can tell the search has ended.
		if (pendingTask == null || pendingTask.isFinished())
			return false;
		handler.removeCallbacks(pendingTask);
		handler.postDelayed(pendingTask, delay);
		return true;
	}

	public void cancelFilter() {
		if (pendingTask != null) {
			handler.removeCallbacks(pendingTask);
			matches.removeAllElements();
			pendingTask = null;
			listener.onResultsChanged();
			listener.onSearchFinished();
		}
	}

	public void finishFilter() {
		if (pendingTask != null) {
			handler.removeCallbacks(pendingTask);
			// Moves the task to the end so later scheduleFilter calls do nothing, while the
			// matches found so far stay visible.
			pendingTask.skipToEnd();
			listener.onSearchFinished();
		}
	}

	public static interface FilterSource {
		public String getRawAt(int index);

		public String getWordAt(int i);

		public int getWordCount();

		public ByteMatcher getOptions();

		public String getSource();
	}

	public static interface FilterListener {
		public void onSearchFinished();

		public void onResultsChanged();
	}

	class FilterTask implements Runnable {
		String query;
		int position = 0;

		public FilterTask(String query) {
			this.query = query;
		}

		boolean isFinished() {
			return position >= source.getWordCount();
		}

		void skipToEnd() {
			position = source.getWordCount();
		}

		public void run() {
			String word;

			if (isFinished())
				return;

			// Each run examines at most 100 words before yielding.
			final int endPosition = position + 100;

			while (position < endPosition) {
				word = WordDecoder.decode(source.getRawAt(position));
				if (word == null)
					return;
				boolean match = false;
				if (WordFilter.this.query == null ||
					WordFilter.this.query.equals(source.getWordAt(position))) {
					// Inside the switch, query is this task's own query, not the outer field.
					switch (filterMode) {
						case 1:
							match = StringMatcher.fuzzyMatch(word, query);
							break;
						case 2:
							match = StringMatcher.matchTokens(word, query, source.getOptions(), source.getSource());
							break;
						case 3:
							match = StringMatcher.matchesPattern(word, query);
							break;
						default:
							throw new RuntimeException("Invalid fiter Mode");
					}
				}
				if (match) {
					// Position is advanced past the match, so the next run resumes after it.
					matches.add(position++);
					listener.onResultsChanged();
					// Stops after each match; scheduleFilter() continues the scan
					return;
				}

				position++;

				if (isFinished()) {
					listener.onSearchFinished();
					return;
				}
			}

			handler.postDelayed(this, 10);
		}
	}

	public boolean isFilterRunning() {
		return pendingTask != null && !pendingTask.isFinished();
	}
}
