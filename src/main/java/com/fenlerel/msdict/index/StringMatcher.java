/*
 * Matches dictionary words against user text case-insensitively in four ways: word-start matching
 * (matchStrings), token matching through a supplied ByteMatcher (matchTokens), approximate
 * matching (fuzzyMatch) and wildcard matching with ? and * (matchesPattern). CharCursor yields
 * characters with ASCII and Latin-1 capitals folded to lower case. Depending on its inBrackets
 * flag, it either skips "(...)" and "[...]" groups or just records in marked that it met one.
 * matchStrings and fuzzyMatch compare with brackets kept first and may retry with them skipped if
 * the source cursor met one; matchPattern switches per character.
 */
package com.fenlerel.msdict.index;

import com.fenlerel.debug.DebugLog;

public class StringMatcher
{
	/**
	 * If pos holds c1, or a space then c1, returns the index just past the first following c2 (no
	 * nesting), or the string end if there is none; otherwise returns pos. Example: "ab (cd) e" at
	 * pos 2 gives 7.
	 */
	static int skipBlock(String str, int pos, char c1, char c2)
	{
		DebugLog.check(c2 != 0);
		if (pos == str.length())
			return (pos);
		if (str.length() > pos + 1 && str.charAt(pos) == ' ' && str.charAt(pos + 1) == c1 || str.charAt(pos) == c1)
		{
			int i = pos + 1;
			for (; i < str.length(); ++i)
			{
				if (str.charAt(i) == c2)
				{
					++i;
					break;
				}
			}
			return (i);
		}
		return (pos);
	}

	static boolean matchSequence(CharCursor src, CharCursor pattern)
	{
		char cs = src.nextChar();
		char cp = pattern.nextChar();

		if (cp == '\0')
			return (true);

		// after a mismatch the rest of the current source word is skipped
		boolean backtrack = false;
		final char[] separators =
		{
		        ' ', '-', ',', '.',
		        (char) 160
		};

		for (;;)
		{
			if (cs == '\0')
			{
				return (cp == '\0');
			}
			// After a mismatch, source characters are dropped up to and including the next
			// separator, so the pattern restarts only at a word start. Example: "big cat" against
			// "cat": 'b' fails, "ig " is skipped, then "cat" matches.
			if (backtrack)
			{
				for (int i = 0; i < separators.length; ++i)
				{
					if (separators[i] == cs)
					{
						backtrack = false;
						break;
					}
				}
				cs = src.nextChar();
				continue;
			}
			if (cs == cp)
			{
				cs = src.nextChar();
				cp = pattern.nextChar();
			}
			else
			if (cp == '\0')
			{
				return (true);
			}
			else
			{
				backtrack = true;
				cs = src.nextChar();
				pattern.reset();
				cp = pattern.nextChar();
			}
		}
	}
	
	public static boolean matchStrings(String src, String pattern)
	{
		CharCursor patternCursor = new CharCursor(pattern, false);
		CharCursor srcCursor = new CharCursor(src, false);
		if (matchSequence(srcCursor, patternCursor))
			return true;
		// Retry with brackets skipped only when the first pass met a bracket in the source but
		// none in the pattern.
		if (!patternCursor.isMarked() && srcCursor.isMarked())
		{
			srcCursor = new CharCursor(src, true);
			patternCursor.reset();
			return matchSequence(srcCursor, patternCursor);
		}
		return false;
	}
	
