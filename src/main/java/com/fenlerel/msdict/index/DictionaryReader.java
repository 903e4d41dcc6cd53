package com.fenlerel.msdict.index;

import com.fenlerel.LongRef;
import com.fenlerel.debug.DebugLog;
import com.fenlerel.format.Format;
import com.fenlerel.format.FormatReader;
import com.fenlerel.format.FormatTable;
import com.fenlerel.format.HtmlNode;
import com.fenlerel.format.StreamDecoder;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.parser.EntryDecoder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reader of dictionary block files.
 * 
 */
public class DictionaryReader
{
    /** Header of the dictionary. null if hasn't been loaded */
    private DictHeader header = null;
    /** Source of blocks */
    private BlockFile source = null;
    /** Main index matcher */
    private ByteMatcher index = null;    
    
    /** Alternative index matcher */
    private ByteMatcher altIndex = null;

    /** Table of variant keywords */
    private FormatTable variants = null;
    /** Decoder used to provide record access */
    private BlockDecoder decoder = null;

    /** Opener of decompressors */
    private Opener opener;
    
    /**
     * Creates a DictionaryReader using the provided opener for decompressors.
     * 
     * @param opener
     *            the factory of decompressors
     */
    public DictionaryReader(Opener opener)
    {
        this.opener = opener;
    }
    
    /**
     * Loads a block source (block file) for this reader.
     * 
     * @param source the block source that should be loaded
     * @throws MissingBlockException
     * @throws DictionaryException
     * @throws RecordNotFoundException
     * @throws IOException
     */
    public void load(BlockFile source)
        throws MissingBlockException, DictionaryException,
            RecordNotFoundException, IOException
    {
        this.source = source;
        
        ensureLoaded(0);
        // Block 0 holds the header; ensureLoaded must succeed first, or MissingBlockException is
        // thrown before any read.
        byte[] bytes = new byte[source.getRecordLength(0)];
        source.readRecord(0, 0, bytes);
        header = new DictHeader(bytes);
    }
    
    /**
     * Loads the main index for the dictionary, if not loaded already, and
     * decoders. Only needs to be called once, and will do nothing if the
     * actual loading of the data has been done already.
     * 
     * @throws DictionaryReadException
     * @throws IOException
     */
    public DictHeader.Entry[] getEntries()
        throws DictionaryReadException, IOException
    {
        DebugLog.check(header != null);
        // The index block is read only once; later calls reuse the matcher until close() clears
        // it.
        if (index == null)
        {
            int bi = header.getIndexBlock();
            ensureLoaded(bi);
            byte[] contents = new byte[source.getRecordLength(bi)];
            source.readRecord(bi, 0, contents);
            index = new ByteMatcher(contents);
        }
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        return header.getIndexEntries();
    }

    /**
     * Releases the dictionary and the source.
     */
    public void close()
    {
        decoder = null;
        index = null;
        altIndex = null;
        header = null;
        variants = null;

        source = null;
    }
    
    /**
     * Gets the charset used by the dictionary.
     * 
     * @return the charset used by the dictionary
     */
    public String getCharset()
    {
        // Falls back to Cp1252 when the header names no charset.
        String chs = header.getCharset();
        if (chs == null)
            chs = "Cp1252";
        return chs;
    }
    
    /**
     * Gets the title of the dictionary
     */
    public String getTitle()
    {
        return header.getTitle();
    }
    
    /**
     * Gets the author
     */
    public String getAuthor()
    {
        return header.getAuthor();
    }
    
    /**
     * Gets the publisher
     */
    public String getPublisher()
    {
        return header.getPublisher();
    }

    /**
     * Gets the dictionary flags
     * 
     * @return the dictionary flags
     */
    public short getFlags()
    {
        return header.getFlags();
    }

    /**
     * Gets the source language of the dictionary.
     * 
     * @return the source language
     */
    public short getSourceLanguage()
    {
        return header.getSourceLanguage();
    }

