package com.fenlerel.msdict.index;

import com.fenlerel.LongRef;
import com.fenlerel.msdict.engine.DictionaryException;

import java.io.IOException;

/**
 * Reads numbered entries of an entry list (see DictHeader.Entry). Each entry block holds its
 * entries one after another, sorted in the list's ByteMatcher order: u8 key length, the key bytes,
 * then two big-endian u32 values (for headwords the article's block and offset; for the
 * alternative index the high and low half of a headword number; for records a record and offset).
 */
public class BlockDecoder
{
	/**
	 * Must be set through setSource before any entry is read.
	 */
	private BlockFile source;
	private ByteMatcher matcher;
	private DictHeader.Entry[] entries;

	/**
	 * The block whose entries are parsed in cachedData and cachedOffsets; -1 means none.
	 */
	private int cachedBlock = -1;
	private byte[] cachedData;
	private int[] cachedOffsets;

	/**
	 * Side results of locate: the list entry holding the last located number, and the number's
	 * place within it. They are read right after locate or seek, before the next call changes
	 * them.
	 */
	private DictHeader.Entry foundEntry;
	private int foundPlace;

	public void setSource(BlockFile source)
	{
		this.source = source;
		// Block numbers of another source mean other data, so the cache is dropped.
		cachedBlock = -1;
	}

	/** Selects the list to read; a null matcher reads in plain byte order. */
	public void setIndex(ByteMatcher matcher, DictHeader.Entry[] entries)
	{
		// Any cached block is kept; seek parses it again when the new list gives it more entries
		// than were parsed.
		this.matcher = matcher != null ? matcher : new ByteMatcher();
		this.entries = entries != null ? entries : new DictHeader.Entry[0];
	}

	/**
	 * Total entries over all list entries; null counts as none. Example: counts 100 and 50 give
	 * 150.
	 */
	public static int countEntries(DictHeader.Entry[] entries)
	{
		int n = 0;
		if (entries != null)
			for (DictHeader.Entry e : entries)
				n += e.count;
		return n;
	}

	/**
	 * Sets pos to the first entry not below bytes; true when that entry equals bytes (exact) or
	 * starts with them.
	 */
	public boolean match(byte[] bytes, boolean exact, LongRef pos)
		throws DictionaryException, IOException
	{
		// pos is set even when nothing matches. It is where bytes would be inserted, and equals
		// the total count when bytes sort after every entry.
		pos.value = lowerBound(bytes);
		return pos.value < countEntries(entries) && matches(bytes, (int) pos.value, exact);
	}

	/** Sets first and count to the run of entries that equal bytes (exact) or start with them. */
	public void matchRange(byte[] bytes, boolean exact, LongRef first, LongRef count)
		throws DictionaryException, IOException
	{
		int n = countEntries(entries);
		int i = lowerBound(bytes);
		first.value = i;
		// Matching entries are contiguous because the list is sorted in the matcher's order, so
		// the scan stops at the first miss.
		while (i < n && matches(bytes, i, exact))
			++i;
		// count is 0 when nothing matches; first is then the insertion point.
		count.value = i - first.value;
	}

	/** The entry's key as shown; the index stores headwords as they are displayed. */
	public String decodeString(int n, String charset) throws DictionaryException, IOException
	{
		return decodeRawString(n, charset);
	}

	/**
	 * An unknown charset name throws UnsupportedEncodingException, which is an IOException.
	 */
	public String decodeRawString(int n, String charset) throws DictionaryException, IOException
	{
		byte[] data = seek(n);
		int off = cachedOffsets[foundPlace];
		// The byte at off is the key length; the key bytes follow it.
		return new String(data, off + 1, data[off] & 0xff, charset);
	}

	/** True when the block holding entry n is present locally. */
	public boolean hasRecord(int n)
	{
		// locate runs first, so an out-of-range n gives false without touching the source.
		return locate(n) && source.hasRecord(foundEntry.block);
	}

	/** Has the block of entry n fetched, then runs callback (at once when it is already there). */
	public void prefetch(int n, Runnable callback)
		throws DictionaryException, RecordNotFoundException, IOException
	{
		if (!locate(n))
			throw new RecordNotFoundException("entry " + n);
		// When the block is present, the callback runs on the calling thread; otherwise the source
		// runs it once the block is fetched.
		if (source.hasRecord(foundEntry.block))
			callback.run();
		else
			source.startDownload(foundEntry.block, callback);
	}

