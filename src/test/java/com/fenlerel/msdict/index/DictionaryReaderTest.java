package com.fenlerel.msdict.index;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.fenlerel.LongRef;
import com.fenlerel.format.FormatTable;
import com.fenlerel.format.HtmlNode;
import com.fenlerel.msdict.download.FileRecordStore;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.parser.CharDecoder;
import com.fenlerel.msdict.parser.DecoderFactory;
import com.fenlerel.msdict.parser.EntryDecoder;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** The sample dictionary (stubs/data/sample.txt) read the way the app reads it. */
public class DictionaryReaderTest
{
	static final File SAMPLE = new File("stubs/data/sample.dic");
	/**
	 * Each decompression gets a new BitInflater from this factory.
	 */
	final DictionaryReader reader = new DictionaryReader(BitInflater::new);
	final CharDecoder utf8 = new CharDecoder("UTF-8");
	final LongRef found = new LongRef(), ref = new LongRef();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void open() throws Exception
	{
		reader.load(new FileRecordStore(SAMPLE));
	}

	HtmlNode lookUp(String word) throws Exception
	{
		// The variants callback is ignored. ref receives the entry the article came from.
		return reader.parseFromBytes(word.getBytes(UTF_8), true, utf8, new DecoderFactory(), (main, alt) -> { }, ref);
	}

	@Test
	public void findsAHeadwordAndReadsItsArticle() throws Exception
	{
		assertEquals("Sample English-German Dictionary", reader.getTitle());
		assertEquals("UTF-8", reader.getCharset());
		assertEquals(0x0409, reader.getSourceLanguage());
		assertEquals(0x0407, reader.getTargetLanguage());
		assertEquals(32, reader.getEntryCount());

		assertTrue(reader.matchBytes("cheese".getBytes(UTF_8), true, found));
		assertEquals("cheese", reader.getString((int) found.value));
		// An exact match fails on "chee"; a prefix match lands on "cheese".
		assertFalse(reader.matchBytes("chee".getBytes(UTF_8), true, found));
		assertTrue(reader.matchBytes("chee".getBytes(UTF_8), false, found));
		assertEquals("cheese", reader.getString((int) found.value));

		HtmlNode article = lookUp("cheese");
		assertEquals("<body><p>cheese</p><p>der Käse</p></body>", article.toString());
		assertEquals(found.value, ref.value);
	}

	@Test
	public void severalMatchesGiveAVariantsListAndFormsLeadToTheirHeadword() throws Exception
	{
		HtmlNode list = lookUp("BAT");
		// Matching ignores case. Both entries starting with "bat" are listed.
		assertEquals("<body><li><a>bat</a></li><li><a>bath</a></li></body>", list.toString());
		// Each variant links to its entry by index; bath is entry 4.
		assertEquals("?idx=4", list.getLastChild().getFirstChild().getAttribute(1));
		// Two entries with the same headword give two variants.
		assertEquals("<body><li><a>bank</a></li><li><a>bank</a></li></body>", lookUp("bank").toString());
		// An inflected form leads to its headword's article, and ref gets that headword's entry,
		// 23.
		assertEquals("<body><p>mouse</p><p>die Maus; Mäuse (Pl.)</p></body>", lookUp("mice").toString());
		assertEquals(23, ref.value);
	}

	@Test
	public void contentsTreeLinksHeadwordRanges() throws Exception
	{
		RecordTree contents = new RecordTree(reader.parseTree(utf8));
		assertEquals(2, contents.size());
		assertEquals("Headwords", contents.getLabel(0));
		assertTrue(contents.hasChildren(0));
		assertEquals("G - M", contents.subtree(0).getLabel(1));
		LongRef start = new LongRef(), limit = new LongRef();
		assertTrue(contents.findRange("G - M", start, limit));
		assertEquals("garden", reader.getString((int) start.value));
		// The limit is the first entry past the range, so the range excludes it.
		assertEquals("night", reader.getString((int) limit.value));
		// A label with children gives no range.
		assertFalse(contents.findRange("Headwords", start, limit));
	}

