/*
 * Supplies sockets that allow only TLSv1.2 by wrapping the platform's default HTTPS socket
 * factory, and finds where a URL finally leads by following its HTTP redirects in the background.
 * Each createSocket overload forwards to the wrapped factory and passes the socket it gets through
 * enableTls. resolveRedirects opens one connection per hop, with automatic redirects turned off,
 * and hands the last URL it reached to the listener on the main thread.
 */
package com.fenlerel.net.tls;

import android.os.AsyncTask;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory
{
    private static final String[] tlsProtocols = { "TLSv1.2" };

    /**
     * Taken from the default factory when the instance is created; every overload below forwards
     * to it.
     */
    SSLSocketFactory delegate = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Override
    public String[] getDefaultCipherSuites()
    {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return delegate.getSupportedCipherSuites();
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes that socket.
     */
    @Override
    public Socket createSocket(
        Socket socket,
        String host,
        int port,
        boolean autoClose) throws IOException
    {
        return enableTls(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(
        String host,
        int port) throws IOException, UnknownHostException
    {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(
        String host,
        int port,
        InetAddress localHost,
        int localPort) throws IOException, UnknownHostException
    {
        return enableTls(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(
        InetAddress host,
        int port) throws IOException
    {
        return enableTls(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(
        InetAddress address,
        int port,
        InetAddress localAddress,
        int localPort) throws IOException
    {
        return enableTls(delegate.createSocket(address, port, localAddress, localPort));
    }

    /**
     * setEnabledProtocols replaces the whole enabled list, so TLSv1.2 is the only protocol left; a
     * socket that is not an SSLSocket is returned unchanged.
     */
    private Socket enableTls(Socket socket)
    {
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(tlsProtocols);
        }

        return socket;
    }

    public static void configureConnection(
            URLConnection connection)
    {
        boolean isHttps = connection instanceof HttpsURLConnection;
    }

    public interface RedirectListener
    {
        void onResolved(String url);
    }

    /** Follows the redirects of a URL in the background and reports the final URL. */
    public static void resolveRedirects(@NonNull String url, @NonNull final RedirectListener listener)
    {
        // Runs on the thread pool executor, so it does not wait in line behind other AsyncTasks
        // that use the serial executor.
        new AsyncTask<String, Object, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                // params[0] is the url passed to executeOnExecutor below.
                String current = params[0];
                Set<String> visited = new HashSet<>();

                try {
                    for (; ;) {
                        visited.add(current);
                        URL url = new URL(current);
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        configureConnection(conn);

                        conn.setReadTimeout(10000 /*milliseconds*/);
                        conn.setConnectTimeout(15000 /* milliseconds */);
                        conn.setInstanceFollowRedirects(false);   // Redirects are followed below

                        // Asking for the response code is what sends the request and reads the
                        // status line.
                        int response = conn.getResponseCode();
                        boolean isRedirect = (response == HttpURLConnection.HTTP_MOVED_TEMP
                                || response == HttpURLConnection.HTTP_MOVED_PERM || response == HttpURLConnection.HTTP_SEE_OTHER);

                        if (isRedirect) {
                            String newUrl = conn.getHeaderField("Location");
                            // A missing Location or one leading back to a URL already visited ends
                            // the loop, stopping a redirect to itself and longer cycles.
                            if (newUrl != null && !visited.contains(new URL(url, newUrl).toString())) {
                                current = new URL(url, newUrl).toString();
                                continue;
                            }
                        }

                        // A status other than 301, 302 or 303, error codes included, ends the walk
                        // at the current URL.
                        return current;
                    }
                } catch (Throwable e) {}

                // Reached when a hop throws; the last URL reached is returned, so if the second
                // hop fails, the first redirect target is reported.
                return current;
            }

            @Override
            protected void onPostExecute(String s)
            {
                deliverResult(s);
            }

            // Called from onPostExecute, so the listener runs on the main thread.
            protected void deliverResult(String s)
            {
                super.onPostExecute(s);
                listener.onResolved(s);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
}
