package com.fenlerel.audio.fetch;

/** Where a word lies in a word index: its entry (-1 when absent) and the nearest entry probed (-1 on error). */
public class Span
{
  public final long index;
  public final long offset;

  /**
   * Both values are kept as given. Check each against -1 before using it as a position.
   */
  public Span(long index, long offset)
  {
    this.index = index;
    this.offset = offset;
  }
}