	@Test
	public void soundStreamsAcrossRecords() throws Exception
	{
		assertTrue(lookUp("hello").toString().contains("<a>\u266A hello</a>"));
		DictionaryReader.BlockSource sound = reader.openCursor(0);
		// The sound spans 3 records. Reads of 700 bytes cross their boundaries, and the total
		// matches the test below.
		assertEquals(3, sound.getSize());
		ByteArrayOutputStream opus = new ByteArrayOutputStream();
		byte[] buffer = new byte[700];
		for (int n; (n = sound.readBlock(buffer, buffer.length)) > 0; )
			opus.write(buffer, 0, n);
		assertEquals(2584, opus.size());
		assertEquals("OggS", new String(opus.toByteArray(), 0, 4, UTF_8));
	}

	@Test
	public void textSplitInsideACharacterIsJoined() throws Exception
	{
		EntryDecoder dec = new DecoderFactory().createDecoder(new FormatTable(), utf8);
		dec.openElement(0);
		byte[] text = "der Käse".getBytes(UTF_8);
		// "der Käse" is 9 bytes in UTF-8. The second chunk ends on the first byte of "ä", and the
		// third starts with its second byte.
		dec.onData(text, 0, 2);
		dec.onData(text, 2, 4);
		dec.onData(text, 6, 3);
		assertEquals("<body>der Käse</body>", dec.getRoot().toString());
	}

