package com.fenlerel.net.tls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

public class TlsSocketFactoryTest
{
	@Test
	public void aNewFactoryLayersTls12OverAConnectedSocket() throws Exception
	{
		TlsSocketFactory factory = new TlsSocketFactory();
		assertTrue(factory.getSupportedCipherSuites().length > 0);
		InetAddress local = InetAddress.getLoopbackAddress();
		// Port 0 takes a free port, and a backlog of 1 is enough for the single connection. The
		// layered socket must enable TLSv1.2 alone.
		try (ServerSocket listener = new ServerSocket(0, 1, local);
				Socket plain = new Socket(local, listener.getLocalPort());
				Socket tls = factory.createSocket(plain, "localhost", listener.getLocalPort(), true))
		{
			assertArrayEquals(new String[] { "TLSv1.2" }, ((SSLSocket) tls).getEnabledProtocols());
		}
	}
}
