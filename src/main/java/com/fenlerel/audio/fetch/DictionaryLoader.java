package com.fenlerel.audio.fetch;

import com.fenlerel.debug.DebugLog;
import com.fenlerel.msdict.index.DictionaryReadException;
import com.fenlerel.msdict.viewer.download.DictionaryBase;
import com.fenlerel.search.index.CacheConnection;
import com.fenlerel.search.index.CacheException;
import com.fenlerel.search.index.CacheStore;
import com.fenlerel.search.index.WordIndex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DictionaryLoader {
  /** Audio server URL whose index is being loaded. */
  protected String url;

  /** Request being performed. */
  protected CacheRequest request;

  /** Indexing task. */
  protected Thread thread;

  /** Loaded page index. */
  protected PageIndex result;

  /** Current viewer. */
  protected DictionaryBase viewer;

  /** Busy status.  True while the downloaded word list is being read. */
  protected boolean busy = false;

  /** Start loading the index for a base URL, using the full set of request options. */
  public void loadIndexWithOptions(DictionaryBase viewer, String baseUrl,
      short publisherId, short productId,
      short siteId, short bundleId, int version, String languageId) {
    CacheRequest request = new FullUrlBuilder(baseUrl, languageId,
        publisherId, productId, siteId, bundleId, version);

    loadFromRequest(viewer, request, baseUrl);
  }

  /** Start loading the index for a base URL. */
  public void loadIndex(DictionaryBase viewer, String baseUrl) {
    CacheRequest request = new SimpleUrlBuilder(baseUrl);

    loadFromRequest(viewer, request, baseUrl);
  }

  /** Take the index of a URL from the cache, or start downloading it. */
  protected void loadFromRequest(DictionaryBase viewer, CacheRequest request,
      String url) {
    WordIndex index = null;

    try {
      try {
        index = viewer.getCacheManager().openIndex(url);
      } catch (IOException e) {
        // Not in the cache yet.
      }

      CacheStore store = viewer.getCacheManager().openAscFile(url);

      if (index != null) {
        // The index is already cached.
        if (index.isEmpty()) {
          // An empty cached index is the server's empty list: no download is started for it, and
          // nothing is loading.
          this.busy = false;
        } else {
          this.busy = false;
          result = new PageIndex(index, store.readAll());

          // A non-empty cached index is used at once and no thread is started, so viewer, request
          // and url keep their earlier values.
          return;
        }
      } else {
        // These fields must be set before the thread starts, because onLoaded reads viewer and
        // url from the loader thread.
        this.viewer = viewer;
        this.request = request;
        this.url = url;

        store.delete();
        startLoadThread(request, store);
      }
    } catch (IOException e) {
      viewer.onResult(e);
    } catch (CacheException e) {
      viewer.onResult(e);
    } catch (DictionaryReadException e) {
      viewer.onResult(e);
    }
  }

  /** Called by the thread when the operation has been carried out. */
  void onLoaded(InputStream index, byte[] store, Throwable error) {
    // Cleared first so that isLoading turns false even when opening the index fails below.
    this.thread = null;

    if (index != null && error == null) {
      try {
        WordIndex wordIndex = this.viewer.getCacheManager().createIndex(this.url, index);

        this.result = new PageIndex(wordIndex, store);
      } catch (IOException e) {
        error = e;
      } catch (CacheException e) {
        error = e;
      } catch (DictionaryReadException e) {
        error = e;
      }
    }

    // reportError is called on every completion, with null when the load succeeded.
    if (this.viewer != null) {
      this.viewer.onResult(error);
    }
  }

  /** Check if this download task is still running.  */
  boolean isLoading() {
    return this.thread != null;
  }

  /** Setup the downloading thread. */
  void startLoadThread(CacheRequest request, CacheStore store) {
    DebugLog.check(thread == null);

    class LoadTask implements Runnable {
      private DictionaryBase viewer;
      private CacheRequest request;
      private CacheStore store;

      LoadTask(DictionaryBase viewer,
          CacheRequest request,
          CacheStore store) {
        this.viewer = viewer;
        this.request = request;
        this.store = store;
      }

      public void run() {
        String primaryUrl = this.request.buildStrcmpUrl();

        InputStream body = null;
        byte[] refs = null;
        CacheConnection connection = null;

        try {
          connection = this.viewer.getConnectionFactory().createSource();
          connection.connect(primaryUrl);

          HttpResponseInfo sorted = new HttpResponseInfo(connection.getContentType());
          if (sorted.isMissing()) {
            // A missing primary response ends the task here, so the fallback URL is never
            // requested.
            onLoaded(null, null, new CacheException(4));
            return;
          }

          if (sorted.isStrcmpData()) {
            body = connection.openStream();
            byte[] b = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Prepend the "SORTRSCS" header to the downloaded data.
            // The eight header bytes go in before the body, so the body starts at offset 8 of
            // refs.
            baos.write(new byte[]{'S', 'O', 'R', 'T', 'R', 'S', 'C', 'S'});

            // The loop starts with n at 0, so the first write is empty and every later write holds
            // the bytes of the previous read.
            for (int n = 0; n != -1; ) {
              baos.write(b, 0, n);
              n = body.read(b);
            }

            refs = baos.toByteArray();
            // A body shorter than eight bytes is compared whole.
            DebugLog.check("SORTRSCS".compareTo(
                new String(refs, 8, Math.min(8, refs.length - 8))) != 0);

            store.writeAll(refs);
          }
          connection.close();
        } catch (IOException e) {
          onLoaded(null, null, e);
          return;
        } finally {
          release(connection);
        }

        String secondaryUrl = this.request.buildAudioListUrl();

        Throwable error = null;
        ByteArrayOutputStream index = null;

        try {
          connection = this.viewer.getConnectionFactory().createSource();
          connection.connect(secondaryUrl);

          // Set before the response is read, and cleared below whatever the response.
          busy = true;

          HttpResponseInfo unsorted = new HttpResponseInfo(connection.getContentType());
          if (unsorted.isMissing()) {
            throw new CacheException(4);
          } else if (unsorted.isPlainText()) {
            unsorted.readBodyAsError(connection);
          } else if (unsorted.isAudioList()) {
            body = connection.openStream();
            index = readAll(body);
            busy = false;
          } else if (unsorted.isEmptyList()) {
            // An empty list drops the cached entry for the loader's url, and onLoaded then gets a
            // null index.
            this.viewer.getCacheManager().initIndex(DictionaryLoader.this.url);
          } else {
            throw new CacheException(5);
          }

          connection.close();
        } catch (IOException e) {
          error = new CacheException(7, e.getMessage());
        } catch (CacheException e) {
          error = e;
        } finally {
          busy = false;
          release(connection);
          // Close the stream only when no load is in progress.
          if (body != null && !isLoading()) {
            try {
              body.close();
            } catch (IOException ex) {
              error = new CacheException(
                  7, ex.getMessage());
            }
          }
        }

        // The sorted references are passed only together with a downloaded index; otherwise
        // onLoaded gets nulls plus the error.
        if (index != null) {
          onLoaded(new ByteArrayInputStream(index.toByteArray()), refs, error);
        } else {
          onLoaded(null, null, error);
        }
      }
    }

    LoadTask task = new LoadTask(this.viewer, request, store);

    this.thread = new Thread(task);
    // Minimum priority keeps the download from competing with the UI thread.
    this.thread.setPriority(Thread.MIN_PRIORITY);
    this.thread.start();
  }

  /** Read a stream to the end as an array of bytes. */
  ByteArrayOutputStream readAll(InputStream body)
      throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] b = new byte[4096];

    for (int n = 0; n != -1; ) {
      baos.write(b, 0, n);
      n = body.read(b);
    }

    // The stream is closed here, so callers must not read from it again.
    body.close();

    return baos;
  }

  /** Close a request's connection, whatever became of the request. */
  void release(CacheConnection connection) {
    try {
      connection.close();
    } catch (IOException e) {
      // A failure to close changes no result.
    }
  }

  /** Lookup status of a word: 1 while loading, 2 if no index is loaded, else its page. */
  public int lookupStatus(String word) {
    // Loading takes precedence over an earlier result, so a stale page is never returned during a
    // download.
    if (this.isLoading() || this.busy) {
        return 1;
    }

    if (this.result == null) {
      return 2;
    }

    return this.result.lookup(word);
  }
}
