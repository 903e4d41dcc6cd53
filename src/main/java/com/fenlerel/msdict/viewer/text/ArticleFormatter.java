package com.fenlerel.msdict.viewer.text;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;

/** A headword for display: its symbol-font characters are drawn in the symbol typeface. */
public class ArticleFormatter {
	static boolean isSymbol(char c) {
		// The Private Use Area, U+E000 to U+F8FF.
		return c >= '\uE000' && c <= '\uF8FF';
	}

	public static Spannable format(String raw, Typeface symbols) {
		SpannableString text = new SpannableString(raw);
		for (int i = 0; i < raw.length(); i++) {
			int end = i;
			while (end < raw.length() && isSymbol(raw.charAt(end)))
				end++;
			if (end > i) {
				text.setSpan(new TypefaceSpan(symbols), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// Skips the run; the loop's i++ then passes end, which is no symbol. For "ab" plus
				// two symbols plus "c", the span covers 2 to 4.
				i = end;
			}
		}
		return text;
	}
}
