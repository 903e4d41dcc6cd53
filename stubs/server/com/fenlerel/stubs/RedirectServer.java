package com.fenlerel.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.UnaryOperator;

/**
 * Stand-in for a site whose pages moved, on localhost (at the given port, or one chosen at run time
 * for 0): every request is answered with a redirect (302) to the Location that the given function
 * makes of the request's path and query.
 */
public class RedirectServer
{
	private final HttpServer server;

	public RedirectServer(int port, UnaryOperator<String> location) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", ex -> {
			ex.getResponseHeaders().set("Location", location.apply(ex.getRequestURI().toString()));
			RecordServer.send(ex, 302, "text/plain", new byte[0]);
		});
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}
}
