package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictionaryException;

/** Decompresses one article of a block: a shared prefix of input bits, then the article's own bits. */
public interface Decompressor
{
	/**
	 * Starts on inputLen prefix bytes of buffer at offset, followed by the bits of staticBuffer from
	 * staticOffset, all shifted by bitShift bits.
	 */
	void begin(byte[] buffer, int offset, int inputLen, byte bitShift, byte[] staticBuffer, int staticOffset);

	/** Fills out as far as it can; returns the number of bytes written. */
	int inflate(byte[] out) throws DictionaryException;
}