    /**
     * Gets the target language of the dictionary.
     * 
     * @return the target language
     */
    public short getTargetLanguage()
    {
        return header.getTargetLanguage();
    }
    
    /**
     * Checks if the dictionary is encoded.
     * 
     * @return whether the dictionary is encoded or not
     */
    public boolean isEncoded()
    {
        return header.isEncoded();
    }

    /**
     * Seeks the given record in the dictionary header.
     * 
     * @param record
     *            the record to seek
     * @return the result code reported by the header
     */
    public int seekRecord(LongRef record)
    {
        return header.seekRecord(record);
    }

    /**
     * Returns null when the header has no tree bytes. A true result from feed is treated as a
     * decode failure.
     */
    public HtmlNode parseTree(com.fenlerel.msdict.parser.CharDecoder parser)
        throws DictionaryException
    {
        if (header.getTreeBytes().length == 0)
            return null;
        FormatTable fmt = new FormatTable();
        EntryDecoder dec = new EntryDecoder(fmt, parser);
        StreamDecoder sdec = new StreamDecoder();
        sdec.setSink(dec);
        if (sdec.feed(header.getTreeBytes()))
            throw new DictionaryException();
        return dec.getRoot();
    }

    public HtmlNode parseLinkTree(com.fenlerel.msdict.parser.CharDecoder parser)
        throws DictionaryException
    {
        return parseLinkTree(parser, null);
    }
    
    public HtmlNode parseLinkTree(com.fenlerel.msdict.parser.CharDecoder parser,
            FormatTable fmt)
        throws DictionaryException
    {
        if (header.getLinkTreeBytes().length == 0)
            return null;
        
        // Without a caller table, links get a default "a" format. The color is 0xff, and the
        // decoration and flags are passed unchanged to Format.
        if (fmt == null)
        {
            fmt = new FormatTable();
            Format f = new Format();
            f.smallCaps = 0xff;
            f.textDecoration = 1;
            f.presentFlags = 0x2200;
            fmt.put("a", f);
        }
        
        EntryDecoder dec = new EntryDecoder(fmt, parser);
        StreamDecoder sdec = new StreamDecoder();
        sdec.setSink(dec);
        if (sdec.feed(header.getLinkTreeBytes()))
            throw new DictionaryException();
        return dec.getRoot();
    }
    
    /**
     * Gets the number of entries in the dictionary.
     * 
     * @return the number of entries in the dictionary
     */
    public int getEntryCount()
    {
        DebugLog.check(header != null);
        return BlockDecoder.countEntries(header.getIndexEntries());
    }
    
    /**
     * Issues prefetch hints to the actual block source for the given record.
     * 
     * @param rec
     * @param callback
     * @throws DictionaryException
     * @throws RecordNotFoundException
     * @throws IOException
     */
    public void prefetch(int rec, Runnable callback)
        throws DictionaryException, RecordNotFoundException, IOException
    {
        DebugLog.check(header != null);
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        // setIndex is called on every use because one decoder is shared between the main,
        // alternative and full indexes; skipping it would keep whichever index was used last.
        decoder.setIndex(index, header.getIndexEntries());
        decoder.prefetch(rec, callback);
    }
    
    /**
     * Matches the string in the dictionary. Uses prefix matching of
     * the ByteMatcher functions.
     * 
     * @param bytes
     *            the string to match against
     * @param exact
     *            whether we want exact matching
     * @param result
     *            the resulting position found in the range [result, result+1)
     * @return true if the match succeeded, false otherwise
     * @throws DictionaryReadException
     * @throws IOException
     */
    public boolean matchBytes(byte[] bytes, boolean exact,
            LongRef result)
        throws DictionaryReadException, IOException
    {
        DebugLog.check(header != null);
        int rec;
        if (index == null)
        {
            rec = header.getIndexBlock();
            ensureLoaded(rec);
            byte[] contents = new byte[source.getRecordLength(rec)];
            source.readRecord(rec, 0, contents);

            index = new ByteMatcher(contents);
        }
        
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        decoder.setIndex(index, header.getIndexEntries());
        return decoder.match(bytes, exact, result);
    }
    
