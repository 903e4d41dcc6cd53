package com.fenlerel.msdict.viewer.download;

import android.content.Context;
import android.util.Log;

import com.fenlerel.format.HtmlNode;

import java.io.InputStream;

/**
 * A query queued on DictionaryManager: "<dictionary key>?<location>", or only a key to open that
 * dictionary. The manager hands it the callbacks of its query (see DictionaryListener); a request
 * overrides those it needs.
 */
public abstract class PreviewRequest
{
	/**
	 * The request queued after this one; the manager links its queue through it.
	 */
	PreviewRequest next;
	/**
	 * "<dictionary key>?<location>", or a key alone.
	 */
	private final String query;

	public PreviewRequest(String url)
	{
		query = url;
	}

	public String getQuery()
	{
		return query;
	}

	protected abstract Context getContext();

	/**
	 * The default only logs the failure; a request that shows errors overrides this.
	 */
	public void onError(Throwable error)
	{
		Log.w("PreviewRequest", "query failed: " + query, error);
	}

	public void onProgress(long downloaded, long total)
	{
	}

	public void onQueryStarted()
	{
	}

	public void onIndexResolved(int index)
	{
	}

	public void onQueryFinished()
	{
	}

	public void onNodeLoaded(String word, HtmlNode node, String key)
	{
	}

	public void onTextLoaded(String text)
	{
	}

	public void onStreamLoaded(String url, int format, InputStream stream)
	{
	}

	public void onUrlLoaded(String url)
	{
	}

	/** Told the word of a text location before onWordNotFound. */
	public void setWord(String word)
	{
	}

	public void onWordNotFound(String word)
	{
	}

	public void onComplete()
	{
	}

	public void onStart()
	{
	}

	public void onStop()
	{
	}
}
