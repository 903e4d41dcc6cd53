/*
 * Downloads urls into files on background threads, with one DownloadTask per file, and reports to
 * one shared DownloadListener. start opens the connection and launches a minimum-priority worker.
 * The worker sends a Range request from downloadedBytes, keeping that offset only while it still
 * equals the file length, then appends the data and checks the final size against Content-Length.
 * pause sets a flag that the loop reads between reads; the worker then disconnects and clears
 * itself, so the next start resumes with a new connection. The manager keeps tasks in a list, and
 * resumeDownload and removeTask find them by canonical path.
 */
package com.fenlerel.msdict.viewer.download;

import android.util.Log;

import com.fenlerel.msdict.download.WirelessDictionary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.ArrayList;
import java.util.Objects;

public class DownloadManager {
    public interface DownloadListener {
        public void onStarted();

        public void onProgress(File file, long total, long downloaded);

        public void onFailed(File file, Throwable exc);

        public void onFinished(File file);
    }

    /**
     * connection and worker are guarded by the task's lock. Both are null while no thread is
     * running, and start relies on that.
     */
    public class DownloadTask implements Runnable {
        URL url;
        File file;
        HttpURLConnection connection;
        /**
         * totalBytes comes from the first full response only, so on a resume it still holds the
         * whole file size.
         */
        long totalBytes, downloadedBytes;
        String lastModified;
        Thread worker;
        boolean paused;

        public DownloadTask(URL url, File file) {
            downloadedBytes = 0;
            lastModified = null;
            worker = null;
            paused = false;

            this.url = url;
            this.file = file;
        }

        public synchronized void start() throws IOException {
            // A pause that the worker has not reached yet is called off. Already running, so only
            // onStarted is reported and no second thread is created.
            paused = false;
            // An already running task only reports onStarted and gets no second thread. A fresh
            // start does not call onStarted.
            if (worker != null) {
                DownloadManager.this.listener.onStarted();
                return;
            }
            connection = (HttpURLConnection) url.openConnection();
            worker = new Thread(this);
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();
        }

        /**
         * Only sets the flag; the worker stops after its current read returns.
         */
        public void pause() {
            synchronized (this) {
                paused = true;
            }
        }

