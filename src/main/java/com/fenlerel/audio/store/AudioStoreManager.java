/*
 * Maps cache URLs to directories under the configured cache root and opens or creates the AWL
 * index, the ASC blob file and the wav directory there. Every URL-based method goes through
 * resolvePath, so they agree on one directory per URL.
 */
package com.fenlerel.audio.store;

import com.fenlerel.search.index.CacheException;
import com.fenlerel.search.index.CacheBackend;
import com.fenlerel.search.index.CacheStore;
import com.fenlerel.search.index.WordIndex;
import com.fenlerel.msdict.download.FileSystemCache;
import com.fenlerel.msdict.viewer.download.DictionaryConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AudioStoreManager implements CacheBackend
{
  /**
   * Created by the first getInstance call; later settings are ignored until reset clears it.
   */
  private static AudioStoreManager instance;
  private DictionaryConfig settings;


  public static AudioStoreManager getInstance(DictionaryConfig settings)
  {
    if (instance == null)
      instance = new AudioStoreManager(settings);
    return instance;
  }

  public AudioStoreManager(DictionaryConfig settings)
  {
    this.settings = settings;
  }

  @Override
  public WordIndex openIndex(String url) throws IOException, CacheException
  {
    String location = resolvePath(url);
    // Returns null when no AWL.dat exists at the location.
    return AwlFile.openIfExists(location);
  }

  @Override
  public CacheStore openAscFile(String url) throws IOException
  {
    String location = resolvePath(url);

    return new AscFile(location);
  }

  @Override
  public WordIndex createIndex(String url, InputStream input) throws IOException, CacheException
  {
    String location = resolvePath(url);

    return new AwlFile(location, input);
  }

  @Override
  public void initIndex(String url) throws IOException, CacheException
  {
    String location = resolvePath(url);

    AwlFile.initFile(location);
  }

  @Override
  public void createWavDir(String url) throws IOException
  {
    String location = resolvePath(url);
    // Matches getWavDirPath, which appends the same "wav/" suffix.
    location += "wav/";

    File dir = new File(location);
    dir.mkdirs();
  }

  @Override
  public boolean fileExists(String path)
  {
    // Takes a file path, not a URL, and does not pass through resolvePath.
    File file = new File(path);
    return file.exists();
  }

  @Override
  public String getWavDirPath(String url)
  {
    String path = resolvePath(url);
    path += "wav/";
    return path;
  }

  public static void reset()
  {
    instance = null;
  }

  private String resolvePath(String url)
  {
    String label = FileSystemCache.toDirName(url);
    String path = settings.getCacheRoot() + label;

    // Each ".." pair in the whole path, cache root included, becomes "." in one left-to-right
    // pass, e.g. "a..b" becomes "a.b".
    return path.replace("..", ".");
  }
}
