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
  /** Word being loaded. */
  protected String word;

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

  /** Start loading the index for a word, using the full set of request options. */
  public void loadWordWithOptions(DictionaryBase viewer, String entry,
      short origDictCode, short origVersion,
      short targetDictCode, short langCode, int numRelatedWords, String uiLanguage) {
    CacheRequest request = new FullUrlBuilder(entry, uiLanguage,
        origDictCode, origVersion, targetDictCode, langCode, numRelatedWords);

    loadFromRequest(viewer, request, entry);
  }

  /** Start loading the index for a word. */
  public void loadWord(DictionaryBase viewer, String word) {
    CacheRequest request = new SimpleUrlBuilder(word);

    loadFromRequest(viewer, request, word);
  }

  /** Take the index of an entry from the cache, or start downloading it. */
  protected void loadFromRequest(DictionaryBase viewer, CacheRequest request,
      String entry) {
    WordIndex index = null;

    try {
      try {
        index = viewer.getCacheManager().openIndex(entry);
      } catch (IOException e) {
        // Not in the cache yet.
      }

      CacheStore store = viewer.getCacheManager().openAscFile(entry);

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
          // and word keep their earlier values.
          return;
        }
      } else {
        // These fields must be set before the thread starts, because onLoaded reads viewer and
        // word from the loader thread.
        this.viewer = viewer;
        this.request = request;
        this.word = entry;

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
        WordIndex wordIndex = this.viewer.getCacheManager().createIndex(this.word, index);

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

        InputStream column = null;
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
            column = connection.openStream();
            byte[] b = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // Prepend the "SORTRSCS" header to the downloaded data.
            byte s = 'S', o = 'O', r = 'R', t = 'T', R = 'R', S = 'S', C = 'C', c = 'S';
            // The eight header bytes go in before the body, so the body starts at offset 8 of
            // refs.
            baos.write(new byte[]{s, o, r, t, R, S, C, c});

            // The loop starts with n at 0, so the first write is empty and every later write holds
            // the bytes of the previous read.
            for (int n = 0; n != -1; ) {
              baos.write(b, 0, n);
              n = column.read(b);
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
            column = connection.openStream();
            index = readAll(column);
            busy = false;
          } else if (unsorted.isEmptyList()) {
            // An empty list drops the cached entry for the loader's word, and onLoaded then gets a
            // null index.
            this.viewer.getCacheManager().initIndex(DictionaryLoader.this.word);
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
          if (column != null && !isLoading()) {
            try {
              column.close();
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
  ByteArrayOutputStream readAll(InputStream column)
      throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] b = new byte[4096];

    for (int n = 0; n != -1; ) {
      baos.write(b, 0, n);
      n = column.read(b);
    }

    // The stream is closed here, so callers must not read from it again.
    column.close();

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
