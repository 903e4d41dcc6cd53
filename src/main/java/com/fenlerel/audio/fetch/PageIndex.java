package com.fenlerel.audio.fetch;

import com.fenlerel.msdict.index.ByteMatcher;
import com.fenlerel.msdict.index.DictionaryReadException;
import com.fenlerel.search.index.WordIndex;

import java.nio.charset.StandardCharsets;

/** The audio server's word list with its collation: tells the kind of a word's entry. */
public class PageIndex {
  protected WordIndex index;

  /** Window of the list around the last word looked up. */
  protected WordBlockIndex window;

  /** strcmp is the ASC data: "SORTRSCS" followed by the server's collation table. */
  public PageIndex(WordIndex index, byte[] strcmp) throws DictionaryReadException {
    // The first eight bytes must read SORTRSCS. The null and length checks run before the String
    // is built, so short input fails with this exception rather than an index error.
    if (strcmp == null || strcmp.length < 8
        || !"SORTRSCS".equals(new String(strcmp, 0, 8, StandardCharsets.US_ASCII))) {
      throw new DictionaryReadException("No collation data for the word list");
    }
    this.index = index;
    // The whole strcmp array, header included, goes to the matcher that compares words against the
    // list.
    this.window = new WordBlockIndex(new ByteMatcher(strcmp));
  }

  /** The kind of the word's entry, from the loaded window or else from the list; 1 when absent. */
  public int lookup(String word) {
    WordBlockIndex.SearchResult loaded = window.search(word);
    // A word outside the loaded window is looked up in the full index. Inside the window, its page
    // is the answer without touching the index.
    return loaded.outside ? window.lookup(index, word) : loaded.page;
  }
}
