package com.fenlerel.search.index;

import java.io.IOException;
import java.io.InputStream;

/** The files an audio server's sounds are cached in, by the server's URL. */
public interface CacheBackend {

  /**
   * The URL names the audio server. It selects the cache files that belong to that server.
   */
  WordIndex openIndex(String url) throws IOException, CacheException;

  CacheStore openAscFile(String url) throws IOException;

  WordIndex createIndex(String url, InputStream input) throws IOException, CacheException;

  void initIndex(String url) throws IOException, CacheException;

  void createWavDir(String url) throws IOException;

  /**
   * Takes a file path, not a server URL like the other methods.
   */
  boolean fileExists(String path);

  String getWavDirPath(String url);
}
