package com.fenlerel.msdict.download;

import java.io.IOException;

/**
 * Local store of a remote dictionary's records (REC_n) and of its header: the record count and the
 * header text, which holds the server's timestamp of the cached edition.
 */
public interface DictionaryCache
{
	int getRecordLength(int id) throws IOException;

	boolean hasRecord(int id);

	/** Copies the record's bytes from offset into buffer; returns the number of bytes copied. */
	int readRecord(int id, int offset, byte[] buffer) throws IOException;

	void writeRecord(int id, byte[] data) throws IOException;

	void clear();

	/** Number of records held locally. */
	int countRecords();

	String getHeader();

	/** Number of records of the whole dictionary, as the server gave it. */
	int getRecordCount();

	void setHeader(String header) throws IOException;

	/**
	 * The server's total; countRecords is compared with it to see how much is held locally.
	 */
	void setRecordCount(int count) throws IOException;
}
