package com.fenlerel.search.index;

/**
 * A failure of the audio cache or the audio server, by code: 1 no output, 3 I/O or a bad word
 * path, 4 missing or unknown content type, 5 unexpected type, 6 bad word list, 7 word list I/O,
 * 8 the error text the server sent (the message).
 */
public class CacheException extends Exception {

  private final int code;

  public CacheException(int code) {
    this(code, null);
  }

  /**
   * Only code 8 is described as carrying text, the server's error. With the other constructor, the
   * message is null.
   */
  public CacheException(int code, String message) {
    super(message);
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