        @Override
        public void run() {
            try {
                HttpURLConnection conn;
                synchronized (this) {
                    conn = connection;
                    // A null connection means the task was paused or finished before this thread
                    // got here.
                    if (conn == null)
                        return;
                }
                try {
                    // Example: 5000 bytes on disk and downloadedBytes of 5000 give "bytes=5000-".
                    // Any mismatch restarts from 0, and the file is then overwritten because
                    // append is false.
                    if (file.exists() && file.length() == downloadedBytes) {
                        // resume broken download
                    } else {
                        // new download
                        downloadedBytes = 0;
                    }

                    conn.setRequestProperty("Range", "bytes=" + downloadedBytes + "-");
                    conn.connect();
                    synchronized (this) {
                        // If start replaced the connection meanwhile, this thread gives up.
                        if (conn != connection)
                            throw new IOException();
                    }

                    int response = conn.getResponseCode();
                    if (response < 200 || response >= 300)
                        throw new IOException("Invalid server response");

                    String lastModified = conn.getHeaderField("Last-Modified");
                    // A resume is accepted only if Last-Modified matches the first response (or
                    // neither has one) and the server answered with a range. A changed resource deletes the partial
                    // file, and the attempt fails so the next start begins fresh.
                    if (this.lastModified != null || downloadedBytes > 0) {
                        if (Objects.equals(this.lastModified, lastModified)) {
                            // if resuming download, then Content-Range header must be present
                            if (conn.getHeaderField("Content-Range") == null)
                                throw new IOException("Unexpected");
                        } else {
                            file.delete();
                            this.lastModified = null;
                            downloadedBytes = 0;
                            throw new IOException("Resource is modified");
                        }
                    } else {
                        // new download
                        this.lastModified = lastModified;
                        // Read only on a fresh download. Example: Content-Length 10000 and a pause
                        // at 4000; the resume reads 6000 more, and the size check sees 10000.
                        this.totalBytes = Long.decode(conn.getHeaderField("Content-Length"));
                        DownloadManager.this.listener.onProgress(file, this.totalBytes, this.downloadedBytes);
                    }

                    InputStream is = conn.getInputStream();
                    try {
                        file.getParentFile().mkdirs();
                        // Appends only when resuming, so a fresh download truncates any earlier
                        // file.
                        FileOutputStream os = new FileOutputStream(file, this.downloadedBytes > 0);
                        try {
                            // A 262144-byte read buffer; progress is reported after each read.
                            byte[] buf = new byte[0x40000];
                            for (; ; ) {
                                // The pause exit closes the streams and returns without calling
                                // onFinished or onFailed. The partial file keeps downloadedBytes
                                // bytes, so the next start can resume from there.
                                if (paused) {
                                    if (connection == null) // already disconnected
                                        return;
                                    connection.disconnect();
                                    connection = null;
                                    worker = null;
                                    os.close();
                                    is.close();
                                    return;
                                }

                                int n = is.read(buf);
                                if (n < 0) {
                                    break;
                                }

                                os.write(buf, 0, n);
                                downloadedBytes += n;

                                DownloadManager.this.listener.onProgress(file, this.totalBytes, this.downloadedBytes);
                            }
                            // Any size mismatch is reported through onFailed by the catch below.
                            if (downloadedBytes != totalBytes) {
                                // something is wrong
                                throw new RuntimeException("Invalid file size");
                            }
                        } finally {
                            os.close();
                        }
                    } finally {
                        is.close();
                    }
                } finally {
                    conn.disconnect();
                }
            } catch (final Exception e) {
                synchronized (this) {
                    // make sure the worker has not been changed since we started
                    if (!Thread.currentThread().equals(worker))
                        return;
                    worker = null;
                    connection = null;
                }

                Exception exc;
                // Network-level exceptions are replaced by a DownloadException, and any other
                // exception is passed on unchanged.
                if (UnknownHostException.class.isInstance(e)
                        || BindException.class.isInstance(e)
                        || ConnectException.class.isInstance(e)
                        || MalformedURLException.class.isInstance(e)
                        || NoRouteToHostException.class.isInstance(e)
                        || PortUnreachableException.class.isInstance(e)
                        || ProtocolException.class.isInstance(e)
                        || SocketException.class.isInstance(e)
                        || SocketTimeoutException.class.isInstance(e)
                        || UnknownServiceException.class.isInstance(e)
                        || URISyntaxException.class.isInstance(e)) {

                    exc = new WirelessDictionary.DownloadException("Download Failed");
                } else {
                    exc = e;
                }
                exc.printStackTrace();
                Log.d("MSDICT", "Downloaded failed");
                DownloadManager.this.listener.onFailed(file, exc);
                return;
            }

            synchronized (this) {
                // Cleared so that a later start creates a new thread instead of only reporting
                // onStarted.
                worker = null;
                connection = null;
            }

            Log.d("MSDICT", "Downloaded finished");
            DownloadManager.this.listener.onFinished(file);
        }
    }

    ArrayList<DownloadTask> tasks;
    DownloadListener listener;

    public DownloadManager(DownloadListener listener) {
        tasks = new ArrayList<DownloadTask>();
        this.listener = listener;
    }

    DownloadTask findTask(File file) throws IOException {
        for (int i = 0; i < tasks.size(); i++) {
            DownloadTask task = tasks.get(i);
            // Compares canonical paths so different spellings of the same file match; this can
            // throw IOException.
            if (task.file.getCanonicalPath().equals(
                    file.getCanonicalPath())) {
                return task;
            }
        }
        return null;
    }

    public void startDownload(URL url, File file) throws IOException {
        // Does not check for an existing task on the same file. findTask then returns whichever of
        // them was added first.
        DownloadTask task;
        task = new DownloadTask(url, file);
        tasks.add(task);
        task.start();
    }

    public boolean resumeDownload(File file) throws IOException {
        // Returns false for an unknown file. Otherwise start either resumes a paused task or only
        // reports onStarted.
        DownloadTask task = findTask(file);

        if (task == null) {
            return false;
        }

        task.start();
        return true;
    }

    public void cancelAll() {
        // Workers stop at their next pause check, and partial files are kept on disk.
        pauseAll();
        tasks.clear();
    }

    public void pauseAll() {
        for (int i = 0; i < tasks.size(); i++) {
            tasks.get(i).pause();
        }
    }

    public void removeTask(File file) throws IOException {
        DownloadTask task = findTask(file);
        // Removes the task from the list without pausing it, so a running worker continues.
        if (task != null) {
            tasks.remove(task);
        }
    }
}
