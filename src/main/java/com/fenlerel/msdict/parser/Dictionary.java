package com.fenlerel.msdict.parser;

import com.fenlerel.LongRef;
import com.fenlerel.format.HtmlNode;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.index.BlockFile;
import com.fenlerel.msdict.index.DictionaryReader;

import java.io.IOException;

/**
 * A dictionary of the catalog as the app reads it: its reader over the source of its records. The
 * url is the dictionary's key in the app (the path of its locations).
 */
public class Dictionary
{
	private final String url;
	private DictionaryReader reader;
	private BlockFile source;

	public Dictionary(String url)
	{
		this.url = url;
	}

	/** Reads the header from the source; throws MissingBlockException while it is downloading. */
	public void open(BlockFile source, DictionaryReader.Opener opener)
		throws DictionaryException, IOException
	{
		// The reader is kept only after load succeeds. A failed open, such as a missing block,
		// leaves isOpen() as it was.
		DictionaryReader r = new DictionaryReader(opener);
		r.load(source);
		reader = r;
		this.source = source;
	}

	public boolean isOpen()
	{
		return reader != null;
	}

	public void close()
	{
		// Safe to call twice; the second call finds no reader.
		if (reader != null)
			reader.close();
		reader = null;
		source = null;
	}

	public BlockFile getSource()
	{
		return source;
	}

	public DictionaryReader getReader()
	{
		return reader;
	}

	public String getUrl()
	{
		return url;
	}

	public String getName()
	{
		// Only valid while open; the reader is null otherwise.
		return reader.getTitle();
	}

	/** The decoder of text in the given charset, for the trees and articles this dictionary parses. */
	public CharDecoder createDecoder(String charset)
	{
		// A new decoder each time, so parses never share decoder state.
		return new CharDecoder(charset);
	}

	/** The contents tree of this dictionary, decoded by the parser dictionary's decoder. */
	public HtmlNode getContentsTree(Dictionary parser) throws DictionaryException
	{
		// The charset is this dictionary's; only the decoder comes from the parser dictionary.
		return reader.parseTree(parser.createDecoder(reader.getCharset()));
	}

	/** The link tree of this dictionary, decoded by the parser dictionary's decoder. */
	public HtmlNode getLinkTree(Dictionary parser) throws DictionaryException
	{
		return reader.parseLinkTree(parser.createDecoder(reader.getCharset()));
	}

	/**
	 * The header carries no revision of the data (DictHeader), so every revision reads as 0,
	 * "unset".
	 */
	public short getRevision()
	{
		return 0;
	}

	public short getMinRevision()
	{
		return getRevision();
	}

	public short getMaxRevision()
	{
		return getRevision();
	}

	/** True when the dictionary has a contents tree and the count headwords from first exist. */
	public boolean hasContent(LongRef first, LongRef count) throws DictionaryException
	{
		// Parses the whole contents tree on each call before checking the range.
		return getContentsTree(this) != null && reader.checkRange(first, count);
	}
}