    /**
     * Returns a range of records for the specified prefix.
     * 
     * @param bytes
     * @param exact
     * @param p1
     * @param p2
     * @throws DictionaryReadException
     * @throws IOException
     */
    public void decodeRange(byte bytes[], boolean exact,
            LongRef p1, LongRef p2)
        throws DictionaryReadException, IOException
    {
        DebugLog.check(header != null);
        int rec;
        if (index == null)
        {
            rec = header.getIndexBlock();
            ensureLoaded(rec);
            byte[] contents = new byte[source.getRecordLength(rec)];
            source.readRecord(rec, 0, contents);

            index = new ByteMatcher(contents);
        }
        
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        decoder.setIndex(index, header.getIndexEntries());
        decoder.matchRange(bytes, exact, p1, p2);
    }
    
    /**
     * Matches the bytes in the alternative index, returning a range of
     * packed positions.
     * 
     * @param bytes
     * @param p1
     * @param p2
     * @throws DictionaryReadException
     * @throws IOException
     */
    public void readRangeBytes(byte bytes[], LongRef p1, LongRef p2)
        throws DictionaryReadException, IOException
    {
        DebugLog.check(header != null);
        int rec;
        // With no alternative index both refs are 0, which callers read as an empty range.
        if (header.getAltIndexEntries() == null)
        {
            p2.value = 0x00;
            p1.value = 0x00;
            return;
        }

        if (altIndex == null)
        {
            rec = header.getAltIndexBlock();
            ensureLoaded(rec);
            byte[] contents = new byte[source.getRecordLength(rec)];
            source.readRecord(rec, 0, contents);

            altIndex = new ByteMatcher(contents);
        }
        
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        decoder.setIndex(altIndex, header.getAltIndexEntries());
        decoder.matchRange(bytes, true, p1, p2);
        // Now the packed ranges are in p1 and p2
    }
    
    /**
     * Extracts the packed range from an issued read.
     * 
     * @param p
     * @throws MissingBlockException
     * @throws RecordNotFoundException
     * @throws DictionaryException
     * @throws IOException
     */
    public int getPackedRange(int p)
        throws MissingBlockException, RecordNotFoundException,
            DictionaryException, IOException
    {
        DebugLog.check(header != null);
        DebugLog.check(p < BlockDecoder.countEntries(header.getAltIndexEntries()));
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        decoder.setIndex(altIndex, header.getAltIndexEntries());
        
        LongRef p1 = new LongRef();
        LongRef p2 = new LongRef();
        decoder.getRange(p, p1, p2, null, null);
        
        return ((int)p1.value << 16) + (int)p2.value;
    }
    
    /**
     * Decodes a string of a specified entry in the dictionary.
     * 
     * @param rec
     *            the entry number to find
     * @return the string found
     * @throws MissingBlockException
     * @throws RecordNotFoundException
     * @throws DictionaryException
     * @throws IOException
     */
    public String getString(int rec)
        throws MissingBlockException,
               RecordNotFoundException,
               DictionaryException,
               IOException
    {
        DebugLog.check(header != null);
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        decoder.setIndex(index, header.getIndexEntries());

        // Decode the text using the dictionary charset
        String ret = decoder.decodeString(rec, getCharset());
        // Strips everything up to and including the first prefix separator. A string without the
        // separator is returned unchanged.
        if (header.getPrefixSeparator() != null)
        {
        	String pref = new String(header.getPrefixSeparator(), getCharset());
        	int p1 = ret.indexOf(pref);
        	if (p1 >= 0)
        		ret = ret.substring(p1 + pref.length());
        }
        
        return ret;
    }

