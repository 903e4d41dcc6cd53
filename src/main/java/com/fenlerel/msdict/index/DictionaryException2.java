package com.fenlerel.msdict.index;

/** Any failure to read a dictionary's data. */
public class DictionaryException2 extends Exception
{
	public DictionaryException2()
	{
	}

	public DictionaryException2(String message)
	{
		super(message);
	}

	public DictionaryException2(Throwable cause)
	{
		super(cause);
	}
}
