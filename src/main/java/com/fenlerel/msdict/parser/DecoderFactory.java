package com.fenlerel.msdict.parser;

import com.fenlerel.format.FormatTable;

/** Makes the decoder that turns an article's stream into an HtmlNode tree. */
public class DecoderFactory
{
	/**
	 * Each call makes a new decoder over the given formats and charset decoder.
	 */
	public EntryDecoder createDecoder(FormatTable formats, CharDecoder parser)
	{
		return new EntryDecoder(formats, parser);
	}
}
