package com.fenlerel.msdict.parser;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/** Decodes a dictionary's text in its charset, keeping an incomplete trailing character unread. */
public class CharDecoder
{
	private final CharsetDecoder decoder;

	public CharDecoder(String charset)
	{
		// Bad or unmappable bytes become replacement characters instead of throwing.
		decoder = Charset.forName(charset).newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
	}

	/** Decodes the whole characters of in into out, advancing both. */
	public void decode(ByteRange in, CharOutput out)
	{
		ByteBuffer src = ByteBuffer.wrap(in.bytes, in.position, in.limit - in.position);
		char[] buf = out.getBuffer();
		CharBuffer dst = CharBuffer.wrap(buf, out.getPosition(), buf.length - out.getPosition());
		// With endOfInput false an incomplete trailing sequence stays unread in src for the next
		// call. A full output buffer also stops decoding early.
		decoder.decode(src, dst, false);
		in.position = src.position();
		out.setPosition(dst.position());
	}

	/**
	 * Call between unrelated texts so no partial state carries over.
	 */
	public void reset()
	{
		decoder.reset();
	}
}