	public static boolean matchTokens(String src, String pattern, ByteMatcher matcher, String codec)
	{
		if (matcher == null || codec == null)
			return matchStrings(src, pattern);
		try
		{
			// The character class also contains '|', so a pipe separates tokens too.
			final String[] tokens = src.split("[ |\\-|,|\\.|\u00A0]++");
			final String[] patternTokens = pattern.split("[ |\\-|,|\\.|\u00A0]++");
			boolean ok = false;
			byte[][] array = new byte[tokens.length][];
			for (int i = 0; i < tokens.length; ++i)
				array[i] = tokens[i].getBytes(codec);
			byte[] patternBytes = pattern.getBytes(codec);
			for (byte[] t: array)
			{
				if (matcher.matches(t, patternBytes))
				{
					ok = true;
				}
			}
			// When the whole pattern matches no single token and both sides have several tokens,
			// every pattern token must match some source token.
			if (!ok && array.length > 1 && patternTokens.length > 1)
			{
				byte[][] patternArray = new byte[patternTokens.length][];
				for (int i = 0; i < patternTokens.length; ++i)
					patternArray[i] = patternTokens[i].getBytes(codec);
				ok = false;
				for (byte[] p: patternArray)
				{
					ok = false;
					for (byte[] t: array)
					{
						if (matcher.matches(t, p))
						{
							ok = true;
							break;
						}
					}
					if (!ok)
						break;
				}
			}
			return ok;
		}
		catch (Exception e)
		{
			// Any failure, such as an unknown codec name, counts as no match.
			return false;
		}
	}

	static class CharCursor
	{
		String text;
		int position;
		/**
		 * marked records that a bracket was met while not skipping; inBrackets selects skipping
		 * mode.
		 */
		boolean marked;
		boolean inBrackets;

		public CharCursor(CharCursor other)
		{
			this.text = other.text;
			this.position = other.position;
			this.marked = other.marked;
			this.inBrackets = other.inBrackets;
		}

		public boolean isMarked()
		{
			return marked;
		}

		public CharCursor(String text, boolean inBrackets)
		{
			this.text = text;
			this.inBrackets = inBrackets;
			marked = false;
			position = 0;
		}

		public CharCursor(String text, int position, boolean inBrackets)
		{
			this.text = text;
			this.position = position;
			this.inBrackets = inBrackets;
			marked = false;
		}

		int getPosition()
		{
			return position;
		}

		int skipBrackets(String src, int pos)
		{
			if (!inBrackets)
			{
				if (!marked)
				{
					if (src.length() <= pos)
						return (pos);
					if (src.charAt(pos) == ' ' && src.length() > pos + 1)
						marked = src.charAt(pos + 1) == '(' || src.charAt(pos + 1) == '[';
					else
						marked = src.charAt(pos) == '(' || src.charAt(pos) == '[';
				}
				return (pos);
			}
			// Loops because groups can follow each other, e.g. "(a)[b]x" from 0 goes to 3, then to
			// 6.
			for (;;)
			{
				int prev = pos;
				pos = skipBlock(src, pos, '(', ')');
				pos = skipBlock(src, pos, '[', ']');
				if (pos == prev)
					break;
			}
			return (pos);
		}

		char nextChar()
		{
			int c;
			if (position == text.length())
				return (0);
			position = skipBrackets(text, position);
			if (position == text.length())
				return (0);
			c = text.charAt(position);
			++position;
			// Folds 'A'..'Z' and Latin-1 capitals to lower case by code arithmetic, e.g. 'À' (192)
			// becomes 'à' (224).
			if (c >= 65 && c <= 90)
				c += 32;
			else
			if (c >= 192 && c <= 214)
				c += 32;
			else
			if (c >= 216 && c <= 221)
				c += 32;
			return ((char) c);
		}

		void reset()
		{
			position = 0;
			marked = false;
		}

		/**
		 * Counts the characters the cursor would yield; in non-skipping mode this is the whole
		 * length, and the call may set marked.
		 */
		int countChars()
		{
			int result = 0;
			int pos = skipBrackets(text, 0);
			while (pos < text.length())
			{
				++result;
				++pos;
				pos = skipBrackets(text, pos);
			}
			return (result);
		}
	}