	@Test
	public void aHeaderWithoutCharsetReadsPrefixesInTheFallback() throws Exception
	{
		FileRecordStore store = new FileRecordStore(SAMPLE);
		byte[] header = new byte[store.getRecordLength(0)];
		store.readRecord(0, 0, header);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(header));
		// The charset is the fourth UTF string, and charsetEnd is where it ends.
		for (int i = 0; i < 4; i++)
			in.readUTF();
		int charsetEnd = header.length - in.available();
		// Skips 13 bytes, then four tables of count × 4 bytes each, to reach the prefix byte.
		in.skipBytes(13);
		for (int i = 0; i < 4; i++)
			in.skipBytes(4 * in.readUnsignedShort());
		int prefixAt = header.length - in.available();
		ByteArrayOutputStream patched = new ByteArrayOutputStream();
		// A 2-byte length plus the 5 bytes of "UTF-8" are replaced by a zero length.
		patched.write(header, 0, charsetEnd - 7); // the charset "UTF-8" becomes ""
		patched.write(new byte[2]);
		patched.write(header, charsetEnd, prefixAt - charsetEnd);
		patched.write(new byte[] { 2, 'e', 'e' }); // the prefix separator "ee"
		// The single byte at prefixAt is replaced by the three written above.
		patched.write(header, prefixAt + 1, header.length - prefixAt - 1);
		reader.close();
		reader.load(new FileRecordStore(SAMPLE)
		{
			@Override
			public int getRecordLength(int id) throws DictionaryException, IOException
			{
				return id == 0 ? patched.size() : super.getRecordLength(id);
			}

			@Override
			public int readRecord(int id, int offset, byte[] buffer) throws DictionaryException, IOException
			{
				if (id != 0)
					return super.readRecord(id, offset, buffer);
				// Record 0 is served from the patched bytes, filling the whole buffer from offset.
				System.arraycopy(patched.toByteArray(), offset, buffer, 0, buffer.length);
				return buffer.length;
			}
		});
		assertTrue(reader.matchBytes("cheese".getBytes(UTF_8), true, found));
		// With separator "ee", "cheese" is stored as prefix "ch" and the rest "se".
		assertEquals("se", reader.getString((int) found.value));
		assertEquals("ch", reader.getPrefix((int) found.value));
	}

	@Test
	public void missingRecordsRaiseTheReadersOwnExceptions() throws Exception
	{
		// The 32 entries are numbered 0 to 31.
		assertThrows(RecordNotFoundException.class, () -> reader.getString(32));
		reader.close();
		boolean[] arrived = { false };
		reader.load(new FileRecordStore(SAMPLE)
		{
			@Override
			public boolean hasRecord(int id)
			{
				// Record 2 never arrives. Record 7 arrives only once arrived[0] is set.
				return id != 2 && (id != 7 || arrived[0]);
			}

			@Override
			public void download(int id)
			{
			}
		});
		// Matching needs record 2 and fails with the reader's own exception, not a generic one.
		assertThrows(MissingBlockException.class, () -> reader.matchBytes("cat".getBytes(UTF_8), true, found));
		// the sound (records 6 to 8) gives record 6's output before the wait for record 7, and loses none of it
		DictionaryReader.BlockSource sound = reader.openCursor(0);
		byte[] buffer = new byte[5000];
		int read = sound.readBlock(buffer, buffer.length);
		// The cursor stops at the missing record 7 and keeps its place.
		assertThrows(MissingBlockException.class, () -> sound.readBlock(buffer, buffer.length));
		arrived[0] = true;
		for (int n; (n = sound.readBlock(buffer, buffer.length)) > 0; )
			read += n;
		// Resumed, the read loses nothing: the total equals a full read.
		assertEquals(2584, read);
	}

	@Test
	public void aChainedRecordTableIsFollowed() throws Exception
	{
		File file = tmp.newFile();
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file)))
		{
			// A header of 72 zero bytes, then the first table.
			out.write(new byte[72]);
			out.writeInt(92); // where the next table starts
			out.writeShort(1);
			// Record 0 is at byte 86, in the high 32 bits: 72 + 4 + 2 + 8.
			out.writeLong(86L << 32);
			out.writeBytes("first!");
			// 0: no further table.
			out.writeInt(0);
			out.writeShort(1);
			out.writeLong(106L << 32);
			out.writeBytes("second");
		}
		byte[] record = new byte[6];
		// Record 1 comes from the second table, so numbering runs on across tables.
		new FileRecordStore(file).readRecord(1, 0, record);
		assertEquals("second", new String(record, UTF_8));
	}

	/**
	 * The timeout fails the test if decompression never ends on the cut block.
	 */
	@Test(timeout = 5000)
	public void aTruncatedArticleBlockEndsTheArticle() throws Exception
	{
		byte[] block = new byte[20];
		new FileRecordStore(SAMPLE).readRecord(5, 0, block);
		// Only 20 bytes of record 5 are given. Decompression must stop and yield less than 160
		// bytes.
		assertTrue(reader.decompress(new BitInflater(), block, 4).length < 20 * 8);
	}

	@Test
	public void stringMatcherModes() throws Exception
	{
		reader.getEntries();
		ByteMatcher order = reader.getIndex();
		// Every query token must begin some word of the text, in any order, ignoring case and
		// punctuation.
		assertTrue(StringMatcher.matchTokens("die Bank (Geldinstitut)", "bank", order, "UTF-8"));
		assertTrue(StringMatcher.matchTokens("hallo; guten Tag", "tag gut", order, "UTF-8"));
		// "abend" matches no word, so the whole query fails.
		assertFalse(StringMatcher.matchTokens("hallo; guten Tag", "tag abend", order, "UTF-8"));
		// Works without a byte order or a charset.
		assertTrue(StringMatcher.matchTokens("das Ufer (eines Flusses)", "flus", null, null));
		// One missing letter is tolerated; two are not.
		assertTrue(StringMatcher.fuzzyMatch("garden", "gardn"));
		assertFalse(StringMatcher.fuzzyMatch("garden", "grdn"));
		// "?" takes one character and "*" any run. Case is ignored, umlauts included.
		assertTrue(StringMatcher.matchesPattern("Bath", "b?t*"));
		assertFalse(StringMatcher.matchesPattern("bat", "b?th"));
		assertTrue(StringMatcher.matchesPattern("Zoo", "zoo"));
		assertTrue(StringMatcher.matchesPattern("Äpfel", "äpfel"));
	}
}
