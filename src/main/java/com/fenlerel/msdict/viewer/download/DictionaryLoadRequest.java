package com.fenlerel.msdict.viewer.download;

/**
 * Opens the dictionary with the given key (as MSDictApp stores the last one opened); with no such
 * dictionary, the one already open or else the catalog's first.
 */
public abstract class DictionaryLoadRequest extends PreviewRequest
{
	public DictionaryLoadRequest(String dictionaryKey)
	{
		// The key alone is the query, with no "?<location>" part, so the manager opens that
		// dictionary.
		super(dictionaryKey);
	}
}
