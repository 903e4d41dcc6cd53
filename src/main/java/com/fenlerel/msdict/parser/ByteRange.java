package com.fenlerel.msdict.parser;

/** A window of a byte array with a read position that a CharDecoder advances. */
public class ByteRange
{
	byte[] bytes;
	int base;
	int position;
	int limit;

	public void set(byte[] bytes, int offset, int length)
	{
		this.bytes = bytes;
		this.base = offset;
		this.position = offset;
		// limit is an absolute, exclusive end; position moves from base towards it.
		this.limit = offset + length;
	}

	/** Absolute index in the array of the next byte to read. */
	public int getPosition()
	{
		return position;
	}

	/** Absolute index in the array where the window starts. */
	public int getBase()
	{
		return base;
	}
}
