/*
 * Reads a word index file named AWL.dat: a little-endian header, a table of 4-byte offsets from
 * byte 8, and entries that each hold a two-byte kind followed by key bytes. initFile writes an
 * empty header, one constructor copies an index from a stream and the other opens an existing
 * file; both constructors check the header and load entryCount before any read. readBytes and
 * readEntries find entries through the offset table.
 */
package com.fenlerel.audio.store;

import com.fenlerel.search.index.CacheException;
import com.fenlerel.search.index.IndexEntry;
import com.fenlerel.search.index.WordIndex;
import com.fenlerel.debug.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class AwlFile extends WordIndex
{
  protected RandomAccessFile file;

  public static AwlFile openIfExists(String location) throws IOException, CacheException
  {
    // location is a prefix, not a directory: the file name is joined by plain concatenation.
    String name = location + "AWL.dat";
    File file = new File(name);
    if (file.exists())
      return new AwlFile(location);

    return null;
  }

  public static void initFile(String location) throws IOException
  {
    String name = location + "AWL.dat";
    // Opening with "rw" keeps the file's length; only the first 8 bytes are overwritten.
    RandomAccessFile file = new RandomAccessFile(name, "rw");

    file.seek(0);
    // Bytes 1, 0 read back as 1 in readUInt16's low-byte-first order, the value readHeader
    // requires; the next two zero bytes and the zero int give padding and an entry count of 0.
    file.writeByte(1);
    file.writeByte(0);
    file.writeShort(0); // for align purposes
    file.writeInt(0);

    file.close();
  }

  public AwlFile(String location, InputStream input) throws IOException, CacheException
  {
    try
    {
      File idxFile = new File(location + "AWL.dat");
      if (!idxFile.exists())
        idxFile.createNewFile();

      // FileOutputStream replaces any existing index with the stream's content; the loop ends at
      // the first read returning 0 or -1.
      OutputStream output = new FileOutputStream(idxFile);
      try
      {
        int read;
        byte[] buffer = new byte[4096];
        while ((read = input.read(buffer)) > 0)
          output.write(buffer, 0, read);
      }
      finally
      {
        output.close();
      }

      // Reopened for random access only after the copy is closed and complete.
      file = new RandomAccessFile(idxFile, "rw");

      readHeader();
    }
    catch (IOException e)
    {
      DebugLog.check(false);
      throw e;
    }
  }

  public AwlFile(String location) throws IOException, CacheException
  {
    file = new RandomAccessFile(location + "AWL.dat", "rw");

    readHeader();
  }

  private void readHeader() throws IOException, CacheException
  {
    file.seek(0);

    // magic number
    int magic = readUInt16();
    // Any other first value ends the open with CacheException(6).
    if (magic != 1)
    {
      DebugLog.check(false);
      throw new CacheException(6);
    }

    // unused (in order to be 4byte aligned)
    readUInt16();

    entryCount = readUInt32();
  }

  @Override
  protected byte[] readBytes(long index) throws IOException
  {
    DebugLog.check(index >= 0 && index < entryCount);

    // Read the offset
    file.seek(8 + index * 4);

    // An entry ends where the next begins, so entry i reads offset slots i and i + 1, and the last
    // entry needs a slot at entryCount.
    long start = readUInt32();
    long end = readUInt32();

    // don't read the kind, text starts after that
    start += 2;
    // Example: offsets 100 and 110 give key bytes 102 to 109, a length of 8.
    int length = (int) (end - start);

    byte[] buffer = new byte[length];
    file.seek(start);
    file.read(buffer, 0, length);

    return buffer;
  }

  @Override
  public void readEntries(long index, int count, IndexEntry[] entries) throws IOException
  {
    DebugLog.check(index >= 0 && (count + index) <= entryCount);

    file.seek(8 + index * 4);

    // count + 1 offsets bound count entries.
    long[] offsets = new long[count + 1];
    for (int i = 0; i < offsets.length; i++)
      offsets[i] = readUInt32();

    // Entries are read back to back from the first offset, which assumes each entry starts where
    // the previous one ends.
    file.seek(offsets[0]);

    int len;
    for (int i = 0; i < count; i++)
    {
      // entries must already hold at least count allocated objects; only their fields are filled.
      entries[i].page = readKind();

      len = (int) (offsets[i + 1] - offsets[i] - 2);

      byte[] buffer = new byte[len];
      file.read(buffer, 0, len);
      // Key bytes are decoded with the platform default charset.
      entries[i].key = new String(buffer, 0, len);
    }
  }

  /**
   * Little-endian: the first byte read is the least significant, so bytes 1, 0, 0, 0 give 1.
   */
  protected long readUInt32()
  {
    long num = 0;
    try
    {
      num |= (file.readByte() & 0xff);
      num |= ((file.readByte() & 0xff) << 8);
      num |= ((file.readByte() & 0xff) << 16);
      num |= ((file.readByte() & 0xff) << 24);
    }
    catch (IOException e)
    {
      DebugLog.check(false);
    }
    return num;
  }


  protected int readUInt16()
  {
    int num = 0;
    try
    {
      num |= (file.readByte() & 0xff);
      num |= ((file.readByte() & 0xff) << 8);
    }
    catch (IOException e)
    {
      DebugLog.check(false);
    }
    return num;
  }

  // maps the stored kind (0, 1, other) to the entry kind (1, 2, 3)
  protected int readKind()
  {
    int kind = readUInt16();
    if (kind == 0)
      return 1;
    else if (kind == 1)
      return 2;

    return 3;
  }
}
