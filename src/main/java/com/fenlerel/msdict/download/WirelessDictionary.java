/*
 * Serves dictionary records from a local cache and fetches a missing record from an HTTP server on
 * a background thread. A caller checks hasRecord, calls download or startDownload for a missing
 * index, and learns through the DownloadListener when the thread ends; readRecord and
 * getRecordLength then read from the cache. The lock and thread fields are static, so every
 * instance shares them: a new thread starts only when no other is recorded, and a request made
 * meanwhile is dropped. Each fetch compares the server's timestamp with the cache header and
 * clears the cache when they differ.
 */
package com.fenlerel.msdict.download;

import android.util.Log;

import com.fenlerel.debug.DebugLog;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.index.BlockFile;
import com.fenlerel.msdict.index.RecordNotFoundException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class WirelessDictionary implements BlockFile
{
    /**
     * Guards downloadThread and the cache reads and writes; it is static, so all instances share
     * one lock.
     */
    static Object lock = new Object();
    /**
     * Set by startDownload and cleared only in notifyResult; while it is non-null, isDownloading
     * is true and startDownload does nothing.
     */
    static Thread downloadThread = null;

    // database
    private DictionaryCache database = null;
    // server
    private HttpRecordLoader server = null;
    // callback after download is completed
    DownloadListener callback;
    // download task has been canceled
    boolean cancelled = false;

    /**
     * Thrown in place of the server's IOException so the listener gets a short message; the stack
     * trace of the underlying exception is printed separately.
     */
    static public class DownloadException extends IOException
    {
        public DownloadException(String msg)
        {
            super(msg);
        }
    }

    public WirelessDictionary(String serverURL,
            DictionaryCache database,
            DownloadListener callback) throws IOException
    {
        this.server = new HttpRecordLoader(serverURL);
        this.callback = callback;
        this.database = database;
        // A null cache falls back to a MemoryCache.
        if (this.database == null)
            this.database = new MemoryCache();
    }

    // callback on download complete
    void notifyResult(Throwable exc)
    {
        // Called from the download thread after each attempt. Clearing downloadThread before
        // onResult lets the listener start the next download from inside the callback, since the
        // lock is reentrant. After cancel, a failure is passed on as null.
        synchronized (lock)
        {
            downloadThread = null;
            if (exc != null)
                Log.d("[WirelessDictionaryDB] ", "Download failed: " + exc);
            if (this.cancelled)
                exc = null;
            this.callback.onResult(this, exc);
        }
    }

    @Override
    public void download(int recordIndex) throws DictionaryException, RecordNotFoundException, IOException
    {
        // Only starts the background task and returns before the record is fetched.
        startDownload(recordIndex, null);
    }

    @Override
    public void startDownload(int recordIndex, Runnable callback) throws DictionaryException, RecordNotFoundException, IOException
    {
        synchronized (lock)
        {
            // A second request is dropped, not queued; the caller must ask again after the
            // listener fires.
            if (downloadThread != null)
            {
                return;
            }

            DownloadTask task = new DownloadTask(recordIndex);
            if (callback != null)
                task.setCallback(callback);

            // The thread is recorded inside the lock before it starts, so a concurrent call sees
            // it and returns.
            downloadThread = new Thread(task);
            downloadThread.setPriority(Thread.MIN_PRIORITY);
            downloadThread.start();
        }
    }

    @Override
    public boolean hasRecord(int recordIndex)
    {
        synchronized (lock)
        {
            return this.database.hasRecord(recordIndex);
        }
    }

    @Override
    public boolean isDownloading()
    {
        synchronized (lock)
        {
            return downloadThread != null;
        }
    }

    @Override
    public boolean isComplete()
    {
        synchronized (lock)
        {
            // Complete when the count stored by setRecordCount, which is the server's total,
            // equals countRecords from the cache.
            return database.getRecordCount() == database.countRecords();
        }
    }

    @Override
    public int readRecord(int recordIndex, int offset, byte[] buf)
            throws DictionaryException, IOException
    {
        synchronized (lock)
        {
            DebugLog.logTagged("[WirelessDictionaryDB] ", "Reading record #" + recordIndex + ".");
            // Precondition: the record must already be cached, so callers check hasRecord or wait
            // for the download first.
            DebugLog.check(database.hasRecord(recordIndex));
            int size = database.readRecord(recordIndex, offset, buf);
            DebugLog.logTagged("[WirelessDictionaryDB] ", "Record #" + recordIndex + " is read with length " + size + ".");
            return size;
        }
    }

    @Override
    public int getRecordLength(int recordIndex)
            throws DictionaryException, IOException
    {
        synchronized (lock)
        {
            DebugLog.check(database.hasRecord(recordIndex));
            return database.getRecordLength(recordIndex);
        }
    }

    @Override
    public void cancel() throws IOException
    {
        synchronized (lock)
        {
            // Only sets the flag; the running thread carries on, and the flag changes nothing but
            // the exception passed to the listener.
            this.cancelled = true;
        }
    }

    // implements download task
    class DownloadTask implements java.lang.Runnable
    {
        /**
         * Optional Runnable, run only after a successful download and after the listener has been
         * told.
         */
        private Runnable callback;
        // record to download
        int recordIndex;

        public DownloadTask(int recordIndex)
        {
            this.recordIndex = recordIndex;
        }

        public void download() throws IOException, RecordNotFoundException
        {
            int size;
            synchronized (WirelessDictionary.this)
            {
                size = database.getRecordCount();
            }

            // A count of zero or less (FileSystemCache's -1) means the cache doesn't know the size
            // yet, so the server is asked once and the answer stored.
            if (size <= 0)
            {
                // Ask the server about the size of the dictionary
                // and store it in the database
                try
                {
                    size = server.loadRecordCount();
                }
                catch (IOException exc)
                {
                    exc.printStackTrace();
                    // The server's IOException is printed and replaced by a DownloadException,
                    // which run passes to notifyResult.
                    throw new DownloadException("Cannot get record count from server.");
                }
                synchronized (lock)
                {
                    // Stored so later downloads skip this request.
                    database.setRecordCount(size);
                }
            }

            // Initial capacity is 0xFFFF bytes; the stream grows if a record is larger.
            ByteArrayOutputStream data = new ByteArrayOutputStream(0xFFFF);
            byte[] buf;
            try
            {
                server.loadRecord(recordIndex, data);
                buf = data.toByteArray();
            }
            catch (IOException exc)
            {
                exc.printStackTrace();
                throw new DownloadException("Cannot load record from server.");
            }
            finally
            {
                data.close();
            }

            // checks if the dictionary has been updated
            String timestamp = server.getTimestamp();
            // The first stored record sets the header to the server's timestamp. On a later
            // download, a different timestamp means the server's dictionary changed: the cache is
            // cleared, the fetched record is dropped and RecordNotFoundException reaches the
            // listener through run.
            synchronized (lock)
            {
                String localTimestamp = database.getHeader();
                if (localTimestamp == null)
                {
                    database.setHeader(timestamp);
                }
                else
                {
                    if (timestamp.compareTo(localTimestamp) != 0)
                    {
                        database.clear();
                        throw new RecordNotFoundException(server.getUrl());
                    }
                }

                // Written only after the timestamp check passes.
                database.writeRecord(recordIndex, buf);
            }
        }

        /**
         * On success the listener is told first and then the optional Runnable runs; on any
         * Exception only the listener is told, with that exception.
         */
        public void run()
        {
            try
            {
                download();
                notifyResult(null);
                if (callback != null)
                    callback.run();
            }
            catch (Exception exc)
            {
                notifyResult(exc);
            }
        }

        private void setCallback(Runnable callback)
        {
            this.callback = callback;
        }
    };

    /**
     * Interrupts the recorded download thread and waits for it to end. The join happens outside
     * the lock because the thread's notifyResult needs that lock, so joining inside it would block
     * both threads. An interrupt while this thread waits is printed and the method returns early.
     */
    public static void waitForDownloads()
    {
        // wait for termination of all download threads
        Thread thread;
        synchronized (lock)
        {
            thread = downloadThread;
            if (downloadThread != null)
                downloadThread.interrupt();
        }
        if (thread != null)
        {
            try
            {
                thread.join();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
    }
}