	// approximate comparison that tolerates up to a third
	// of the pattern's characters being different
	static boolean matchFuzzy(CharCursor src, CharCursor pattern)
	{
		// Integer division: patterns under 3 characters allow no mismatch, and "table" allows one.
		int maxMismatches = pattern.countChars() / 3;
		char cs = src.nextChar();
		char cp = pattern.nextChar();

		while (cs != 0)
		{
			if (cs == cp)
			{
				cs = src.nextChar();
				cp = pattern.nextChar();
				continue;
			}
			// mismatch occured
			if (maxMismatches == 0)
				return (false);
			--maxMismatches;
			// pattern is exhausted: skip extra character in source
			if (cp == 0)
			{
				cs = src.nextChar();
				continue;
			}
			// peek at the next characters of source and pattern
			CharCursor srcAhead = new CharCursor(src);
			CharCursor patternAhead = new CharCursor(pattern);
			char nextSrc = srcAhead.nextChar();
			char nextPattern = patternAhead.nextChar();
			// extra character in source
			if (nextSrc == cp)
			{
				cs = src.nextChar();
				continue;
			}
			// extra character in pattern
			if (nextPattern == cs)
			{
				cp = pattern.nextChar();
				continue;
			}
			// skip character in source, pattern and count error
			cs = src.nextChar();
			cp = pattern.nextChar();
		}
		// Each pattern character left after the source ends costs one mismatch.
		while (cp != 0)
		{
			cp = pattern.nextChar();
			--maxMismatches;
			if (maxMismatches < 0)
				return (false);
		}
		DebugLog.check(maxMismatches >= 0);
		return (true);
	}

	public static boolean fuzzyMatch(String src, String pattern)
	{
		CharCursor srcCursor = new CharCursor(src, false);
		CharCursor patternCursor = new CharCursor(pattern, false);
		if (matchFuzzy(srcCursor, patternCursor))
			return true;
		// Unlike matchStrings, the retry does not depend on whether the pattern had brackets.
		if (srcCursor.isMarked())
		{
			srcCursor = new CharCursor(src, true);
			patternCursor.reset();
			return matchFuzzy(srcCursor, patternCursor);
		}
		return false;
	}

	static boolean matchPattern(String src, int srcPos, String pattern, int ptrPos)
	{
		DebugLog.check(pattern.length() > ptrPos);
		while (true)
		{
			if (pattern.length() > ptrPos)
			{
				// '?' consumes one raw source character, brackets included, and fails at the end
				// of the source.
				if (pattern.charAt(ptrPos) == '?')
				{
					if (srcPos == src.length())
						return (false);
					++srcPos;
					++ptrPos;
					continue;
				}
				else
				if (pattern.charAt(ptrPos) == '*')
				{
					// A trailing '*' matches any rest; otherwise each later source position, and
					// finally the end, is tried recursively.
					if (pattern.length() == ptrPos + 1)
						return (true);
					for (; srcPos < src.length(); ++srcPos)
					{
						if (matchPattern(src, srcPos, pattern, ptrPos + 1))
							return (true);
					}
					return (matchPattern(src, srcPos, pattern, ptrPos + 1));
				}
			}
			// Past the pattern end both cursors yield 0, so the source must be used up too: "abc"
			// fails against "ab" because 'c' differs from 0.
			CharCursor csSrc = new CharCursor(src, srcPos, false);
			char cs = csSrc.nextChar();
			char cp = new CharCursor(pattern, ptrPos, false).nextChar();
			if (cs != cp)
			{
				// On a mismatch, if a bracket group (or a space and one) starts at srcPos, the
				// groups are skipped and the character compared again.
				if (!csSrc.isMarked())
					return (false);
				CharCursor nextSrc = new CharCursor(src, srcPos, true);
				cs = nextSrc.nextChar();
				if (cs != cp)
					return (false);
				srcPos = nextSrc.getPosition();
			}
			else
				srcPos = csSrc.getPosition();
			if (ptrPos == pattern.length())
				break;
			++ptrPos;
		}
		return (true);
	}

	public static boolean matchesPattern(String src, String pattern)
	{
		return (matchPattern(src, 0, pattern, 0));
	}

}
