/*
 * Keeps one opaque blob in the file ASC.dat inside a given directory, read and written whole.
 */
package com.fenlerel.audio.store;

import com.fenlerel.search.index.CacheStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AscFile extends CacheStore
{
  private File file;

  /**
   * Creates the directory and an empty ASC.dat when missing, so readAll on a new store returns an
   * empty array.
   */
  public AscFile(String location) throws IOException
  {
    File dir = new File(location);
    dir.mkdirs();

    this.file = new File(location, "ASC.dat");
    if (!file.exists())
      file.createNewFile();
  }

  @Override
  public byte[] readAll() throws IOException
  {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    try
    {
      // Reads in 4096-byte chunks until end of file; the input is closed even when a read fails.
      FileInputStream input = new FileInputStream(file);
      try
      {
        byte[] buffer = new byte[4096];
        int read = 0;
        while (read != -1)
        {
          read = input.read(buffer);
          if (read != -1)
            output.write(buffer, 0, read);
        }
      }
      finally
      {
        input.close();
      }
      return output.toByteArray();
    }
    finally
    {
      output.close();
    }
  }

  @Override
  public void writeAll(byte[] data) throws IOException
  {
    // FileOutputStream truncates the file first, so each call replaces all earlier content.
    FileOutputStream output = new FileOutputStream(file);

    try
    {
      output.write(data);
    }
    finally
    {
      output.close();
    }
  }

  @Override
  public void delete() throws IOException
  {
    // Removes only ASC.dat; the directory made by the constructor stays.
    file.delete();
  }
}
