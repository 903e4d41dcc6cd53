package com.fenlerel.msdict.viewer.download;

import com.fenlerel.LongRef;
import com.fenlerel.format.HtmlNode;
import com.fenlerel.msdict.download.DownloadListener;
import com.fenlerel.msdict.download.FileSystemCache;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.index.BlockFile;
import com.fenlerel.msdict.index.Decompressor;
import com.fenlerel.msdict.index.DictionaryReader;
import com.fenlerel.msdict.index.MissingBlockException;
import com.fenlerel.msdict.index.RecordNotFoundException;
import com.fenlerel.msdict.index.RecordTree;
import com.fenlerel.msdict.location.Location;
import com.fenlerel.msdict.location.MutableLocation;
import com.fenlerel.msdict.parser.CharDecoder;
import com.fenlerel.msdict.parser.DecoderFactory;
import com.fenlerel.msdict.parser.Dictionary;
import com.fenlerel.msdict.parser.DictionaryRepository;
import com.fenlerel.msdict.viewer.DictionaryInfo;
import com.fenlerel.search.index.CacheBackend;
import com.fenlerel.search.index.DictionaryLookup;
import com.fenlerel.search.index.IndexStore;
import com.fenlerel.search.index.SearchUpdate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Joins the catalog to the dictionary reader: opens a catalog entry over the record source that
 * createSource gives, and runs queries ("key?location") on it, telling the forwarder what they give.
 * A step that needs a record not downloaded yet waits, and is run again when the source reports the
 * download (onResult); one step waits at a time.
 */
public abstract class DictionaryBase implements DownloadListener
{
	/** Source of the selected dictionary's records. */
	protected BlockFile currentSource;
	/** The dictionary the last query ran on. */
	protected Dictionary selectedDictionary;
	/** The dictionary opened as the app's current one. */
	protected Dictionary defaultDictionary;
	DictionaryListener forwarder;

	private DictionaryInfo[] dictionaries;
	private DictionaryInfo selectedInfo, defaultInfo;
	/**
	 * The one step waiting for a record; a step that has to wait later replaces it.
	 */
	private Step waiting;
	private CacheBackend cacheManager;
	private IndexStore connectionFactory;
	/** The sounds of the selected dictionary's audio server, and whether a query waits for one. */
	private final DictionaryLookup audio = new DictionaryLookup();
	/**
	 * True from an audio search until its result. Meanwhile onResult(Throwable), not the query,
	 * sends onQueryFinished and onComplete.
	 */
	private boolean playing;

	public DictionaryBase(DictionaryListener listener)
	{
		forwarder = listener;
	}

	protected abstract Dictionary createDictionary(String url);

	protected abstract BlockFile createSource(DictionaryInfo info) throws Exception;

	/** Parses the catalog; null when it can't be read. */
	public abstract DictionaryInfo[] getDictionaries();

	protected abstract DictionaryRepository getRepository();

	public abstract CacheBackend createCacheBackend();

	public abstract IndexStore createIndexStore();

	public abstract Decompressor createDecompressor();

	public abstract SearchUpdate getAudioOutput();

	/** An error outside a query (opening a dictionary, the catalog, audio). */
	public abstract void reportError(Throwable e);

	/** The catalog, parsed once. */
	public DictionaryInfo[] loadDictionaries()
	{
		// A null catalog is not kept, so an unreadable catalog is parsed again on every call.
		if (dictionaries == null)
			dictionaries = getDictionaries();
		return dictionaries;
	}

	public DictionaryInfo findDictionary(String key)
	{
		DictionaryInfo[] all = loadDictionaries();
		if (all != null && key != null)
			for (DictionaryInfo info : all)
				if (info.getPathKey().equals(key))
					return info;
		return null;
	}

	/** The dictionary with the key, else the first one in the language. */
	public DictionaryInfo findDictionary(String key, String language)
	{
		DictionaryInfo info = findDictionary(key);
		if (info == null && loadDictionaries() != null && language != null)
			for (DictionaryInfo d : dictionaries)
				if (language.equals(d.getLanguage()))
					return d;
		return info;
	}

	public boolean hasDefaultDictionary()
	{
		return defaultDictionary != null;
	}

	/** Makes info the app's current dictionary and runs onOpened once it is open. */
	public void openDictionary(final DictionaryInfo info, final Runnable onOpened)
	{
		attempt(new Step()
		{
			@Override
			void run() throws Exception
			{
				// use may throw for a missing record, and then the step runs again from here.
				// onOpened runs only after the open succeeds.
				use(info);
				defaultDictionary = selectedDictionary;
				defaultInfo = info;
				if (onOpened != null)
					onOpened.run();
			}

			@Override
			void fail(Throwable e)
			{
				reportError(e);
			}
		});
	}

