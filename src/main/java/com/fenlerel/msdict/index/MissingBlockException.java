package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictionaryException;

/** A block that is not available locally yet and has to be downloaded first. */
public class MissingBlockException extends DictionaryException
{
	/**
	 * Thrown by BlockDecoder when a block is still absent after a download was asked for, or while
	 * another download runs.
	 */
	public MissingBlockException()
	{
	}
}
