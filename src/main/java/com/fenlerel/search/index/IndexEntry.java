package com.fenlerel.search.index;

/** One entry of the audio word list: its text and its kind. */
public class IndexEntry {

  /**
   * Public mutable fields with no checks. Callers fill them in directly.
   */
  public String key;

  public int page;
}
