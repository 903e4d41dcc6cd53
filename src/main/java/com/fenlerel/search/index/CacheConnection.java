package com.fenlerel.search.index;

import java.io.IOException;
import java.io.InputStream;

/** One request to the audio server: connect, then read the content type and the body. */
public interface CacheConnection {

  /**
   * Call connect first. The content type and the body are then read from the response it opened.
   */
  void connect(String url) throws IOException;

  String getContentType() throws IOException;

  InputStream openStream() throws IOException;

  void close() throws IOException;
}
