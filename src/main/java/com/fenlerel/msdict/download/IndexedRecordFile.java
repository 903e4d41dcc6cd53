/*
 * Reads a record container file: after the first 32 bytes comes a big-endian header, then a chain
 * of tables whose record offsets are appended in file order to entries. Record i runs from its
 * offset to the next entry's offset, or to end of file for the last entry. Every length or read
 * call opens its own buffered stream and closes it before returning.
 */
package com.fenlerel.msdict.download;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class IndexedRecordFile
{
	File file;
	class RecordEntry
	{
		private long offset;
		private int tag;
		
		RecordEntry(int tag, long offset)
		{
			this.offset = offset;
			this.tag = tag;
		}
		long getOffset()
		{
			return (offset);
		}
	}
	long indexOffset;
	long dataOffset;
	long tableOffset;
	long totalSize;
	long lengthA;
	long lengthB;
	long lengthC;
	long lengthD;
	int formatVersion;
	long wordCount;
	byte[] buffer = new byte[32];
	int flags;
	List<RecordEntry> entries = new ArrayList<RecordEntry>(100);
	
	public IndexedRecordFile(File file) throws IOException
	{
		this.file = file;
		readHeader(openStream());
	}
	
	/**
	 * Big-endian unsigned 16 bits, e.g. bytes 0x01 0x02 give 258; end of stream throws
	 * EOFException.
	 */
	static int readShort(InputStream stream) throws IOException
	{
		int result = stream.read();
		if (result < 0)
			throw new EOFException();
		int part2 = stream.read();
		if (part2 < 0)
			throw new EOFException();
		result = (result << 8) | part2;
		return (result);
	}

	/**
	 * Bytes are assembled in an int before widening, so a first byte of 0x80 or more gives a
	 * negative long.
	 */
	static long readUInt32(InputStream stream) throws IOException
	{
		int result = 0;
		for (int i = 0; i < 4; ++i)
		{
			result = result << 8;
			int part = stream.read();
			if (part < 0)
				throw new EOFException();
			result = result | part;
		}
		return (result);
	}
	
	InputStream openStream() throws FileNotFoundException
	{
		return (new BufferedInputStream(new FileInputStream(file)));
	}

	protected void readHeader(InputStream stream) throws IOException
	{
		// Table offsets count from the file's start, where the stream is marked.
		stream.mark(Integer.MAX_VALUE);
		stream.read(buffer);
		formatVersion = readShort(stream);
		flags = readShort(stream);
		indexOffset = readUInt32(stream);
		dataOffset = readUInt32(stream);
		tableOffset = readUInt32(stream);
		totalSize = readUInt32(stream);
		wordCount = readUInt32(stream);
		lengthA = readUInt32(stream);
		lengthB = readUInt32(stream);
		lengthC = readUInt32(stream);
		lengthD = readUInt32(stream);
		for (;;)
		{
			// Each table is a 4-byte size, a 2-byte count and 8-byte entries of offset, tag and 2
			// skipped bytes. A size of 0 ends the chain; otherwise the stream returns to the mark
			// and skips size bytes, so size is the absolute position of the next table, e.g. 1024
			// means it starts at byte 1024.
			long size = readUInt32(stream);
			int nEntries = readShort(stream);
			for (int i = 0; i < nEntries; ++i)
			{
				long offset = readUInt32(stream);
				int tag = readShort(stream);
				stream.skip(2);
				entries.add(new RecordEntry(tag, offset));
			}
			if (size == 0)
				break;
			stream.reset();
			stream.skip(size);
		}
	}

	int recordLength(int index) throws IOException
	{
		if(index >= entries.size())
			throw new IllegalArgumentException();
		InputStream stream = openStream();
		// available() on the fresh stream is taken as the file size and serves as the end of the
		// last record. Example: offsets 100 and 250 give record 0 a length of 150.
		long size = stream.available();
		long offset = entries.get(index).getOffset();
		int nextIndex = index + 1;
		if(nextIndex < entries.size())
			size = entries.get(nextIndex).getOffset();
		stream.close();
		return ((int)(size - offset));
	}
	
	int readRecord(int index, int offset, byte[] buffer) throws IOException
	{
		long position = entries.get(index).getOffset(); 
		position += offset;
		InputStream stream = openStream();
		stream.skip(position);
		int result = buffer.length;
		int maxLength =  recordLength(index);
		// Clamps the read to the record end, e.g. buffer 1024, offset 100, record length 150 reads
		// 50 bytes; an offset past the end gives a negative count and 0 bytes read.
		if(result + offset > maxLength)
			result = maxLength - offset;
				int total = 0;
				while (total < result)
				{
					int read = stream.read(buffer, total, result - total);
					if (read < 0)
						break;
					total += read;
				}
		stream.close();
		return (total);
	}
}