	/**
	 * Sets p1 and p2 to entry n's two values, and, where given, block and place to where the entry
	 * is stored (its block and its number within the block).
	 */
	public void getRange(int n, LongRef p1, LongRef p2, LongRef block, LongRef place)
		throws DictionaryException, IOException
	{
		byte[] data = seek(n);
		int off = cachedOffsets[foundPlace];
		// Skip the length byte and the key: the two u32 values follow.
		off += 1 + (data[off] & 0xff);
		p1.value = readU32(data, off);
		p2.value = readU32(data, off + 4);
		if (block != null)
			block.value = foundEntry.block;
		if (place != null)
			place.value = foundPlace;
	}

	private int lowerBound(byte[] bytes) throws DictionaryException, IOException
	{
		// Binary search over entry numbers; each probe may load a different block through key.
		int lo = 0, hi = countEntries(entries);
		while (lo < hi)
		{
			// The unsigned shift keeps the midpoint right even if lo + hi overflows int.
			int mid = (lo + hi) >>> 1;
			if (matcher.compare(key(mid), bytes, false, false) < 0)
				lo = mid + 1;
			else
				hi = mid;
		}
		return lo;
	}

	private boolean matches(byte[] bytes, int n, boolean exact) throws DictionaryException, IOException
	{
		// Not exact: bytes may be shorter than the key and still match. Exact: equal length and
		// equal weights; raw bytes are not compared.
		return matcher.compare(bytes, key(n), !exact, false) == 0;
	}

	private byte[] key(int n) throws DictionaryException, IOException
	{
		byte[] data = seek(n);
		int off = cachedOffsets[foundPlace];
		// Returns a copy, so callers never hold cachedData.
		byte[] ret = new byte[data[off] & 0xff];
		System.arraycopy(data, off + 1, ret, 0, ret.length);
		return ret;
	}

	private boolean locate(int n)
	{
		// Walks the lists in order, subtracting counts. Example: with counts 100 and 50, n 120
		// gives the second entry, place 20. A negative n never matches.
		for (DictHeader.Entry e : entries)
		{
			if (n >= 0 && n < e.count)
			{
				foundEntry = e;
				foundPlace = n;
				return true;
			}
			n -= e.count;
		}
		return false;
	}

	/** Loads the block holding entry n (downloading it if the source can) and returns its bytes. */
	private byte[] seek(int n) throws DictionaryException, IOException
	{
		if (!locate(n))
			throw new RecordNotFoundException("entry " + n);
		int block = foundEntry.block;
		// Also parse again when the cached offsets cover fewer entries than this list entry has,
		// as after setIndex switches lists.
		if (block != cachedBlock || cachedOffsets.length < foundEntry.count)
		{
			if (!source.hasRecord(block))
			{
				// A download starts only when none is running. If the block is still absent
				// afterwards, the caller gets MissingBlockException.
				if (!source.isDownloading())
					source.download(block);
				if (!source.hasRecord(block))
					throw new MissingBlockException();
			}
			byte[] data = new byte[source.getRecordLength(block)];
			source.readRecord(block, 0, data);
			int[] offsets = new int[foundEntry.count];
			int off = 0;
			for (int i = 0; i < offsets.length; ++i)
			{
				if (off >= data.length)
					throw new DictionaryException("entry block " + block + " too short");
				offsets[i] = off;
				// An entry takes 1 length byte, the key and 8 value bytes: a 5-byte key takes 14
				// bytes.
				off += 9 + (data[off] & 0xff);
			}
			// The cache fields change together, and only after the whole block is parsed, so a
			// failure above leaves the old cache in place.
			cachedData = data;
			cachedOffsets = offsets;
			cachedBlock = block;
		}
		return cachedData;
	}

	private static long readU32(byte[] data, int off)
	{
		// The first byte is widened to long so values of 2^31 and above stay positive; the result
		// lies between 0 and 2^32-1.
		return (data[off] & 0xffL) << 24 | (data[off + 1] & 0xff) << 16 | (data[off + 2] & 0xff) << 8
			| data[off + 3] & 0xff;
	}
}
