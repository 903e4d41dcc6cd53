package com.fenlerel.msdict.viewer.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenlerel.format.HtmlNode;
import com.fenlerel.msdict.download.WirelessDictionary;
import com.fenlerel.msdict.index.RecordNotFoundException;
import com.fenlerel.msdict.location.Location;
import com.fenlerel.msdict.location.MutableLocation;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.msdict.viewer.DownloadService;
import com.fenlerel.stubs.RecordServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The catalog's sample dictionary, opened, looked up and downloaded the way the app does it. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryManagerTest
{
	/**
	 * Relative paths, resolved against the working directory of the test run.
	 */
	static final File SAMPLE = new File("stubs/data/sample.dic"), OTHER = new File("stubs/data/sample-de.dic");
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	final Context context = RuntimeEnvironment.getApplication();
	RecordServer server;
	File served, cache;
	DictionaryManager dm;
	final StringBuilder runs = new StringBuilder();

	/** A record server of the catalog's dictionaries, and a fresh manager whose catalog points at it. */
	void serveSample() throws IOException
	{
		served = tmp.newFolder();
		Files.copy(SAMPLE.toPath(), new File(served, "sample.dic").toPath());
		Files.copy(OTHER.toPath(), new File(served, "sample-de.dic").toPath());
		server = new RecordServer(served);
		// The server address is set before the manager is made below, so its catalog points at
		// this server.
		System.setProperty(DictionaryInfo.SERVER_PROPERTY, "localhost:" + server.getPort());
		// Clearing the singleton makes getInstance build a manager for this test instead of
		// reusing one from an earlier test.
		DictionaryManager.sInstance = null;
		dm = DictionaryManager.getInstance(context);
		cache = tmp.newFolder();
		// Each test gets an empty cache of its own, so records are first fetched from the server.
		dm.engine.setCacheDir(cache.getPath());
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/**
	 * Keeps what each callback delivered. onStart and onComplete append "(" and ")" to runs, so
	 * the order in which requests ran can be read back.
	 */
	class Lookup extends PreviewRequest
	{
		HtmlNode node;
		String word, missing;
		Throwable error;
		boolean done;

		Lookup(String query)
		{
			super(query);
		}

		@Override
		protected Context getContext()
		{
			return context;
		}

		@Override
		public void onNodeLoaded(String url, HtmlNode node, String base)
		{
			this.node = node;
		}

		@Override
		public void onTextLoaded(String text)
		{
			word = text;
		}

		@Override
		public void onWordNotFound(String word)
		{
			missing = word;
		}

		@Override
		public void onError(Throwable error)
		{
			this.error = error;
		}

		@Override
		public void onStart()
		{
			runs.append('(');
		}

		@Override
		public void onComplete()
		{
			runs.append(')');
			// done is set last, so a waiter that sees it also sees the ")".
			done = true;
		}
	}

	/**
	 * The sample dictionary's address for an EXIST lookup of the word.
	 */
	static String find(String word)
	{
		MutableLocation loc = new MutableLocation();
		loc.setText(word);
		loc.setMethod(Location.EXIST);
		return "sample?" + loc;
	}

	/**
	 * Polls for up to 10 seconds and idles the main looper on each round, so callbacks posted
	 * there run. It fails with "timed out" when the time runs out.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Enqueues one lookup and returns it once it completes.
	 */
	Lookup run(String query) throws InterruptedException
	{
		Lookup r = new Lookup(query);
		dm.enqueue(r);
		await(() -> r.done);
		return r;
	}

	@Test
	public void opensTheCatalogsDictionaryAndLooksWordsUpOneAtATime() throws Exception
	{
		serveSample();
		// The empty query only opens the catalog's default dictionary.
		Lookup open = new Lookup(""), cheese = new Lookup(find("cheese")), none = new Lookup(find("zebra")),
			form = new Lookup(find("mice"));
		dm.enqueue(open);
		dm.enqueue(cheese);
		dm.enqueue(none);
		dm.enqueue(form);
		await(() -> open.done && cheese.done && none.done && form.done);
		// "()()()()" means each request started only after the previous one completed. Two
		// requests running at once would show "((".
		assertEquals("()()()()", runs.toString());
		assertTrue(dm.isReady());
		assertEquals("sample", dm.getDefaultDictionaryId());
		assertEquals("<body><p>cheese</p><p>der Käse</p></body>", cheese.node.toString());
		assertEquals("cheese", cheese.word);
		assertEquals("zebra", none.missing);
		assertNull(none.node);
		// The form "mice" leads to its headword "mouse".
		assertEquals("mouse", form.word);
		assertEquals(32, dm.getWordCount());
		assertEquals("Sample English-German Dictionary", dm.getDictionaryTitle());
	}

	@Test
	public void aRequestTakenOffWhileItRunsHoldsTheNextOneUntilTheEngineIsDone() throws Exception
	{
		serveSample();
		Lookup first = new Lookup(find("cheese")), next = new Lookup(find("mice"));
		// an unfinished request holds the server, so the first lookup waits for its records
		try (Socket stall = new Socket("localhost", server.getPort()))
		{
			stall.getOutputStream().write("GET /records/sample.dic HTTP/1.1\r\n".getBytes());
			// Gives the server time to take the stalled connection before the lookup opens its
			// own.
			Thread.sleep(200);
			dm.enqueue(first);
			await(() -> runs.length() == 1);
			// The request is taken off after it has started, so it never gets its ")".
			dm.dequeue(first);
			dm.enqueue(next);
			shadowOf(Looper.getMainLooper()).idle();
			// The next request stays held while the engine still works for the removed one.
			assertEquals("(", runs.toString());
		}
		await(() -> next.done);
		// When the socket closes the stall ends. The removed request finishes silently, and only
		// then does the next one run.
		assertEquals("(()", runs.toString());
		assertEquals("mouse", next.word);
	}

	@Test
	public void recordsMissingFromTheCacheAreFetchedThenReadFromIt() throws Exception
	{
		serveSample();
		assertNull(run(find("cheese")).error);
		File records = new File(cache, "sample");
		assertTrue(new File(records, "HEADER").isFile());
		assertTrue(new File(records, "REC_0").isFile());
		// Only the looked-up records are cached, so the dictionary is not yet installed.
		assertFalse(dm.isInstalled());

		server.stop();
		// With the server gone and the lookup cleared, the second lookup can only be answered from
		// the cache.
		dm.clearLookup();
		Lookup again = run(find("cheese"));
		assertEquals("<body><p>cheese</p><p>der Käse</p></body>", again.node.toString());
	}

	/** The download service's broadcasts: the size to download, then the end of the download. */
	List<Intent> listen()
	{
		List<Intent> broadcasts = new ArrayList<>();
		IntentFilter filter = new IntentFilter("com.fenlerel.msdict.intent.action.DB_SIZE");
		filter.addAction("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED");
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
		return broadcasts;
	}

	@Test
	public void aDownloadPausedAndResumedIsOpenedInsteadOfTheServer() throws Exception
	{
		serveSample();
		List<Intent> broadcasts = listen();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		service.onStartCommand(new Intent("com.fenlerel.msdict.START"), 0, 1);
		await(() -> broadcasts.size() == 1);
		// DB_SIZE carries the sum of both dictionary files' sizes.
		assertEquals(SAMPLE.length() + OTHER.length(), broadcasts.get(0).getLongExtra("extra-db-size", 0));

		// an unfinished request holds the server, so the transfer is paused before its first byte
		try (Socket stall = new Socket("localhost", server.getPort()))
		{
			stall.getOutputStream().write("GET /files/sample.dic HTTP/1.1\r\n".getBytes());
			Thread.sleep(200);
			service.onStartCommand(new Intent("com.fenlerel.msdict.RESUME"), 0, 2);
			assertTrue(DownloadService.isDownloading());
			// PAUSE arrives while the transfer still waits for its first byte.
			service.onStartCommand(new Intent("com.fenlerel.msdict.PAUSE"), 0, 3);
		}
		// The pause shows in isDownloading at once, even before the transfer thread has stopped.
		assertFalse(DownloadService.isDownloading());
		// play is tapped until the paused transfer has stopped and goes on from where it was
		await(() -> {
			if (broadcasts.size() < 2)
				service.onStartCommand(new Intent("com.fenlerel.msdict.RESUME"), 0, 4);
			return broadcasts.size() == 2;
		});
		assertEquals("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED", broadcasts.get(1).getAction());
		// The whole file lands in the cache under the dictionary id, with no extension.
		assertArrayEquals(Files.readAllBytes(SAMPLE.toPath()), Files.readAllBytes(new File(cache, "sample").toPath()));
		assertFalse(dm.isDownloadRequired("sample"));

		server.stop();
		// The server is stopped, so this lookup can only be served from the downloaded file.
		assertEquals("cheese", run(find("cheese")).word);
		assertTrue(dm.isInstalled());
	}

	@Test
	public void playTappedBeforeThePauseIsReachedLetsTheDownloadGoOn() throws Exception
	{
		serveSample();
		List<Intent> broadcasts = listen();
		DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
		try (Socket stall = new Socket("localhost", server.getPort()))
		{
			stall.getOutputStream().write("GET /files/sample.dic HTTP/1.1\r\n".getBytes());
			Thread.sleep(200);
			service.onStartCommand(new Intent("com.fenlerel.msdict.RESUME"), 0, 1);
			service.onStartCommand(new Intent("com.fenlerel.msdict.PAUSE"), 0, 2);
			// The second RESUME arrives before the transfer reaches the pause and cancels it. The
			// download then completes without another tap.
			service.onStartCommand(new Intent("com.fenlerel.msdict.RESUME"), 0, 3);
		}
		// No START was sent, so there is no DB_SIZE and the only broadcast is the completion.
		await(() -> broadcasts.size() == 1);
		assertEquals("com.fenlerel.msdict.intent.action.DOWNLOAD_COMPLETED", broadcasts.get(0).getAction());
	}

	@Test
	public void sourceErrorsEndTheQuery() throws Exception
	{
		serveSample();
		// Fills the cache from the current edition.
		assertNull(run(find("apple")).error);
		// the server's edition changes: the next record fetched drops the cache and fails
		assertTrue(new File(served, "sample.dic").setLastModified(System.currentTimeMillis() + 86400000));
		assertTrue(run("sample?data&open&idx=0").error instanceof RecordNotFoundException);
		assertFalse(new File(cache, "sample/REC_0").exists());
		// Dropping the cache also leaves the manager not ready.
		assertFalse(dm.isReady());

		server.stop();
		// With the cache dropped and the server gone, the lookup fails to download rather than
		// failing to find a record.
		assertTrue(run(find("apple")).error instanceof WirelessDictionary.DownloadException);
	}
}
