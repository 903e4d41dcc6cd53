package com.fenlerel.msdict.index;

import com.fenlerel.LongRef;
import com.fenlerel.msdict.engine.DictionaryException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The dictionary's header, record 0. Big-endian, in this order: UTF title, author, publisher and
 * charset ("" for none); u16 flags, source and target language; u8 encoded; u16 index, alternative
 * index and variants block (0 = none); the main, alternative, record and full entry lists, each a
 * u16 count of (u16 block, u16 count) pairs (an empty alternative list means none); u8 length and
 * bytes of the prefix separator (0 = none); u32 length and bytes of the contents tree, then of the
 * link tree.
 */
public class DictHeader
{
	/** count entries stored one after another in one block. */
	public static class Entry
	{
		public final int block;
		public final int count;

		public Entry(int block, int count)
		{
			this.block = block;
			this.count = count;
		}
	}

	private String title, author, publisher, charset;
	private short flags, sourceLanguage, targetLanguage;
	private boolean encoded;
	private int indexBlock, altIndexBlock, variantsBlock;
	private Entry[] indexEntries, altIndexEntries, recordEntries, fullEntries;
	private byte[] prefixSeparator, treeBytes, linkTreeBytes;

	/**
	 * A short or malformed header (end of data, bad UTF) becomes a DictionaryException.
	 */
	public DictHeader(byte[] block) throws DictionaryException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(block));
		try
		{
			// readUTF reads a u16 byte length followed by modified UTF-8.
			title = in.readUTF();
			author = in.readUTF();
			publisher = in.readUTF();
			charset = in.readUTF();
			// An empty charset stands for none, so getCharset then returns null.
			if (charset.length() == 0)
				charset = null;
			// Flags and languages are read signed; values above 0x7fff come back negative.
			flags = in.readShort();
			sourceLanguage = in.readShort();
			targetLanguage = in.readShort();
			encoded = in.readByte() != 0;
			// Block numbers are unsigned, 0 to 65535.
			indexBlock = in.readUnsignedShort();
			altIndexBlock = in.readUnsignedShort();
			variantsBlock = in.readUnsignedShort();
			indexEntries = readEntries(in);
			altIndexEntries = readEntries(in);
			// A missing alternative index is held as null, not as an empty array; countEntries
			// treats null as 0 entries.
			if (altIndexEntries.length == 0)
				altIndexEntries = null;
			recordEntries = readEntries(in);
			fullEntries = readEntries(in);
			// The separator length is one unsigned byte, so the separator has at most 255 bytes.
			prefixSeparator = readBytes(in, in.readUnsignedByte());
			if (prefixSeparator.length == 0)
				prefixSeparator = null;
			treeBytes = readBytes(in, in.readInt());
			linkTreeBytes = readBytes(in, in.readInt());
		}
		catch (IOException e)
		{
			throw new DictionaryException(e);
		}
	}

	private static Entry[] readEntries(DataInputStream in) throws IOException
	{
		// Counts are unsigned: up to 65535 pairs, and up to 65535 entries per block.
		Entry[] ret = new Entry[in.readUnsignedShort()];
		for (int i = 0; i < ret.length; ++i)
			ret[i] = new Entry(in.readUnsignedShort(), in.readUnsignedShort());
		return ret;
	}

	private static byte[] readBytes(DataInputStream in, int length) throws IOException
	{
		byte[] ret = new byte[length];
		in.readFully(ret);
		return ret;
	}

	public String getTitle() { return title; }
	public String getAuthor() { return author; }
	public String getPublisher() { return publisher; }
	public String getCharset() { return charset; }
	public short getFlags() { return flags; }
	public short getSourceLanguage() { return sourceLanguage; }
	public short getTargetLanguage() { return targetLanguage; }
	public boolean isEncoded() { return encoded; }
	public int getIndexBlock() { return indexBlock; }
	public int getAltIndexBlock() { return altIndexBlock; }
	public int getVariantsBlock() { return variantsBlock; }
	public Entry[] getIndexEntries() { return indexEntries; }
	public Entry[] getAltIndexEntries() { return altIndexEntries; }
	public Entry[] getRecordEntries() { return recordEntries; }
	public Entry[] getFullEntries() { return fullEntries; }
	public byte[] getPrefixSeparator() { return prefixSeparator; }
	public byte[] getTreeBytes() { return treeBytes; }
	public byte[] getLinkTreeBytes() { return linkTreeBytes; }

	/**
	 * Finds the main-index list entry (block) that holds headword number record.value; returns its
	 * number and leaves in record.value the headword's place within it, or -1 when past the end.
	 */
	public int seekRecord(LongRef record)
	{
		// Example: counts 100 and 50 with record.value 120 return 1 and leave 20. record.value is
		// changed even when -1 is returned.
		for (int i = 0; i < indexEntries.length; ++i)
		{
			if (record.value < indexEntries[i].count)
				return i;
			record.value -= indexEntries[i].count;
		}
		return -1;
	}

	/** True when the count.value headwords from first.value all lie within the main index. */
	public boolean checkRange(LongRef first, LongRef count)
	{
		// A negative start and a range past the end both fail; count 0 at the end passes. Example:
		// with 150 headwords, first 140 and count 10 pass, count 11 fails.
		return first.value >= 0 && count.value >= 0
			&& first.value + count.value <= BlockDecoder.countEntries(indexEntries);
	}

	/** As checkRange, for the alternative index. */
	public boolean checkRangeAlt(LongRef first, LongRef count)
	{
		// With no alternative index the total is 0, so only an empty range at 0 passes.
		return first.value >= 0 && count.value >= 0
			&& first.value + count.value <= BlockDecoder.countEntries(altIndexEntries);
	}
}