	/**
	 * Runs a queued query: "key" opens that dictionary as the current one; "key?location" looks the
	 * location up in it. A key the catalog lacks means the current dictionary, or else its first.
	 */
	public void selectDictionary(final String query)
	{
		// Sent once per query: a rerun after a download does not send it again, while each wait
		// sends onStop.
		forwarder.onStart();
		attempt(new Step()
		{
			@Override
			void run() throws Exception
			{
				// "abc?xyz" gives the key "abc" and the location "xyz"; only the first '?' splits.
				int q = query.indexOf('?');
				DictionaryInfo info = findDictionary(q < 0 ? query : query.substring(0, q));
				if (info == null)
					info = defaultInfo != null ? defaultInfo : loadDictionaries()[0];
				use(info);
				if (q < 0)
				{
					defaultDictionary = selectedDictionary;
					defaultInfo = info;
				}
				else
				{
					runLocation(query, info.getPathKey(), query.substring(q + 1));
				}
				// While a sound plays, onResult(Throwable) ends the query instead.
				if (!playing)
					forwarder.onComplete();
			}

			@Override
			void fail(Throwable e)
			{
				onError(e);
			}
		});
	}

	private void use(DictionaryInfo info) throws Exception
	{
		String key = info.getPathKey();
		Dictionary d = getRepository().get(key);
		if (d == null)
		{
			d = createDictionary(key);
			getRepository().put(d);
		}
		// The fields are set before open. So when open waits for a record, the rerun keeps this
		// source and only retries the open.
		if (d != selectedDictionary)
		{
			BlockFile source = d.isOpen() ? d.getSource() : createSource(info);
			selectedDictionary = d;
			selectedInfo = info;
			currentSource = source;
			// the server's word list loads in the background; its result comes to onResult(Throwable)
			if (info.getAudioUrl() != null)
			{
				// Only on switching dictionaries, since the audio server belongs to the selected
				// one.
				audio.refresh(this, info.getAudioUrl());
				audio.update(getAudioOutput());
			}
		}
		if (!d.isOpen())
		{
			d.open(currentSource, this::createDecompressor);
			verifyContent();
		}
	}

