package com.fenlerel.search.index;

/** Makes the connections to the audio server. */
public interface IndexStore {

  /**
   * Each connection serves one request, so every request to the server takes one from here.
   */
  CacheConnection createSource();
}
