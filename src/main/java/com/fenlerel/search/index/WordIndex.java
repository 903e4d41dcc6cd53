/*
 * Finds a word by binary search over a sorted index whose entries subclasses read by position.
 * findWord returns a Span with the matching position, or -1 and the last position it probed.
 */
package com.fenlerel.search.index;

import com.fenlerel.msdict.index.ByteMatcher;
import com.fenlerel.audio.fetch.Span;

import java.io.IOException;

public abstract class WordIndex {

  protected abstract byte[] readBytes(long i) throws IOException;

  public abstract void readEntries(long i, int max, IndexEntry[] ret) throws IOException;

  protected long entryCount = 0;

  public boolean isEmpty() {
    return entryCount == 0;
  }

  public long getEntryCount() {
    return entryCount;
  }

  public Span findWord(String word, ByteMatcher matcher) {
    System.out.println("findWord: " + word);
    try {
      // On an empty index u starts at -1, so the loop is skipped and the result is Span(-1, -1).
      long l = 0, u = entryCount - 1, m = -1;
      while (l <= u) {
        m = (l + u) / 2;
        byte[] w = readBytes(m);
        // The word is encoded with the platform default charset before the matcher compares it
        // with the stored bytes.
        int comp = matcher.compare(word.getBytes(), w, false, false);
        if (comp < 0) {
          u = m - 1;
        } else if (comp > 0) {
          l = m + 1;
        } else {
          return new Span(m, m);
        }
      }

      // On a miss the last probed position is kept; for example, with 3 entries and a word greater
      // than all of them, m goes 1 then 2, giving Span(-1, 2).
      return new Span(-1, m);
    } catch (IOException e) {
      // A read failure returns the same Span(-1, -1) as an empty index.
      return new Span(-1, -1);
    }
  }
}