	private void runLocation(String query, String key, String where) throws Exception
	{
		Location loc = Location.parse(where);
		if (loc == null)
			throw new DictionaryException("Bad location: " + where);
		DictionaryReader reader = selectedDictionary.getReader();
		CharDecoder decoder = selectedDictionary.createDecoder(reader.getCharset());
		// A wait below reruns the whole step, so onQueryStarted can be sent more than once for one
		// query.
		forwarder.onQueryStarted();
		int index = loc.getIndex();
		byte method = loc.getMethod();
		if (loc.getType() == Location.SPECIAL_TYPE && method != Location.HTML)
		{
			forwarder.onNodeLoaded(query, reader.parseTree(decoder), key);
		}
		else if (loc.getType() == Location.SPECIAL_TYPE)
		{
			// a contents leaf (open, its label) is the page of the headwords its "rec://first?limit"
			// links, as the list of variants: one "?idx=N" link each
			LongRef first = new LongRef(), limit = new LongRef();
			// limit is exclusive: first 10 and limit 13 give the links "?idx=10" to "?idx=12".
			if (!new RecordTree(reader.parseTree(decoder)).findRange(loc.getText(), first, limit))
				forwarder.onWordNotFound(loc.getText());
			else
			{
				HtmlNode page = HtmlNode.create(0);
				for (int i = (int) first.value; i < limit.value; ++i)
				{
					HtmlNode link = page.addNewChild(9).addNewChild(7);
					link.setAttribute(1, "?idx=" + i);
					link.addNewChild(1).setText(reader.getString(i));
				}
				forwarder.onTextLoaded(loc.getText());
				forwarder.onNodeLoaded(loc.getText(), page, key);
			}
		}
		else if (loc.getType() == Location.AUDIO_TYPE && loc.getLocationKind() == Location.LOCATION_TEXT)
		{
			// a headword's sound from the dictionary's audio server: the query ends when it has
			// played (onResult)
			if (selectedInfo.getAudioUrl() == null)
				forwarder.onWordNotFound(loc.getText());
			else
			{
				// Set before the search so that a result reported while it runs finds playing
				// true. The return skips onQueryFinished, which onResult sends.
				playing = true;
				audio.search(this, loc.getText());
				return;
			}
		}
		else if (loc.getType() == Location.DATA_TYPE || loc.getType() == Location.AUDIO_TYPE)
		{
			DictionaryReader.BlockSource data = reader.openCursor(index);
			int format = data.getSize();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Read in 4096-byte blocks until readBlock returns 0 or less. The whole blob is in
			// memory before it is passed on.
			byte[] buffer = new byte[0x1000];
			for (int n; (n = data.readBlock(buffer, buffer.length)) > 0; )
				bytes.write(buffer, 0, n);
			data.close();
			forwarder.onStreamLoaded(query, format, new ByteArrayInputStream(bytes.toByteArray()));
		}
		else if (method == Location.CACHE_INDEX)
		{
			// Read only to require the records: a missing one makes the step wait for its
			// download, and nothing else is forwarded.
			reader.getEntries();
		}
		else if (method == Location.CACHE_FIRST_RECORD)
		{
			reader.getString(0);
		}
		else if (loc.getLocationKind() == Location.LOCATION_TEXT)
		{
			byte[] text = loc.getText().getBytes(reader.getCharset());
			// ref starts at -1 so that a set value can be told apart from headword 0.
			LongRef found = new LongRef(), ref = new LongRef(-1);
			HtmlNode node = null;
			// An exact match only looks the bytes up; no article is parsed, so node stays null.
			if (method != Location.EXACT_MATCH)
				node = reader.parseFromBytes(text, method != Location.QUERY, decoder, new DecoderFactory(),
					(main, alt) -> { }, ref);
			boolean matched = reader.matchBytes(text, false, found);
			if (method == Location.EXACT_MATCH ? !matched : node == null)
			{
				forwarder.onWordNotFound(loc.getText());
			}
			else
			{
				// a single article gives its headword, a list or a prefix the first match
				int at = (int) (ref.value >= 0 ? ref.value : found.value);
				forwarder.onIndexResolved(at);
				MutableLocation article = new MutableLocation();
				article.setMethod(Location.HTML);
				article.setIndex(at);
				forwarder.onUrlLoaded(key + "?" + article);
				if (node != null)
				{
					String word = ref.value >= 0 ? reader.getString((int) ref.value) : loc.getText();
					forwarder.onTextLoaded(word);
					forwarder.onNodeLoaded(word, node, key);
				}
			}
		}
		else if (method == Location.EXACT_MATCH)
		{
			// An exact match by index only reports the index; no article is loaded.
			forwarder.onIndexResolved(index);
		}
		else
		{
			LongRef block = new LongRef(), offset = new LongRef();
			reader.getRange(index, block, offset);
			HtmlNode node = reader.decodeVariants((int) block.value, (int) offset.value, decoder,
				new DecoderFactory());
			String word = reader.getString(index);
			forwarder.onTextLoaded(word);
			forwarder.onNodeLoaded(word, node, key);
		}
		forwarder.onQueryFinished();
	}

	/**
	 * A record download ended: the waiting step runs again (one download runs at a time, so the
	 * one it asked for may start only now), or fails with its own source's error.
	 */
	@Override
	public void onResult(BlockFile source, Throwable error)
	{
		Step step = waiting;
		// A failed download of another source is ignored. Any success reruns the step, which waits
		// again if its record is still missing.
		if (step == null || (error != null && source != currentSource))
			return;
		// Cleared first so the rerun can set a new wait.
		waiting = null;
		if (error != null)
			step.fail(error);
		else
			attempt(step);
	}

	/** The current query failed; it ends here. */
	public void onError(Throwable e)
	{
		forwarder.onError(e);
		forwarder.onComplete();
	}

	/** A failure the current query goes on after. */
	public void onNonFatalError(Throwable e)
	{
		forwarder.onError(e);
	}

	/**
	 * The result of an audio fetch (null when it played) ends the query waiting for it; with none
	 * waiting, it is that of loading the server's word list, which no query waits for.
	 */
	public void onResult(Throwable error)
	{
		// No sound was awaited, so this is the word-list load, whose error is only logged.
		if (!playing)
		{
			if (error != null)
				error.printStackTrace();
			return;
		}
		playing = false;
		if (error != null)
			onError(error);
		else
		{
			forwarder.onQueryFinished();
			forwarder.onComplete();
		}
	}

	/**
	 * Closes every dictionary; the next query opens its dictionary again from a new source, and so
	 * does a query waiting for records, at once.
	 */
	public void reset()
	{
		// Taken out first so the rerun, with the repository emptied, creates its dictionary and
		// source anew. defaultInfo stays, so a keyless query still falls back to it.
		Step step = waiting;
		waiting = null;
		getRepository().clear();
		selectedDictionary = null;
		defaultDictionary = null;
		selectedInfo = null;
		currentSource = null;
		cacheManager = null;
		connectionFactory = null;
		if (step != null)
			attempt(step);
	}

