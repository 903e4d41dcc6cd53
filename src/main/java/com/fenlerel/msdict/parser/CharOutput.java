package com.fenlerel.msdict.parser;

/** A char buffer that a CharDecoder writes into from the current position on. */
public class CharOutput
{
	private final char[] buffer;
	private int position;

	private CharOutput(int capacity)
	{
		buffer = new char[capacity];
	}

	public static CharOutput allocate(int capacity)
	{
		return new CharOutput(capacity);
	}

	public char[] getBuffer()
	{
		return buffer;
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
	}

	/** Where the content starts: always the buffer's start. */
	public int getBase()
	{
		return 0;
	}

	/** The chars written so far. */
	@Override
	public String toString()
	{
		// Copies the chars from the start up to position.
		return new String(buffer, getBase(), position - getBase());
	}
}
