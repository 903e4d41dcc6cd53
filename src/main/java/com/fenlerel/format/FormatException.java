package com.fenlerel.format;

/** A style block that cannot be read: 1 a style that cannot be stored, 2 malformed data. */
public class FormatException extends RuntimeException
{
	/**
	 * 1 is a style that cannot be stored, 2 malformed data.
	 */
	public final int code;

	public FormatException(int code)
	{
		super("format error " + code);
		this.code = code;
	}
}
