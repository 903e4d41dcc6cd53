package com.fenlerel.msdict.engine;

import com.fenlerel.msdict.index.DictionaryReadException;

/** Malformed or unreadable dictionary data. */
public class DictionaryException extends DictionaryReadException
{
	/**
	 * Extends DictionaryReadException, so a handler for that type also catches this one and its
	 * subclasses.
	 */
	public DictionaryException()
	{
	}

	public DictionaryException(String message)
	{
		super(message);
	}

	public DictionaryException(Throwable cause)
	{
		super(cause);
	}
}
