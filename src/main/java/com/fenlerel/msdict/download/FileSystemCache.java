/*
 * Keeps downloaded records on disk, one file named REC_ plus the decimal id per record, in a
 * directory derived from the dictionary URL. A HEADER file beside them holds the record count, an
 * optional header string and a total length. The constructor builds the directory path and loads
 * HEADER if present; setRecordCount and setHeader update memory and then rewrite HEADER whole.
 * cachedId and cachedLength remember the last record looked up or written, so getRecordLength and
 * hasRecord can skip the file system.
 */
package com.fenlerel.msdict.download;

import android.util.Log;

import com.fenlerel.debug.DebugLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileSystemCache implements DictionaryCache 
{
	File directory;
	int cachedId = -1;
	int cachedLength;
	int recordCount = -1;
	String header = null;
	int totalLength;

	public FileSystemCache(String url, String cacheDir) throws IOException
	{
		directory = new File(cacheDir + toDirName(url));
		loadHeader();
	}
	
	public static String toDirName(String url)
	{
		int index = url.indexOf(":");
		if (index >= 0)
		{
			++index;
			for (; url.charAt(index) == '/'; ++index)
				;
			url = url.substring(index);
		}
		return ("/" + url.replace('/', '.').replace('?', '.') + "/");
	}
	
	protected static void deleteRecursive(File fileOrDirectory)
	{
		// Calls WirelessDictionary.waitForDownloads before any file is touched.
		WirelessDictionary.waitForDownloads();
	    // Children are deleted before the directory itself because File.delete fails on a
	    // non-empty directory; a failed delete is only logged.
	    if (fileOrDirectory.isDirectory())
	    {
	    	File[] fo = fileOrDirectory.listFiles();
	    	if (fo != null)
	    	{
		        for (int i = 0; i < fo.length; ++i)
		            deleteRecursive(fo[i]);
	    	}
		}
	    if (!fileOrDirectory.delete())
	    	Log.d("MSDict", String.format("Can't delete '%s'", fileOrDirectory.getPath()));
	}

	@Override
	public void clear()
	{
		deleteRecursive(directory);
		cachedId = -1;
		recordCount = -1;
		header = null;
	}

	public static void removeWithBackup(String fileName)
	{
		File f = new File(fileName);
		if (!f.exists())
			return;
		File old = new File(f.getPath() + ".old");
		// Renaming to name.old first frees the original path at once; if the rename fails, the
		// original is deleted in place.
		if (f.renameTo(old))
		{
			f = old;
		}
		deleteRecursive(f);
	}
	
	@Override
	public synchronized int countRecords()
	{
		// A missing directory means nothing has been written yet, so the count is 0.
		if (!directory.exists())
			return (0);
		FilenameFilter filter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				return filename.startsWith("REC_");
			}
		};
		return (directory.list(filter).length);
	}
	
	String recordFileName(int id)
	{
		return ("REC_" + Integer.toString(id));
	}

	@Override
	public synchronized int getRecordLength(int id) throws IOException
	{
		// Single-entry cache of the last length looked up or written. A missing file gives length
		// 0 and is not cached, since hasRecord takes the cached id as present.
		if (id == cachedId)
			return (cachedLength);
		cachedId = -1;
		File f = new File(directory, recordFileName(id));
		cachedLength = (int) f.length();
		if (f.exists())
			cachedId = id;
		return (cachedLength);
	}

	@Override
	public synchronized boolean hasRecord(int id)
	{
		// The single cached id counts as present without a file check.
		if (id == cachedId)
			return (true);
		File f = new File(directory, recordFileName(id));
		return (f.exists());
	}

	@Override
	public synchronized int readRecord(int id, int offset, byte[] buffer) throws IOException
	{
		File f = new File(directory, recordFileName(id));
		FileInputStream stream = new FileInputStream(f);
		try
		{
			// One read call fills at most buffer.length bytes and may return fewer; at or past the
			// end it returns -1.
			stream.skip(offset);
			return (stream.read(buffer));
		}
		finally
		{
			stream.close();
		}
	}

	@Override
	public synchronized void writeRecord(int id, byte[] data) throws IOException
	{
		this.directory.mkdirs();
		File f = new File(directory, recordFileName(id));
		// The FileOutputStream below truncates an existing file, so rewriting an id replaces its
		// old bytes; the length cache is updated only after the write returns.
		f.createNewFile();
		FileOutputStream stream = new FileOutputStream(f);
		try
		{
			stream.write(data);
			cachedId = id;
			cachedLength = data.length;
		}
		finally
		{
			stream.close();
		}
	}

	@Override
	public synchronized int getRecordCount()
	{
		// -1 until a HEADER has been loaded or setRecordCount has been called.
		return (recordCount);
	}

	@Override
	public synchronized String getHeader()
	{
		return header;
	}

	void flushHeader() throws IOException
	{
		DebugLog.logTagged("[FileSystemCache] ", "flushHeader()");
		this.directory.mkdirs();
		File hFile = new File(directory, "HEADER");
		if (!hFile.exists())
			hFile.createNewFile();
		// Opening the stream truncates HEADER, so each flush rewrites every field.
		FileOutputStream stream = new FileOutputStream(hFile);
		try
		{
			DataOutputStream dstream = new DataOutputStream(stream);
			try
			{
				// Field order must match loadHeader exactly: int 1, count, header flag, optional
				// UTF header, total length.
				dstream.writeInt(1);
				dstream.writeInt(recordCount);
				if (header == null)
				{
					dstream.writeBoolean(false);
				}
				else
				{
					dstream.writeBoolean(true);
					dstream.writeUTF(header);
				}
				dstream.writeInt(totalLength);
			}
			finally
			{
				dstream.close();
			}
		}
		finally
		{
			stream.close();
		}
	}

	synchronized void loadHeader()
	{
		DebugLog.logTagged("[FileSystemCache] ", "loadHeader()");
		File lFile = new File(directory, "HEADER");
		FileInputStream stream;
		try
		{
			stream = new FileInputStream(lFile);
		}
		catch (IOException e1)
		{
			return;
		}
		try
		{
			DataInputStream dstream = new DataInputStream(stream);
			try
			{
				// leading field written as 1 by flushHeader()
				dstream.readInt();
				// A read error part way through is swallowed, so fields read before it keep their
				// new values, e.g. a new count with the header already cleared.
				this.recordCount = dstream.readInt();
				this.header = null;
				if (dstream.readBoolean())
					header = dstream.readUTF();
				totalLength = dstream.readInt();
			}
			finally
			{
				dstream.close();
			}
		}
		catch (IOException e)
		{
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	@Override
	public synchronized void setRecordCount(int count) throws IOException
	{
		this.recordCount = count;
		// Persisting at once keeps HEADER in step with memory; an IOException leaves the new count
		// in memory only.
		flushHeader();
	}

	@Override
	public synchronized void setHeader(String header) throws IOException
	{
		this.header = header;
		flushHeader();
	}

}
