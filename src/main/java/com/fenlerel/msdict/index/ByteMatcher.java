package com.fenlerel.msdict.index;

/**
 * Collation order over encoded strings: each byte value has a weight and strings compare by the
 * weights of their bytes. The table block is an optional "SORTRSCS" magic followed by one weight
 * byte per byte value (values past the block's end weigh themselves).
 */
public class ByteMatcher
{
	private static final byte[] MAGIC = { 'S', 'O', 'R', 'T', 'R', 'S', 'C', 'S' };

	/**
	 * Indexed by unsigned byte value; bytes of equal weight compare equal.
	 */
	private final int[] weights = new int[256];

	/** Plain unsigned byte order. */
	public ByteMatcher()
	{
		for (int i = 0; i < 256; ++i)
			weights[i] = i;
	}

	public ByteMatcher(byte[] block)
	{
		this();
		int base = 0;
		// Counts the leading bytes that match the magic; only all eight mark the magic as present.
		while (base < MAGIC.length && base < block.length && block[base] == MAGIC[base])
			++base;
		// A partial or absent magic means the table starts at byte 0.
		if (base != MAGIC.length)
			base = 0;
		// A short table leaves the remaining byte values at their own weight.
		for (int i = 0; i < 256 && base + i < block.length; ++i)
			weights[i] = block[base + i] & 0xff;
	}

	/**
	 * Compares a with b by weight. With prefix set, a that runs out first while matching counts as
	 * equal; with exact set, strings of equal weights are told apart by their raw bytes.
	 */
	public int compare(byte[] a, byte[] b, boolean prefix, boolean exact)
	{
		int n = Math.min(a.length, b.length);
		// The first raw-byte difference among weight-equal bytes, kept as the tie-breaker for
		// exact.
		int raw = 0;
		for (int i = 0; i < n; ++i)
		{
			int d = weights[a[i] & 0xff] - weights[b[i] & 0xff];
			if (d != 0)
				return d;
			if (raw == 0)
				raw = (a[i] & 0xff) - (b[i] & 0xff);
		}
		// Example: "ab" against "abc" gives -1, but 0 with prefix set; "abc" against "ab" gives 1
		// either way.
		if (a.length != b.length && !(prefix && a.length < b.length))
			return a.length - b.length;
		return exact ? raw : 0;
	}

	/** True when the token starts with the pattern in this order. */
	public boolean matches(byte[] token, byte[] pattern)
	{
		// The pattern goes first, so a pattern shorter than the token counts as a prefix.
		return compare(pattern, token, true, false) == 0;
	}
}
