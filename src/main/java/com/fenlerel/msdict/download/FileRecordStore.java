/*
 * Exposes a local indexed record file through the BlockFile interface, passing length and read
 * calls to an IndexedRecordFile opened once in the constructor. It reports itself complete and not
 * downloading, and hasRecord returns true for any id. startDownload throws a RuntimeException, and
 * download goes through it.
 */
package com.fenlerel.msdict.download;

import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.index.BlockFile;
import com.fenlerel.msdict.index.RecordNotFoundException;

import java.io.File;
import java.io.IOException;

public class FileRecordStore implements BlockFile
{
	IndexedRecordFile reader;

	public FileRecordStore(File file) throws IOException
	{
		reader = new IndexedRecordFile(file);
	}

	@Override
	public int getRecordLength(int id) throws DictionaryException, IOException
	{
		return reader.recordLength(id);
	}

	@Override
	public boolean isComplete()
	{
		return true;
	}

	@Override
	public boolean hasRecord(int id)
	{
		// True even for ids past the file's index; reading such an id then throws from
		// IndexedRecordFile.
		return true;
	}

	@Override
	public int readRecord(int id, int offset, byte[] buffer) throws DictionaryException, IOException
	{
		return reader.readRecord(id, offset, buffer);
	}

	@Override
	public boolean isDownloading()
	{
		return false;
	}

	@Override
	public void startDownload(int id, Runnable onDownload) throws DictionaryException, RecordNotFoundException, IOException
	{
		throw new RuntimeException("OPS");
	}

	@Override
	public void download(int id) throws DictionaryException, RecordNotFoundException, IOException
	{
		startDownload(id, null);
	}

	@Override
	public void cancel() throws IOException
	{
	}

}
