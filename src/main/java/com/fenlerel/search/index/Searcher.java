package com.fenlerel.search.index;

import com.fenlerel.msdict.viewer.download.DictionaryBase;

/** Fetches a word's sound and hands it to the output. */
public interface Searcher {

  /**
   * Set the output before fetch, because fetch hands the sound to it.
   */
  void setOutput(SearchUpdate output);

  void fetch(DictionaryBase dict, String word) throws CacheException;
}
