/*
 * Hands out a new HttpConnection for each createSource call from a lazily created shared factory;
 * reset drops that factory so the next getInstance builds another.
 */
package com.fenlerel.audio.store;

import com.fenlerel.search.index.CacheConnection;
import com.fenlerel.search.index.IndexStore;

public class HttpConnectionFactory implements IndexStore
{
  private static HttpConnectionFactory instance;

  public static HttpConnectionFactory getInstance()
  {
    if (instance == null)
      instance = new HttpConnectionFactory();
    return instance;
  }

  private HttpConnectionFactory()
  {
    
  }

  @Override
  public CacheConnection createSource()
  {
    // Each caller gets its own unconnected connection.
    return new HttpConnection();
  }

  public static void reset()
  {
    instance = null;
  }
}
