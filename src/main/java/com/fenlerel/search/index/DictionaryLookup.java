/*
 * Sends word fetches to the current Searcher and status lookups to a DictionaryLoader; prepare and
 * refresh set both up from the same dictionary file.
 */
package com.fenlerel.search.index;

import com.fenlerel.msdict.viewer.download.DictionaryBase;
import com.fenlerel.audio.fetch.AudioDownloader;
import com.fenlerel.audio.fetch.DictionaryLoader;

/**
 * Utility class around a Searcher and a DictionaryLoader. Provides an interface
 * for easier initialization, using a DictionaryBase object as main parameter.
 */
public class DictionaryLookup {
  protected Searcher searcher;

  /**
   * Created eagerly, so match works before prepare; searcher stays null until prepare or refresh,
   * and search and update do nothing while it is null.
   */
  protected DictionaryLoader matcher = new DictionaryLoader();

  public void search(DictionaryBase dict, String word) {
    if (searcher != null) {
      try {
        searcher.fetch(dict, word);
      } catch (CacheException e) {
        dict.onResult(e);
      }
    }
  }

  public int match(String word) {
    if (matcher != null) {
      return matcher.lookupStatus(word);
    }

    // Returned only if a subclass sets the matcher to null.
    return 1;
  }

  public void update(SearchUpdate updater) {
    if (searcher != null) {
      searcher.setOutput(updater);
    }
  }

  public void prepare(DictionaryBase dict, String file, short order,
      short fieldCount, short dictCount, short dictId, int flags, String ext)
      throws Exception {
    // Cleared first, so if createCustom returns null or throws, no Searcher from an earlier
    // dictionary stays in place.
    searcher = null;

    AudioDownloader downloader = AudioDownloader.createCustom(dict, file,
        order, fieldCount, dictCount, dictId, flags, ext);
    if (downloader != null) {
      searcher = downloader;
    }

    matcher.loadIndexWithOptions(dict, file, order, fieldCount, dictCount,
        dictId, flags, ext);
  }

  public void refresh(DictionaryBase dict, String file) throws Exception {
    // The Searcher is always replaced; the probe lookup runs only if a Searcher existed before the
    // refresh.
    boolean wasWorking = searcher != null;
    searcher = AudioDownloader.createDefault(dict, file);
    matcher.loadIndex(dict, file);

    if (wasWorking) {
      match("absurdalny");
    }
  }
}
