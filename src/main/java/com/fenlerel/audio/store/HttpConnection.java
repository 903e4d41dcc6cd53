package com.fenlerel.audio.store;

import com.fenlerel.search.index.CacheConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Wraps one URLConnection; connect must be called before any other method.
 */
public class HttpConnection implements CacheConnection
{
  URLConnection connection;

  @Override
  public void connect(String url) throws IOException
  {
    URL location = new URL(url);
    URLConnection opened = location.openConnection();
    // Only the connect timeout is set; reads use the URLConnection default, which never times out.
    opened.setConnectTimeout(3000);
    opened.connect();
    // Kept only once connected, so that close after a failed connect does not connect again.
    connection = opened;
  }

  @Override
  public String getContentType() throws IOException
  {
    return connection.getContentType();
  }

  @Override
  public InputStream openStream() throws IOException
  {
    return connection.getInputStream();
  }

  @Override
  public void close() throws IOException
  {
    // Closes the response stream taken from the connection; one that never connected has none.
    if (connection != null)
      connection.getInputStream().close();
  }
}
