/*
 * Wraps the Content-Type of a response: the is* checks compare it whole and case-insensitively
 * against fixed types, and readBodyAsError turns a text body into an exception.
 */
package com.fenlerel.audio.fetch;

import com.fenlerel.search.index.CacheConnection;
import com.fenlerel.search.index.CacheException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HttpResponseInfo
{
  private String contentType;

  public HttpResponseInfo(String contentType)
  {
    this.contentType = contentType;
  }

  public boolean isMissing()
  {
    // Null counts as missing; every other check returns false for null.
    return contentType == null;
  }

  public boolean isWav()
  {
    // Exact match only, so a value with parameters appended, such as a charset, does not match.
    return contentType != null && contentType.equalsIgnoreCase("audio/x-wav");
  }

  public boolean isAudioList()
  {
    return contentType != null && contentType.equalsIgnoreCase("aplication/x-msdict-audiolist");
  }

  public boolean isEmptyList()
  {
    return contentType != null && contentType.equalsIgnoreCase("aplication/x-msdict-emptylist");
  }

  public boolean isStrcmpData()
  {
    return contentType != null && contentType.equalsIgnoreCase("aplication/x-msdict-strcmpdata");
  }

  public boolean isPlainText()
  {
    return contentType != null && contentType.equalsIgnoreCase("text/plain");
  }

  /**
   * After a complete read it does not return: the whole body, gathered 128 bytes at a time,
   * becomes the message of CacheException(8), decoded with the platform default charset.
   */
  public void readBodyAsError(CacheConnection source) throws CacheException
  {
    InputStream input = null;
    
    try
    {
      input = source.openStream();

      ByteArrayOutputStream buffer = new ByteArrayOutputStream(128);

      int read = 0;
      byte[] data = new byte[128];
      while (read != -1)
      {
        read = input.read(data);
        if (read != -1)
          buffer.write(data, 0, read);
      }

      throw new CacheException(8, buffer.toString());
    }
    catch (IOException exc)
    {
      // read errors are ignored, the stream is still closed below
    }
    finally
    {
      if (input != null)
      {
        try
        {
          input.close();
        }
        catch (IOException exc2)
        {
          // A close failure throws CacheException(4), which replaces any CacheException(8) already
          // leaving the try block.
          throw new CacheException(4, exc2.getMessage());
        }
      }
    }
  }
}
