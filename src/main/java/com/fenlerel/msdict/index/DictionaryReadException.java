package com.fenlerel.msdict.index;

/** Any failure to read a dictionary's data. */
public class DictionaryReadException extends Exception
{
	/**
	 * Base of DictionaryException, so one catch covers every dictionary read failure.
	 */
	public DictionaryReadException()
	{
	}

	public DictionaryReadException(String message)
	{
		super(message);
	}

	public DictionaryReadException(Throwable cause)
	{
		super(cause);
	}
}