    /**
     * Same as <code>getString</code> but doesn't strip off the prefix.
     * 
     * @throws DictionaryException 
     * @throws IOException 
     * @throws MissingBlockException 
     * @throws RecordNotFoundException 
     * @see getString
     */
    public String getRawString(int rec)
        throws MissingBlockException, RecordNotFoundException, DictionaryException,
            IOException
    {
        DebugLog.check(header != null);
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        decoder.setIndex(index, header.getIndexEntries());

        // Decode the text using the dictionary charset
        return decoder.decodeRawString(rec, getCharset());
    }
    
    /**
     * Returns a record range of a specified entry in the dictionary.
     * 
     * @param rec the given record
     * @param p1 here the function will place the start of the range
     * @param p2 here the function will place the end of the range
     * @throws MissingBlockException
     * @throws RecordNotFoundException
     * @throws DictionaryException
     * @throws IOException
     */
    public void getRange(int rec, LongRef p1, LongRef p2)
        throws MissingBlockException, RecordNotFoundException, DictionaryException,
            IOException
    {
        DebugLog.check(header != null);
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        decoder.setIndex(index, header.getIndexEntries());
        decoder.getRange(rec, p1, p2, null, null);
    }

    
    /**
     * Find out if the dictionary has a record at a specified position.
     * 
     * @param rec
     *            the given position
     * @return true if there is a record at rec, false otherwise
     */
    public boolean hasRecord(int rec)
    {
        DebugLog.check(header != null);
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        decoder.setIndex(index, header.getIndexEntries());
        return decoder.hasRecord(rec);
    }

    /**
     * Returns whether a block is available synchronously
     * 
     * @param block the block to test 
     * @return the flag
     */
    public boolean isAvailable(int block)
    {
        return source.hasRecord(block);
    }
    
    /**
     * Decodes a variant part of dictionary.
     * 
     * @param from
     * @param to
     * @param parser
     * @param format
     * @throws DictionaryException
     * @throws MissingBlockException
     * @throws RecordNotFoundException
     * @throws IOException
     */
    public HtmlNode decodeVariants(int from, int to,
            com.fenlerel.msdict.parser.CharDecoder parser,
            com.fenlerel.msdict.parser.DecoderFactory format)
        throws DictionaryException, MissingBlockException, RecordNotFoundException,
            IOException
    {
        // The variants table must exist before decoding, because the decoder takes it as its
        // format table.
        if (variants == null)
        {
            ensureLoaded(header.getVariantsBlock());
            loadVariants();
        }

        // First decompress the data for this variant
        byte buf[];
        ensureLoaded(from);
        buf = new byte[source.getRecordLength(from)];
        source.readRecord(from, 0, buf);

        buf = decompress(opener.open(), buf, to);
        EntryDecoder dec = format.createDecoder(variants, parser);
        StreamDecoder sdec = new StreamDecoder();
        sdec.setSink(dec);
        if (buf == null || sdec.feed(buf))
            throw new DictionaryException();
        return dec.getRoot();
    }

    /**
     * Decompresses the variant data into a byte array.
     * 
     * @param decomp
     * @param buf
     * @param offset
     * @throws DictionaryException
     */
    protected byte[] decompress(Decompressor decomp, byte buf[], int offset)
        throws DictionaryException
    {
        DebugLog.check(offset >= 4 && offset < buf.length);

        ByteArrayInputStream in = new ByteArrayInputStream(buf);

        byte subtype = (byte)(in.read() >> 5);
        DebugLog.check(subtype != -1);

        int len = (in.read() & 0xff) << 8 | in.read() & 0xff;
        decomp.begin(buf, 3, len, subtype, buf, offset);

        Vector v = new Vector();

        // Reads in 256-byte chunks until a short read. Every chunk but the last is full, so the
        // total is the last count plus 256 for each earlier chunk. For example, 3 chunks ending
        // with 40 give 552 bytes.
        do
        {
            byte subbuf[] = new byte[256];
            len = decomp.inflate(subbuf);
            v.addElement(subbuf);
        }
        while (len >= 256);
        
        // A negative final read means no bytes in the last chunk.
        if (len < 0)
            len = 0;
        len += (v.size() - 1)*256;
        
        // Returns null when nothing was decompressed; callers that feed the result must handle
        // that.
        if (len == 0)
            return null;
        
        byte ret[] = new byte[len];
        int off = 0;
        for (int i = 0; i < v.size() - 1; i++)
        {
            byte sub[] = (byte[])v.elementAt(i);
            System.arraycopy(sub, 0, ret, off, 256);
            off += 256;
        }
        byte last[] = (byte[]) v.elementAt(v.size() - 1);
        System.arraycopy(last, 0, ret, off, len - off);

        try
        {
            in.close();
        }
        catch (IOException e)
        {
        }
        
        return ret;
    }
    
