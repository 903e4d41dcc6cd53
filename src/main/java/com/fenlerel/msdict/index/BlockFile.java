package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictionaryException;

import java.io.IOException;

/**
 * The numbered records (blocks) of a dictionary, local or fetched on demand; record 0 is the
 * dictionary's header.
 */
public interface BlockFile
{
	/**
	 * Length in bytes of record id; BlockDecoder sizes its buffer by it and reads the whole record
	 * from offset 0.
	 */
	int getRecordLength(int id) throws DictionaryException, IOException;

	/** True when every record is present locally. */
	boolean isComplete();

	/**
	 * BlockDecoder reads a record only after this returns true.
	 */
	boolean hasRecord(int id);

	/** Copies the record's bytes from offset into buffer; returns the number of bytes copied. */
	int readRecord(int id, int offset, byte[] buffer) throws DictionaryException, IOException;

	/**
	 * While this is true, BlockDecoder starts no other download and fails with
	 * MissingBlockException instead.
	 */
	boolean isDownloading();

	/** Fetches the record in the background and runs onDownload when it is there. */
	void startDownload(int id, Runnable onDownload) throws DictionaryException, RecordNotFoundException, IOException;

	/** Starts fetching the record; a store that has every record locally has nothing to fetch. */
	void download(int id) throws DictionaryException, RecordNotFoundException, IOException;

	void cancel() throws IOException;
}
