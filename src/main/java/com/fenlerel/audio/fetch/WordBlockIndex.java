package com.fenlerel.audio.fetch;

import com.fenlerel.debug.DebugLog;
import com.fenlerel.msdict.index.ByteMatcher;
import com.fenlerel.search.index.IndexEntry;

import java.io.IOException;

/** Window of 256 consecutive word index entries, used to find the page of a word. */
class WordBlockIndex {
  /**
   * All 256 entries are created up front so readEntries can fill them in place and the search can
   * read blocks[255] without a null check.
   */
  public WordBlockIndex(ByteMatcher reader) {
    this.reader = reader;

    this.blocks = new IndexEntry[256];
    for (int i = 0; i < this.blocks.length; i++) {
      this.blocks[i] = new IndexEntry();
    }
  }

  /** Page found by a search, and whether the word lies outside the loaded entries. */
  class SearchResult {
    int page;
    boolean outside;

    SearchResult(int page, boolean outside) {
      this.page = page;
      this.outside = outside;
    }
  }

  /** Find the page of a word among the loaded entries. */
  public SearchResult search(String key) {
    int comparison;

    // A null first key means no entries have been read yet.
    if (blocks[0].key == null)
      return new SearchResult(1, true);

    comparison = reader.compare(key.getBytes(), blocks[0].key.getBytes(), false, false);
    if (comparison < 0) {
      return new SearchResult(1, true);
    } else if (comparison == 0) {
      return new SearchResult(blocks[0].page, false);
    }

    // Words equal to the first or last entry are answered before the binary search, which then
    // covers only indices 1 to 254.
    comparison = reader.compare(key.getBytes(), blocks[255].key.getBytes(), false, false);
    if (comparison > 0) {
      return new SearchResult(1, true);
    } else if (comparison == 0) {
      return new SearchResult(blocks[255].page, false);
    }

    int low = 1;
    int high = 254;

    // This is a binary search on a sorted array.
    while (low <= high) {
      int mid = (low + high) / 2;

      comparison = reader.compare(key.getBytes(), blocks[mid].key.getBytes(), false, false);

      if (comparison < 0) {
        high = mid - 1;
      } else if (comparison > 0) {
        low = mid + 1;
      } else {
        // We have got a perfect match!
        return new SearchResult(blocks[mid].page, false);
      }
    }

    // A word inside the window but absent from it gets page 1 with outside false.
    return new SearchResult(1, false);
  }

  /** Load the entries around a word and return the word's page. */
  public int lookup(com.fenlerel.search.index.WordIndex index, String word) {
    //
    // First, locate the word in the word index of the complete file.
    //
    Span location = index.findWord(word, reader);

    // The position of the word is unknown.
    if (location.offset == -1) {
      return 1;
    }

    long startEntry = -1;

    // Start from the loaded blocks index and make sure to get the missing parts.
    if (blocks[0].key != null) {
      int comparison;

      // Determina la pozitia cea mai indicata la care cream lista de cuvinte
      comparison = reader.compare(word.getBytes(), blocks[0].key.getBytes(), false, false);
      if (comparison < 0) {
        // A word before the window loads 230 entries before it, keeping most of the new window
        // ahead of the earlier words; for offset 500 it starts at entry 270.
        startEntry = (location.offset < 230) ? 0 : (location.offset - 230);
      }

      comparison = reader.compare(word.getBytes(), blocks[255].key.getBytes(), false, false);
      if (comparison > 0) {
        // A word after the window loads only 25 entries before it, leaving room for the words that
        // follow.
        startEntry = (location.offset < 25) ? 0 : (location.offset - 25);
      }

      // A word between the first and last keys sets neither start, and this check fails.
      DebugLog.check(startEntry != -1);
    } else {
      // just load 128 before
      startEntry = (location.offset < 128) ? 0 : (location.offset - 128);
    }

    // Se analizeaza sa vedem cat mai avem pana la sfarsitul listei de cuvinte.
    if (startEntry + 256 >= index.getEntryCount()) {
      // Near the end of the index the window is moved back so it ends with the last entry; with
      // 1000 entries it starts at 744. An index of fewer than 256 entries starts at 0.
      startEntry = Math.max(0, index.getEntryCount() - 256);
    }

    int count = (int) Math.min(blocks.length, index.getEntryCount());
    try {
      index.readEntries(startEntry, count, blocks);
    } catch (IOException e) {
      return 1;
    }
    // An index of fewer than 256 entries repeats its last entry in the slots left, so the search
    // finds it in blocks[255].
    for (int i = count; i < blocks.length; i++) {
      blocks[i] = blocks[count - 1];
    }

    if (location.index != -1) {
      DebugLog.check(location.index - startEntry >= 0
                    && location.index - startEntry < blocks.length);
      // The page is read from the window slot that matches the word's absolute index minus the
      // window start.
      return blocks[(int) (location.index - startEntry)].page;
    } else {
      return 1;
    }
  }

  /** Compares words byte by byte. */
  protected ByteMatcher reader;

  /** Current loaded list of words. */
  protected IndexEntry[] blocks;
}