    /**
     * Checks the specified range against the dictionary header.
     * 
     * @param p1 the lower limit
     * @param p2 the upper limit
     * @return the result of the check
     */
    public boolean checkRange(LongRef p1, LongRef p2)
    {
        return header.checkRange(p1, p2);
    }
    
    /**
     * Checks the specified range against the dictionary header's
     * alternative range.
     * 
     * @param p1 the lower limit
     * @param p2 the upper limit
     * @return the result of the check
     */
    public boolean checkRangeAlt(LongRef p1, LongRef p2)
    {
        return header.checkRangeAlt(p1, p2);
    }
    
    protected void loadVariants()
        throws DictionaryException, IOException
    {
        // Replaced even when block 0 is given, so the table is never null afterwards.
        variants = new FormatTable();

        if (header.getVariantsBlock() != 0)
        {
            if (!source.hasRecord(header.getVariantsBlock()))
                DebugLog.check(false);

            byte[] buffer = new byte[1000];

            // Place into the variants table the entries describing keyword
            // information
            StreamDecoder st = new StreamDecoder();
            st.setSink(new FormatReader(variants));
            int offset = 0;
            // Feeds 1000-byte windows until feed returns false. The whole buffer is fed even when
            // fewer bytes were read, so stale trailing bytes reach the decoder.
            do
            {
                int len = this.source.readRecord(header.getVariantsBlock(), offset, buffer);
                if (!st.feed(buffer))
                    break;
                offset += len;
            }
            while (true);

            // Add additional tags into the format table
            Format f = new Format();
            f.fontStyle = 2;
            f.fontSize = 2;
            f.textDecoration = 1;
            f.smallCaps = 0x365F91;
            f.presentFlags = 0x02250;
            variants.put("a.x-variants", f);

            f = new Format();
            f.topMargin = 2;
            f.bottomMargin = 2;
            f.presentFlags = 0x4000;
            variants.put("li.x-variants", f);

            f = new Format();
            f.topMargin = 2;
            f.bottomMargin = 2;
            f.leftMargin = 2;
            f.rightMargin = 2;
            f.presentFlags = 0x4000;
            variants.put("body.x-variants", f);
        }
    }

    /**
     * Asks the source to load only when it is idle, then throws MissingBlockException if the block
     * is still absent; a busy source makes the caller retry.
     */
    public void ensureLoaded(int block)
        throws MissingBlockException,
            RecordNotFoundException, DictionaryException, IOException
    {
        if (!source.hasRecord(block))
        {
            if (!source.isDownloading())
                source.download(block);
            if (!source.hasRecord(block))
                throw new MissingBlockException();
        }    
    }

    /**
     * Finds out if a specified block is loaded or not.
     * 
     * @param block
     *            the specified block number
     * @return whether the block is loaded or not
     */

    public boolean isLoaded(int block)
    {
        return source.hasRecord(block);
    }
    
