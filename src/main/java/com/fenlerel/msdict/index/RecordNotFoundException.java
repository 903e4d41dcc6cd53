package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictionaryException;

/** A record that the dictionary's source cannot give, e.g. because the server's edition changed. */
public class RecordNotFoundException extends DictionaryException
{
	/**
	 * Thrown by BlockDecoder for an entry number outside every list entry.
	 */
	public RecordNotFoundException(String message)
	{
		super(message);
	}
}
