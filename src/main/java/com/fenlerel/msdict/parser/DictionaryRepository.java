package com.fenlerel.msdict.parser;

import java.util.HashMap;

/** The dictionaries opened so far, by url, so switching back to one does not read it again. */
public class DictionaryRepository
{
	private final HashMap<String, Dictionary> opened = new HashMap<>();

	public Dictionary get(String url)
	{
		return opened.get(url);
	}

	public void put(Dictionary dictionary)
	{
		// A dictionary with the same url replaces the earlier one, which is not closed here.
		opened.put(dictionary.getUrl(), dictionary);
	}

	/** Closes and forgets every dictionary. */
	public void clear()
	{
		for (Dictionary d : opened.values())
			d.close();
		opened.clear();
	}
}
