package com.fenlerel.search.index;

/** Takes a word's sound: plays a cached file, or collects a download into a file and plays it. */
public interface SearchUpdate {

  void play(String filePath) throws CacheException;

  /**
   * For a download, call open, then write any number of times, then finish. A cached file takes
   * play alone.
   */
  void open(String fileName) throws CacheException;

  void write(byte[] data, int readSize) throws CacheException;

  void finish() throws CacheException;
}