    /**
     * Opens a block source over the data of the specified record.
     * 
     * @throws IOException 
     * @throws MissingBlockException 
     * @throws RecordNotFoundException 
     * @throws DictionaryException 
     */
    public BlockSource openCursor(int rec)
        throws IOException, DictionaryException, MissingBlockException,
            RecordNotFoundException
    {
        DebugLog.check(header != null);
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        // Positions come from the record entries, not the index entries, so rec here is a record
        // number.
        decoder.setIndex(index, header.getRecordEntries());
        LongRef p1 = new LongRef();
        LongRef p2 = new LongRef();
        decoder.getRange(rec, p1, p2, null, null);
        
        return new RecordInputStream(source, (int)p1.value, (int)p2.value);
    }
    
    protected void writeVariant(int word, com.fenlerel.msdict.parser.CharDecoder parser,
            EntryDecoder dec)
        throws DictionaryReadException, IOException
    {
        // Writes one list item. It is a type-9 node holding a type-7 link whose attribute 1 is
        // "?idx=<word>" and whose text is the decoded headword.
        dec.openElement(9);
        byte[] b = "x-variants".getBytes();
        dec.onAttribute(0, b, 0, b.length);
        dec.openElement(7);
        dec.onAttribute(0, b, 0, b.length);
    
        String str = "?idx=" + String.valueOf(word);
        b = str.getBytes(getCharset());
        dec.onAttribute(1, b, 0, b.length);
        
        // Uses the main index because word is a main-index position, even right after
        // alternative-index lookups.
        decoder.setIndex(index, header.getIndexEntries());
        String r = decoder.decodeString(word, getCharset());
        dec.addText(r);
        dec.closeElement(7);
        
    	dec.closeElement(9);
    }
    
    /**
     * Decodes HTML from incoming bytes.
     * 
     * @param incomingBytes
     *                incoming bytes to decode
     * @param noTap
     *                when set, a single match is decoded directly
     * @param parser
     *                parser to use for decoding
     * @param format
     *                format to use when creating format handler
     * @param progress
     *                receiver of progress notifications
     * @param ref
     *                found record number, set only when a single entry is
     *                decoded directly
     * @throws DictionaryReadException
     * @throws IOException
     */
    public HtmlNode parseFromBytes(byte[] incomingBytes, boolean noTap,
    		com.fenlerel.msdict.parser.CharDecoder parser,
    		com.fenlerel.msdict.parser.DecoderFactory format,
            com.fenlerel.msdict.viewer.download.ProgressListener progress, LongRef ref)
            throws DictionaryReadException, IOException
    {
    
        DebugLog.check(header != null);
        ensureLoaded(header.getVariantsBlock());
        
        if (variants == null)
        {
            loadVariants();
        }
        
        EntryDecoder dec;
        
        LongRef p1 = new LongRef();
        LongRef p2 = new LongRef();
        
        // The main-index range gives start p1 and count p2, and the alternative index gives p3 and
        // p4. Both counts being 0 means there is no match.
        decodeRange(incomingBytes, false, p1, p2);
        
        // Read all the variants remotely
        LongRef p3 = new LongRef();
        LongRef p4 = new LongRef();
        readRangeBytes(incomingBytes, p3, p4);
        
        if (0 == p2.value && 0 == p4.value)
        	return null;
        
        // Make the range displayable, writing all the variants
        LongRef p1s = new LongRef();
        LongRef p2s = new LongRef();
        
        // if no variants, do quick lookup
        progress.setCounts(p2.value, p4.value);
        // With noTap and exactly one match in total, the entry is decoded directly and ref
        // receives its record number; otherwise a list of links is built.
        if (noTap)
        {
	        if (1 == p2.value && 0 == p4.value)
	        {
	            getRange((int)p1.value, p1s, p2s);
	            ref.value = p1.value;
	            return decodeVariants((int)p1s.value, (int)p2s.value, parser, format);
	        }
	        else if (1 == p4.value && 0 == p2.value)
	        {
	        	// There is only a single variant
	        	p1.value = getPackedRange((int)p3.value);
	            ref.value = p1.value;
	            getRange((int)p1.value, p1s, p2s);
	            return decodeVariants((int)p1s.value, (int)p2s.value, parser, format);
	        }
        }
        dec = format.createDecoder(variants, parser);

        // The list root gets class x-variants, so the "body.x-variants" format applies to it.
        dec.openElement(0);
        dec.onAttribute(0, "x-variants".getBytes(), 0, "x-variants".length());
        HtmlNode first = HtmlNode.create(0);
        first.setStyle(variants.get("body.x-variants"));

        // Write all the variants in sequence one after another
        long limit = p1.value + p2.value;
        while (p1.value < limit)
        {
        	writeVariant((int)p1.value, parser, dec);
        	p1.value++;
        }
        long altLimit = p3.value + p4.value;
        while (p3.value < altLimit)
        {
        	// Alternative-index hits store packed positions, so each one is unpacked to a
        	// main-index record before it is written.
        	p1.value = getPackedRange((int)p3.value);
        	writeVariant((int)p1.value, parser, dec);
        	p3.value++;
        }
        
        dec.closeElement(0);

        return dec.getRoot();
    }
    
