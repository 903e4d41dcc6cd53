/*
 * Keeps at most one record in a fixed 65535-byte array, plus the header string, in memory; writing
 * a record replaces the previous one. getRecordLength returns the held record's length for any id,
 * both counts report 1 and setRecordCount does nothing.
 */
package com.fenlerel.msdict.download;

import java.io.EOFException;
import java.io.IOException;

public class MemoryCache implements DictionaryCache 
{
	byte[] data = new byte[65535];
	int length = 0;
	int recordId = -1;
	String header = null;

	@Override
	public synchronized int getRecordLength(
		int id) throws IOException 
	{
		return (length);
	}

	@Override
	public synchronized boolean hasRecord(
		int id) 
	{
		return (id == this.recordId);
	}

	@Override
	public synchronized int readRecord(
		int id,
		int offset,
		byte[] buffer) throws IOException 
	{
		if (recordId != id)
			throw new EOFException();
		// Out-of-range offsets throw EOFException rather than returning -1; e.g. length 100,
		// offset 40, buffer 32 copies 32 bytes.
		if (offset >= length)
			throw new EOFException();
		int bytes = length - offset; 
		if (bytes > buffer.length)
			bytes = buffer.length;
		System.arraycopy(data, offset, buffer, 0, bytes);
		return (bytes);
	}

	@Override
	public synchronized void writeRecord(
		int id,
		byte[] data) throws IOException 
	{
		// Data longer than 65535 bytes makes arraycopy throw before the id and length change.
		System.arraycopy(data, 0, this.data, 0, data.length);
		this.recordId = id;
		this.length = data.length;
	}

	@Override
	public void clear() 
	{
		this.length = 0;
		this.recordId = -1;
	}

	@Override
	public int countRecords() 
	{
		return (1);
	}

	@Override
	public String getHeader() 
	{
		return header;
	}

	@Override
	public int getRecordCount() 
	{
		return (1);
	}

	@Override
	public void setHeader(
		String header) throws IOException 
	{
		this.header = header;
	}

	@Override
	public void setRecordCount(
		int count) throws IOException {
	}

}
