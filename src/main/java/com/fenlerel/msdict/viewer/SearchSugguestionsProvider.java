/*
 * Answers search-box suggestion queries by asking each installed dictionary in turn for headwords
 * that start with the typed text, and gathers the results into one MatrixCursor. The binder thread
 * that calls query builds a SuggestionQuery, posts it to the main looper and blocks on that
 * object's monitor. run enqueues a SuggestionsOperation for the dictionary at the current index.
 * Each operation's callbacks add rows, and its onComplete advances the index and enqueues the next
 * operation. When currentPathKey returns null, the waiting thread is notified and gets the cursor.
 * The SuggestionQuery is state shared by both threads: its cursor, its index and its monitor.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.fenlerel.format.HtmlNode;
import com.fenlerel.msdict.location.Location;
import com.fenlerel.msdict.location.MutableLocation;
import com.fenlerel.msdict.viewer.download.DictionaryManager;
import com.fenlerel.msdict.viewer.download.PreviewRequest;

public class SearchSugguestionsProvider extends ContentProvider {
	/**
	 * The column order matches the four-element rows built in addSuggestion: a numeric id, the
	 * display text, the dictionary name, and the path that is handed back as intent data.
	 */
	private static final String[] PROJECTION = new String[] { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA };
	private UriMatcher uriMatcher;
	/**
	 * Code 0 marks suggestion requests and code 1 marks shortcut requests. Each path is registered
	 * both bare and with one extra segment, so the typed text can arrive as the last path segment.
	 */
	private static UriMatcher buildUriMatcher(String authority) {
		Log.d("MSDict", "buildUriMatcher("+authority+")");
		UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
		matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, 0);
		matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY+"/*", 0);
		matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT, 1);
		matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT +"/*", 1);
		return matcher;
	}
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		// An unmatched URI yields null here, whereas query throws IllegalArgumentException for the
		// same URI.
		switch (uriMatcher.match(uri)) {
		case 0:
			return SearchManager.SUGGEST_MIME_TYPE;
		case 1:
			return SearchManager.SHORTCUT_MIME_TYPE;
		default:
			return null;
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// The matcher is built before super.attachInfo, which runs onCreate, so it exists before
		// any getType or query call. The authority used is the package name.
		uriMatcher = buildUriMatcher(context.getPackageName());
		super.attachInfo(context, info);
	}
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String selectionArgs[], String sortOrder) {
		// Only the URI carries the query; any selection, selection arguments or sort order is
		// rejected.
		if (!TextUtils.isEmpty(selection)) {
			throw new IllegalArgumentException("selection not allowed for " + uri);
		}
		if ((selectionArgs != null) && (selectionArgs.length != 0)) {
			throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
		}
		if (!TextUtils.isEmpty(sortOrder)) {
			throw new IllegalArgumentException("sortOrder not allowed for " + uri);
		}
		int sel = uriMatcher.match(uri);
		String query = null;
		switch (sel) {
		case 0:
			// A bare path such as "search_suggest_query" has one segment, so query stays null and
			// getSuggestions returns null. "search_suggest_query/abc" yields "abc".
			if (uri.getPathSegments().size() > 1) {
				query = uri.getLastPathSegment();
			}
			return getSuggestions(query, projection);
		case 1:
			if (uri.getPathSegments().size() > 1) {
				query = uri.getLastPathSegment();
			}
			return getShortcut(query, projection);
		default:
			throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Each operation covers one dictionary, and its URI comes from the query's current index at
	 * construction time. It must therefore be created before advance moves the index on.
	 */
	static class SuggestionsOperation extends PreviewRequest {
		private Context context;
		SuggestionQuery query;

		SuggestionsOperation(SuggestionQuery q, Context context) {
			super(q.buildUri());
			query = q;
			this.context = context;
		}

		@Override
		public void onNodeLoaded(String word, HtmlNode node, String fragmentId) {
			// Add a suggestion for every node of type 7 from here on
			while (node != null) {
				if (node.getType() == 7) {
					String aName = node.getAttribute(1);
					// The path is the dictionary's path key followed directly by the node's
					// attribute 1, with no separator added.
					String path = query.currentPathKey()+aName; 
					String text = extractText(node);
					query.addSuggestion(text, path);
				}
				node = node.getNextInTree();
			}
		}

		@Override
		public void onIndexResolved(int startIndex) {
			int count = 0;
			// At most five new rows are taken per dictionary: only newly added rows raise count.
			int maxCount = 5;
			// Scanning starts at the resolved index and stops at the first word without the
			// lowercase prefix. Only a consecutive run of matches is taken: for query "ca" and
			// words "cab", "cat", "dog", "car", only cab and cat are added.
			for (int i=startIndex; i<DictionaryManager.getInstance(getContext()).getWordCount() && count<maxCount; ++i) {
				String word = DictionaryManager.getInstance(getContext()).getWord(i);
				if (word == null) {
					break;
				}
				String lowerCaseWord = word.toLowerCase();
				if (lowerCaseWord.startsWith(query.getLowerQuery())) {
					// For example, a match at index 42 gives the path key followed by "?idx=42".
					String path = query.currentPathKey()+ "?idx=" + Integer.toString(i);
					if (query.addSuggestion(lowerCaseWord, path)) {
						++count;
					}
				} else {
					break;
				}
			}
		}

		@Override
		public void onError(Throwable error) {
		}

		@Override
		public void onComplete() {
			Log.d("MSDict", "SuggestionsOperation.onComplete()");
			super.onComplete();
			// Advancing first makes currentPathKey name the next dictionary. Null means the list
			// is exhausted, and notify must be called while holding the query's monitor.
			query.advance();
			if (query.currentPathKey() == null) {
				synchronized (query) {
					query.notify();				
				}
			} else {
				SuggestionsOperation so = new SuggestionsOperation(query, context);
				DictionaryManager.getInstance(context).enqueue(so);
			}
		}

		@Override
		protected Context getContext() {
			return context;
		}
	}
	/**
	 * Concatenates text from node up to the node that follows its parent's subtree. Type 1 nodes
	 * add their string, runs of type 10 or 11 become a single space placed only before the next
	 * text, and type 13 adds "?". Tracing types 1 "a", 10, 11, 1 "b", 10 gives "a b", so trailing
	 * whitespace is dropped.
	 */
	static String extractText(HtmlNode node) {
		String text = "";
		// The text ends at the first node that follows the parent's subtree
		HtmlNode lastNode = node.getParent();
		while (lastNode!=null) {
			if (lastNode.getNextSibling() != null) {
				lastNode = lastNode.getNextSibling();
				break;
			} else {
				lastNode = lastNode.getParent();
			}
		}
		boolean hadWhiteSpace = false;
		while (node != lastNode) {
			switch (node.getType()) {
			case 1:
				if (hadWhiteSpace) {
					text = text + " ";
				}
				hadWhiteSpace = false;
				text = text + node.toString();
				break;
			case 10:
			case 11:
				hadWhiteSpace = true;
				break;
			case 13:
				if (hadWhiteSpace) {
					text = text + " ";
				}
				hadWhiteSpace = false;
				text = text + "?";
				break;
			}
			node = node.getNextInTree();
		}
		return text;
	}
	/**
	 * Holds the state of one request: the lowercased query, the result cursor and the index of the
	 * dictionary being queried. Being an inner class, it reaches the provider's getContext.
	 */
	class SuggestionQuery implements Runnable {
		String lowerQuery;
		MatrixCursor cursor = new MatrixCursor(PROJECTION);
		int index = 0;
		String encodedQuery;
		public SuggestionQuery(String query) {
			lowerQuery = query.toLowerCase();
			MutableLocation location = new MutableLocation();
			location.setMethod(Location.EXACT_MATCH);
			location.setText(query);
			// This exact-match location string is what buildUri appends after the "?".
			encodedQuery = location.toString(); 
		}
		@Override
		public void run() {
			// With no dictionaries, run wakes the waiting thread at once, so query returns the
			// still-empty cursor.
			if (currentPathKey() == null) {
				synchronized(this) {
					notify();
				}
				return;
			}
			SuggestionsOperation so = new SuggestionsOperation(this, getContext());
			DictionaryManager.getInstance(getContext()).enqueue(so);
		}
	
		public String currentPathKey() {
			// The dictionary list is re-read on every call; a null list or an index past its end
			// gives null, which ends the chain.
			DictionaryInfo di[] = DictionaryManager.getInstance(getContext()).getDictionaries();
			if (di == null) {
				return null;
			}
			if (index >= di.length) {
				return null;
			}
			return di[index].getPathKey();
		}

		public String buildUri() {
			return currentPathKey() + "?" + encodedQuery;
		}

		public String getLowerQuery() {
			return lowerQuery;
		}

		Cursor getCursor() {
			return cursor;
		}

		void advance() {
			index++;
		}

		/**
		 * Scans every existing row and returns false when the same text and dictionary name are
		 * already present, so onIndexResolved does not count the row. The id is the row count
		 * before adding, giving ids 0, 1, 2 and so on.
		 */
		boolean addSuggestion(String text, String path) {
			DictionaryManager dm = DictionaryManager.getInstance(getContext());
			if (cursor.moveToFirst()) {
				int iText1 = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
				int iText2 = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2);
				do {
					if ((cursor.getString(iText1).equals(text)) && 
						(cursor.getString(iText2).equals(dm.getDictionaryName()))) {
						return false;
					}
				} while (cursor.moveToNext());
			}
			String row[] = new String[4];

			row[0] = Long.toString(cursor.getCount());
			row[1] = text;
			row[2] = dm.getDictionaryName();
			row[3] = path;

			cursor.addRow(row);
			return true;
		}
	}
	private Cursor getSuggestions(String query, String[] projection) {
		Log.d("MSDict", "getSuggestions");
		if (query == null) {
			Log.w("MSDict", "DONE [query==null]");
			return null;
		}
		
		SuggestionQuery sq = new SuggestionQuery(query);
		Cursor cursor;
		// The monitor is taken before posting, so run's notify cannot fire until wait has released
		// the lock, and the notify is never lost.
		synchronized (sq) {
			try {
				// The Handler targets the main looper, so run and the first enqueue happen on the
				// main thread, not on the binder thread.
				Handler handler = new Handler(getContext().getMainLooper());
				
				handler.post(sq);
				Log.d("MSDict", "waiting...");
				// There is no timeout: if the chain of operations never calls onComplete,
				// this binder thread waits for good.
				sq.wait();
				Log.d("MSDict", "query='"+query+"' DONE");
				cursor = sq.getCursor();
			} catch (InterruptedException exception) {
				Log.w("MSDict", "query='"+query+"' DONE [interupted]");
				return null;
			}
		}
		return cursor;
	}
	private Cursor getShortcut(String query, String[] projection) {
		return null;
	}
	@Override
	public boolean onCreate() {
		return true;
	}

}
