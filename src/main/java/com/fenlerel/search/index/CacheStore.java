package com.fenlerel.search.index;

import java.io.IOException;

/** A cached file read and written whole. */
public abstract class CacheStore {

  /**
   * The whole file goes in one call each way. There are no partial reads or appends.
   */
  public abstract byte[] readAll() throws IOException;

  public abstract void writeAll(byte[] data) throws IOException;

  public abstract void delete() throws IOException;
}
