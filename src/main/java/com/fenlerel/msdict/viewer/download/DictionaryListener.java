package com.fenlerel.msdict.viewer.download;

import com.fenlerel.format.HtmlNode;

import java.io.InputStream;

/** Told what a query on a dictionary gives, in order: onStart ... onComplete. */
public interface DictionaryListener
{
	void onError(Throwable error);

	/**
	 * How far the download of the records the query waits for has come: downloaded out of total.
	 */
	void onProgress(long downloaded, long total);

	void onQueryStarted();

	/** The headword number a text location found. */
	void onIndexResolved(int index);

	void onQueryFinished();

	/**
	 * An article or a variants list with the headword or text it is for, or a contents tree with
	 * its query; key is the dictionary's key.
	 */
	void onNodeLoaded(String word, HtmlNode node, String key);

	/** The headword or text of the article or list that follows. */
	void onTextLoaded(String text);

	/** The data of a data or audio location: its format and bytes. */
	void onStreamLoaded(String url, int format, InputStream stream);

	/** The location a text resolved to, with its headword number. */
	void onUrlLoaded(String url);

	/**
	 * Follows setWord on a PreviewRequest, with the same word of the text location.
	 */
	void onWordNotFound(String word);

	/** The query is done, whether it succeeded or not. */
	void onComplete();

	/**
	 * Comes before any other callback of the query.
	 */
	void onStart();

	/** The query waits for records being downloaded; it goes on by itself when they arrive. */
	void onStop();
}
