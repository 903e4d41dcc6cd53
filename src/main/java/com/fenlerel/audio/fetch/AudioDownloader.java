/*
 * Downloads a word's pronunciation as a WAV file into a per-dictionary cache directory and streams
 * it into the SearchUpdate set by setOutput, or asks that output to play the cached copy when the
 * file already exists. Both constructors pick a URL builder (short or long query form) over the
 * same base URL and create the wav directory through the callback's cache manager. fetch checks
 * the word, waits on a busy flag shared by every instance, then plays from cache or starts a
 * background thread that copies the HTTP body into the output. That thread clears busy and reports
 * success or failure to the callback through notifyResult.
 */
package com.fenlerel.audio.fetch;

import com.fenlerel.search.index.CacheConnection;
import com.fenlerel.search.index.CacheException;
import com.fenlerel.search.index.SearchUpdate;
import com.fenlerel.search.index.Searcher;
import com.fenlerel.msdict.viewer.download.DictionaryBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AudioDownloader implements Searcher
{
  /**
   * Chosen by the constructor; fetch calls buildPlayUrl on it with the "=wav&" format.
   */
  protected CacheRequest urlBuilder;
  /**
   * Must be set through setOutput before fetch, which otherwise throws CacheException(1); the
   * download thread writes into it.
   */
  protected SearchUpdate output = null;
  /**
   * The current download thread, set by startDownload and cleared in notifyResult.
   */
  protected Thread thread;
  /**
   * Replaced with the dictionary passed to each fetch; notifyResult reports the outcome to it.
   */
  protected DictionaryBase callback;
  /**
   * Feeds both the URL builder and the cache manager, which derives the wav directory from it.
   */
  protected String baseUrl;

  /**
   * Static, so it is shared across all instances; set in fetch just before a download starts and
   * cleared on the download thread when it ends.
   */
  protected static volatile boolean busy; // one file downloaded at a time

  public AudioDownloader(DictionaryBase c, String baseUrl) throws IOException
  {
    callback = c;
    this.baseUrl = baseUrl;
    urlBuilder = new SimpleUrlBuilder(baseUrl);
    ensureDirectory();
  }

  public AudioDownloader(DictionaryBase c, String baseUrl, short publisherId, short productId, // identify dictionary + release info to use in the download requests
                         short siteId, short bundleId, int version,
                         String languageId) throws IOException
  {
    callback = c;
    this.baseUrl = baseUrl;
    urlBuilder = new FullUrlBuilder(baseUrl, languageId, publisherId, productId, siteId, bundleId, version);
    ensureDirectory();
  }

  // long url for wav requests
  public static AudioDownloader createCustom(DictionaryBase c, String baseUrl, short publisherId, short productId, // identify dictionary + release info to use in the download requests
                                             short siteId, short bundleId, int version,
                                             String languageId) throws IOException
  {
    return new AudioDownloader(c, baseUrl, publisherId, productId, siteId, bundleId, version, languageId);
  }

  // short url for wav requests
  public static AudioDownloader createDefault(DictionaryBase c, String baseUrl) throws IOException
  {
    return new AudioDownloader(c, baseUrl);
  }

  private void ensureDirectory() throws IOException
  {
    // create the audio folders, if they don't exist
    callback.getCacheManager().createWavDir(baseUrl);
  }

  @Override
  public void setOutput(SearchUpdate output)
  {
    this.output = output;
  }

  @Override
  public void fetch(DictionaryBase c, String word) throws CacheException
  {
    this.callback = c;
    if (output == null)
      throw new CacheException(1);

    // wavPath is a plain concatenation, so the directory path must end with a separator, as the
    // "wav/" path from AudioStoreManager's getWavDirPath does.
    String wavDir = callback.getCacheManager().getWavDirPath(baseUrl);
    String wavPath = wavDir + word;
    final String wavFile = wavPath + ".wav";

    boolean inside;
    try
    {
      inside = isInsideDir(wavDir, wavFile);
    }
    catch (IOException exc)
    {
      throw new CacheException(3, exc.getMessage());
    }
    // Example: with wavDir "C/wav/", the word "cat" gives "C/wav/cat.wav", whose parent is the wav
    // directory, so it passes; "../cat" resolves to "C/cat.wav" and is rejected.
    if (!inside)
      throw new CacheException(3, "Invalid word: " + word);

    // Spins on the calling thread until the running download, from any instance, clears busy.
    while (busy)
    {
      // wait your turn
    }

    if (callback.getCacheManager().fileExists(wavFile))
    {
      // WAV already cached, use the cache directly instead of the http request
      output.play(wavFile);
      // Only the cache-hit path reports here; a download reports later from the worker thread
      // through notifyResult.
      if (c != null)
        c.onResult(null);
    }
    else
    {
      // Set before the thread starts so other fetch calls wait; the worker clears it in its final
      // block.
      busy = true;

      // The "=wav&" argument completes the builders' "outFmt" parameter, giving
      // "outFmt=wav&wordId=...".
      String url = urlBuilder.buildPlayUrl("=wav&", word);
      // A fresh connection for each download, handed to the worker, which closes it.
      CacheConnection source = c.getConnectionFactory().createSource();

      startDownload(source, url, wavFile);
    }
  }

  /**
   * Starts the download on a new maximum-priority thread and returns at once; the outcome reaches
   * the callback through notifyResult.
   */
  void startDownload(final CacheConnection source, final String url, final String fileName)
  {
    class RunFetch implements Runnable
    {
      CacheConnection source;
      String url;
      String fileName;

      RunFetch(CacheConnection source, String url, String fileName)
      {
        this.source = source;
        this.url = url;
        this.fileName = fileName;
      }

      @Override
      public void run()
      {
        InputStream input = null;
        CacheException failure = null;

        try
        {
          // The connection and content type are checked before the output is opened, so a rejected
          // response leaves no file behind.
          source.connect(url);

          HttpResponseInfo info = new HttpResponseInfo(source.getContentType());

          // A null content type and any type other than WAV or plain text both end with
          // CacheException(4).
          if (info.isMissing())
            throw new CacheException(4);
          if (info.isWav())
          {
            // proceed to final destination
          }
          else if (info.isPlainText()) // error message
          {
            // Once the body has been read, readBodyAsError throws CacheException(8) carrying the
            // server's text, which the catch below records as the failure.
            info.readBodyAsError(source);
          }
          else
          {
            throw new CacheException(4);
          }

          // proceed to download wav
          input = source.openStream();

          int read = 0;
          byte[] buffer = new byte[4096];

          // open must come before write and finish; with AudioPlayer, finish also plays the file.
          output.open(fileName);

          // Copies in 4096-byte chunks until read returns -1; only the bytes actually read are
          // passed on.
          while (read != -1)
          {
            read = input.read(buffer);
            if (read != -1)
              output.write(buffer, read);
          }
          output.finish();
        }
        catch (IOException exc)
        {
          // IO errors become CacheException(3) keeping the message; a CacheException from the
          // response check or the output passes through unchanged.
          failure = new CacheException(3, exc.getMessage());
        }
        catch (CacheException exc)
        {
          failure = exc;
        }
        finally
        {
          // Closing happens in nested blocks so that busy is cleared and the result reported even
          // when a close throws.
          try
          {
            if (input != null)
            {
              try
              {
                input.close();
              }
              catch (IOException exc)
              {
                if (failure != null)
                  failure = new CacheException(3, exc.getMessage());
              }
            }
            try
            {
              source.close();
            }
            catch (IOException exc)
            {
              if (failure != null)
                failure = new CacheException(3, exc.getMessage());
            }
          }
          catch (Exception exc)
          {
            if (failure != null)
              failure = new CacheException(3, exc.getMessage());
          }
          finally
          {
            // Cleared before notifying so a callback that starts another fetch does not wait on
            // this download.
            busy = false;
            notifyResult(failure);
          }
        }
      }
    }
    thread = new Thread(new RunFetch(source, url, fileName));
    thread.setPriority(Thread.MAX_PRIORITY);
    thread.start();
  }

  /**
   * Canonicalizes both paths, resolving "." and ".." (and symbolic links where the platform
   * supports them), then walks up from the file's parent; returns true once an ancestor equals the
   * directory, false after passing the root.
   */
  private static boolean isInsideDir(String dir, String path) throws IOException
  {
    File base = new File(dir).getCanonicalFile();
    File parent = new File(path).getCanonicalFile().getParentFile();
    while (parent != null)
    {
      if (parent.equals(base))
        return true;
      parent = parent.getParentFile();
    }
    return false;
  }

  void notifyResult(Throwable err)
  {
    // Runs on the download thread; with a null callback the outcome is dropped.
    thread = null;    
    if (callback != null)
      callback.onResult(err);
  }
}