    /**
     * Gets the prefix of a specified entry in the dictionary.
     * 
     * @param rec
     *            the entry number for which the prefix is needed
     * @return the prefix of the specified entry
     * @throws DictionaryReadException
     * @throws IOException
     */
    public String getPrefix(int rec)
        throws DictionaryReadException, IOException
    {
        DebugLog.check(header != null);
        // If prefix is null - return null
        if (header.getPrefixSeparator() == null)
            return null;
        // If not, we need to decode it
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        decoder.setIndex(index, header.getIndexEntries());
        String ret = decoder.decodeString(rec, getCharset());
        
        int sep = ret.indexOf(new String(header.getPrefixSeparator(), getCharset()));
        // A separator at position 0 or absent gives null, so an empty prefix is never returned.
        if (sep <= 0)
            return null;
        return ret.substring(0, sep);
    }
    
    /**
     * Returns the main index of the dictionary.
     * 
     * @return the main index of the dictionary
     */
    public ByteMatcher getIndex()
    {
        return index;
    }
    
    /**
     * Match prefixes in the file.
     * @throws IOException 
     * @throws DictionaryReadException 
     * 
     */
    public boolean matchPrefix(byte[] bytes, LongRef result)
        throws DictionaryReadException, IOException
    {
        DebugLog.check(header != null);
        // An empty matcher is used because matching runs only against the full entries.
        ByteMatcher m = new ByteMatcher();
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        decoder.setIndex(m, header.getFullEntries());

        return decoder.match(bytes, true, result);
    }
    
    /**
     * Gets a full string of a specified entry in the dictionary.
     * 
     * @throws IOException
     * @throws DictionaryReadException
     */
    public String getFullString(int rec)
        throws DictionaryReadException, IOException
    {
        DebugLog.check(header != null);
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        decoder.setIndex(null, header.getFullEntries());
        
        // Decode the text using the dictionary charset
        return decoder.decodeString(rec, getCharset());
    }

    public void getRawRange(int rec, LongRef l, LongRef r)
        throws DictionaryReadException, IOException
    {
        DebugLog.check(header != null);
        if (decoder == null)
        {
            decoder = new BlockDecoder();
            decoder.setSource(source);
        }
        decoder.setIndex(null, header.getFullEntries());
        
        decoder.getRange(rec, l, r, null, null);
    }
    
    public interface Opener
    {
        public Decompressor open();
    }

    public interface BlockSource
    {
        /**
         * Gets the size of the data.
         * 
         * @return the size in bytes
         */
        public abstract int getSize() throws IOException,
                RecordNotFoundException, MissingBlockException,
                DictionaryException;
    
    
        /**
         * Reads data in a byte array.
         * 
         * @param buffer
         *            the byte array in which to place the result
         * @param offset
         *            the offset where to start the reading
         * @return the number of bytes read
         */
        public abstract int readBlock(byte buffer[], int offset) 
            throws IOException,
                   RecordNotFoundException,
                   MissingBlockException,
                   DictionaryException;
        
        public abstract void close() throws IOException;
    };
}
