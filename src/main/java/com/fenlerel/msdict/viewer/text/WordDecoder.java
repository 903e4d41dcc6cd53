package com.fenlerel.msdict.viewer.text;

/**
 * Turns a headword as the dictionary stores it into the word the search filters compare: the
 * symbol-font characters (Private Use Area, drawn by the symbol typeface) are left out.
 */
public class WordDecoder {
	public static String decode(String raw) {
		// Null in gives null out.
		if (raw == null)
			return null;
		StringBuilder word = new StringBuilder(raw.length());
		for (int i = 0; i < raw.length(); i++)
			if (!ArticleFormatter.isSymbol(raw.charAt(i)))
				word.append(raw.charAt(i));
		// Trimmed after the symbols go, so a space left beside them at either end is dropped: a
		// symbol then " cat" gives "cat".
		return word.toString().trim();
	}
}
