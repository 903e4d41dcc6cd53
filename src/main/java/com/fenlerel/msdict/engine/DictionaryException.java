package com.fenlerel.msdict.engine;

import com.fenlerel.msdict.index.DictionaryException2;

/** Malformed or unreadable dictionary data. */
public class DictionaryException extends DictionaryException2
{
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