	/** Checks the dictionary just opened; true when it is open. */
	boolean verifyContent() throws DictionaryException, MissingBlockException,
		RecordNotFoundException, IOException
	{
		return selectedDictionary != null && selectedDictionary.isOpen();
	}

	public boolean isReady()
	{
		return defaultDictionary != null && defaultDictionary.isOpen();
	}

	/** The whole selected dictionary is on the device. */
	public boolean isInstalled()
	{
		return currentSource != null && currentSource.isComplete();
	}

	/** The selected dictionary's word list can be searched without waiting for the network. */
	public boolean isWordListAvailable()
	{
		return selectedDictionary != null && selectedDictionary.isOpen()
			&& (isInstalled() || selectedDictionary.getReader().getIndex() != null);
	}

	/** A query waits for records. */
	public boolean needsRefresh()
	{
		return waiting != null;
	}

	public int getCacheRevision()
	{
		// Needs a selected dictionary. Before the first query selectedDictionary is null and this
		// throws, as do getWordCount, getWord, containsWord, getByteMatcher and isWordAvailable.
		return selectedDictionary.getRevision();
	}

	public String getDictionaryTitle(int index)
	{
		// index must lie within the catalog; an open dictionary's own name is preferred over the
		// catalog's.
		DictionaryInfo info = loadDictionaries()[index];
		Dictionary d = getRepository().get(info.getPathKey());
		return d != null && d.isOpen() ? d.getName() : info.getName();
	}

	public String getDictionaryKey(int index)
	{
		return loadDictionaries()[index].getPathKey();
	}

	public String getDictionaryName(int index)
	{
		return loadDictionaries()[index].getName();
	}

	/** The key of the dictionary the last query ran on. */
	public String getSelectedKey()
	{
		return selectedInfo != null ? selectedInfo.getPathKey() : null;
	}

	/** The number of headwords of the selected dictionary. */
	public int getWordCount()
	{
		return selectedDictionary.getReader().getEntryCount();
	}

	/** Headword number index of the selected dictionary; null while its record is downloading. */
	public String getWord(int index, boolean raw)
	{
		DictionaryReader reader = selectedDictionary.getReader();
		try
		{
			return raw ? reader.getRawString(index) : reader.getString(index);
		}
		catch (MissingBlockException e)
		{
			return null;
		}
		catch (Exception e)
		{
			onNonFatalError(e);
			return null;
		}
	}

	public boolean containsWord(String word)
	{
		DictionaryReader reader = selectedDictionary.getReader();
		try
		{
			// Any failure, a missing record included, counts as not found.
			return reader.matchBytes(word.getBytes(reader.getCharset()), true, new LongRef());
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public com.fenlerel.msdict.index.ByteMatcher getByteMatcher()
	{
		return selectedDictionary.getReader().getIndex();
	}

	public String getLanguageCode()
	{
		return selectedInfo.getLanguage();
	}

	public String getCacheFolderName()
	{
		return FileSystemCache.toDirName(selectedInfo.getPathKey());
	}

	/** The selected dictionary's header is on the device. */
	public boolean isCacheAvailable()
	{
		return currentSource != null && currentSource.hasRecord(0);
	}

	/** Headword number index of the selected dictionary is on the device. */
	public boolean isWordAvailable(int index)
	{
		return selectedDictionary.getReader().hasRecord(index);
	}

	/** The article of headword number index is on the device. */
	public boolean isArticleDownloaded(int index)
	{
		DictionaryReader reader = selectedDictionary.getReader();
		LongRef block = new LongRef(), offset = new LongRef();
		try
		{
			reader.getRange(index, block, offset);
			return reader.isAvailable((int) block.value);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public CacheBackend getCacheManager()
	{
		// Made on first use; reset drops it so the next call makes a fresh one.
		if (cacheManager == null)
			cacheManager = createCacheBackend();
		return cacheManager;
	}

	public IndexStore getConnectionFactory()
	{
		if (connectionFactory == null)
			connectionFactory = createIndexStore();
		return connectionFactory;
	}

	public static String getText(HtmlNode node)
	{
		return new String(node.getText());
	}

	private void attempt(Step step)
	{
		try
		{
			step.run();
		}
		catch (MissingBlockException e)
		{
			// The step is kept to run again from the start in onResult, so work it did before the
			// throw is done again.
			waiting = step;
			forwarder.onStop();
		}
		catch (Exception e)
		{
			step.fail(e);
		}
	}

	/** Work on a dictionary that may have to wait for records. */
	private abstract static class Step
	{
		/**
		 * Must be safe to repeat from the start, since a wait reruns it whole.
		 */
		abstract void run() throws Exception;

		abstract void fail(Throwable e);
	}
}
