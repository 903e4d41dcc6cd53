package com.fenlerel.msdict.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenlerel.msdict.index.RecordNotFoundException;
import com.fenlerel.stubs.RecordServer;
import com.fenlerel.stubs.RedirectServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WirelessDictionaryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private RecordServer server;
	private File served;
	private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws IOException
	{
		served = tmp.newFolder("served");
		// A copy is served, so tests can change its modification time without touching the sample.
		Files.copy(new File("stubs/data/sample.dic").toPath(), new File(served, "sample.dic").toPath());
		server = new RecordServer(served);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	private String url(String name)
	{
		return "http://localhost:" + server.getPort() + "/records/" + name + "?edition=1";
	}

	private WirelessDictionary open(String name) throws IOException
	{
		// Each download reports "ok" or its error into results.
		return new WirelessDictionary(url(name), new FileSystemCache(url(name), tmp.getRoot() + "/cache"),
				(source, error) -> results.add(error == null ? "ok" : error));
	}

	private Object fetch(WirelessDictionary dict, int id) throws Exception
	{
		dict.download(id);
		// poll gives null after 10 s, so a hung download fails the assertion instead of blocking
		// the test.
		return results.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void missingRecordIsFetchedOnceThenReadFromCache() throws Exception
	{
		WirelessDictionary dict = open("sample.dic");
		assertFalse(dict.hasRecord(1));
		assertEquals("ok", fetch(dict, 1));
		// One record is not the whole dictionary.
		assertFalse(dict.isComplete());
		// the record count the server gave is kept in the cache's HEADER file
		int count = new FileSystemCache(url("sample.dic"), tmp.getRoot() + "/cache").getRecordCount();
		for (int id = 0; id < count; id++)
			if (!dict.hasRecord(id))
				assertEquals("ok", fetch(dict, id));
		assertTrue(dict.isComplete());

		// With the server gone, the reopened dictionary must read everything from the cache.
		server.stop();
		WirelessDictionary reopened = open("sample.dic");
		assertTrue(reopened.isComplete());
		FileRecordStore local = new FileRecordStore(new File(served, "sample.dic"));
		for (int id = 0; id < count; id++)
		{
			byte[] expected = new byte[local.getRecordLength(id)];
			local.readRecord(id, 0, expected);
			byte[] cached = new byte[reopened.getRecordLength(id)];
			reopened.readRecord(id, 0, cached);
			assertArrayEquals(expected, cached);
		}
	}

	@Test
	public void askingTheLengthOfAMissingRecordLeavesItMissing() throws Exception
	{
		FileSystemCache cache = new FileSystemCache(url("sample.dic"), tmp.getRoot() + "/cache");
		// A missing record has length 0. Asking for the length does not fetch the record.
		assertEquals(0, cache.getRecordLength(1));
		assertFalse(cache.hasRecord(1));
	}

	@Test
	public void aRecordRedirectedToAnAddressWithoutTheRecordParameterIsFetchedThere() throws Exception
	{
		// the dictionary moved to where a record is asked as "?record=N"
		RedirectServer moved = new RedirectServer(0, uri -> "http://localhost:" + server.getPort()
				+ "/records/sample.dic?" + uri.substring(uri.lastIndexOf('&') + 1));
		try
		{
			String url = "http://localhost:" + moved.getPort() + "/records/sample.dic?edition=1";
			WirelessDictionary dict = new WirelessDictionary(url, new FileSystemCache(url, tmp.getRoot() + "/cache"),
					(source, error) -> results.add(error == null ? "ok" : error));
			assertEquals("ok", fetch(dict, 1));
			assertTrue(dict.hasRecord(1));
		}
		finally
		{
			moved.stop();
		}
	}

	@Test
	public void changedEditionClearsCacheAndRaisesRecordNotFound() throws Exception
	{
		WirelessDictionary dict = open("sample.dic");
		assertEquals("ok", fetch(dict, 1));
		File file = new File(served, "sample.dic");
		// A one-minute newer file is served as a new edition.
		file.setLastModified(file.lastModified() + 60000);

		// The next fetch sees the new edition, clears the cache and fails.
		assertTrue(fetch(dict, 2) instanceof RecordNotFoundException);
		assertFalse(dict.hasRecord(1));
		assertFalse(dict.hasRecord(2));
	}

	@Test
	public void wrongContentTypeOrNoNetworkFailsTheDownload() throws Exception
	{
		// an unknown dictionary gets text/plain instead of the msdict header type
		WirelessDictionary unknown = open("other.dic");
		assertTrue(fetch(unknown, 1) instanceof WirelessDictionary.DownloadException);
		assertFalse(unknown.hasRecord(1));

		server.stop();
		WirelessDictionary offline = open("sample.dic");
		assertTrue(fetch(offline, 1) instanceof WirelessDictionary.DownloadException);
		assertFalse(offline.hasRecord(1));
		// After a failure, no download is left running.
		assertFalse(offline.isDownloading());
	}
}
