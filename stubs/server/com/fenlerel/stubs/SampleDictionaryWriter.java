/*
 * Stand-in for the publisher's dictionary compiler, which can't be had. It builds the sample
 * dictionary from its readable source (stubs/data/sample.txt) in the layout the engine reads:
 * record 0 the header (DictHeader), 1 the collation table (ByteMatcher), 2 the headword index,
 * 3 the alternative index, 4 the data-record list (BlockDecoder), then article blocks (each
 * "00 00 00 00" and raw-deflated tagged streams, DictionaryReader.decompress) and data records.
 * It writes them as one indexed file (IndexedRecordFile), which the record server stand-in serves,
 * and as the start of the bundled cache (FileSystemCache: HEADER with the whole record count and the
 * edition, REC_0 and REC_1, what StoragePermissionActivity copies first); the app fetches the rest.
 * The edition is the source's timestamp in ms, as the record server reports the served file's
 * modification time.
 * Regenerate: java com.fenlerel.stubs.SampleDictionaryWriter stubs/data/sample.txt
 *     stubs/data/sample.dic src/main/assets/cache/sample
 * and stubs/data/sample-de.txt stubs/data/sample-de.dic src/main/assets/cache/sample-de
 */
package com.fenlerel.stubs;

import com.fenlerel.msdict.index.ByteMatcher;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

public class SampleDictionaryWriter
{
	static final int BLOCK = 1024;
	static final int BODY = 1, P = 2, A = 4, UL = 8, LI = 9, HREF = 11, LABEL = 12, SOUND = 3;

	final Map<String, String> info = new LinkedHashMap<>();
	final List<String[]> words = new ArrayList<>(), forms = new ArrayList<>(), sounds = new ArrayList<>();
	final List<String> contents = new ArrayList<>();
	final List<byte[]> records = new ArrayList<>();
	final byte[] table = new byte[256];
	final ByteMatcher order;

	public static void main(String[] args) throws IOException
	{
		write(new File(args[0]), new File(args[1]), new File(args[2]));
	}

	public static void write(File source, File dic, File cacheDir) throws IOException
	{
		SampleDictionaryWriter w = new SampleDictionaryWriter(source);
		dic.getParentFile().mkdirs();
		Files.write(dic.toPath(), w.container());
		cacheDir.mkdirs();
		for (File old : cacheDir.listFiles((dir, name) -> name.startsWith("REC_")))
			old.delete();
		int total = 0;
		for (int i = 0; i < w.records.size(); ++i)
		{
			if (i < 2)
				Files.write(new File(cacheDir, "REC_" + i).toPath(), w.records.get(i));
			total += w.records.get(i).length;
		}
		try (DataOutputStream h = new DataOutputStream(new FileOutputStream(new File(cacheDir, "HEADER"))))
		{
			h.writeInt(1);
			h.writeInt(w.records.size());
			h.writeBoolean(true);
			h.writeUTF(Long.toString(LocalDate.parse(w.info.get("timestamp")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()));
			h.writeInt(total);
		}
	}

	SampleDictionaryWriter(File source) throws IOException
	{
		String section = "";
		for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8))
		{
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			if (line.startsWith("["))
				section = line;
			else if (section.equals("[words]"))
				words.add(line.split(" = ", 2));
			else if (section.equals("[forms]"))
				forms.add(line.split(" -> ", 2));
			else if (section.equals("[contents]"))
				contents.add(line);
			else if (section.equals("[sounds]"))
				sounds.add(line.split(" = tone | ", 4));
			else
				info.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1).trim());
		}
		// Collation: capitals sort with their small letters, other bytes in byte order.
		for (int i = 0; i < 256; ++i)
			table[i] = (byte) (i >= 'A' && i <= 'Z' ? i + 32 : i);
		order = new ByteMatcher(concat("SORTRSCS".getBytes(StandardCharsets.US_ASCII), table));
		words.sort((a, b) -> order.compare(utf(a[0]), utf(b[0]), false, false));
		forms.sort((a, b) -> order.compare(utf(a[0]), utf(b[0]), false, false));
		build();
	}

	void build() throws IOException
	{
		records.add(null);
		records.add(concat("SORTRSCS".getBytes(StandardCharsets.US_ASCII), table));
		records.add(null);
		records.add(null);
		records.add(null);
		// Data records go after the article blocks; articles link their sound by its number.
		List<byte[]> articles = new ArrayList<>();
		for (String[] w : words)
		{
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			body.write(span(0x40 | P, utf(w[0])));
			body.write(span(0x40 | P, utf(w[1])));
			for (int s = 0; s < sounds.size(); ++s)
				if (sounds.get(s)[0].equals(w[0]))
					body.write(span(0x60 | P, span(0x60 | A, concat(span(0x40 | HREF, utf("?data&idx=" + s)),
						span(0x00, utf("\u266A " + w[0]))))));
			articles.add(deflate(span(0x60 | BODY, body.toByteArray())));
		}
		ByteArrayOutputStream index = new ByteArrayOutputStream(), block = null;
		for (int i = 0; i < words.size(); ++i)
		{
			if (block == null || block.size() + articles.get(i).length + 1 > BLOCK)
			{
				if (block != null)
					records.add(concat(block.toByteArray(), new byte[1]));
				block = new ByteArrayOutputStream();
				block.write(new byte[4]);
			}
			entry(index, utf(words.get(i)[0]), records.size(), block.size());
			block.write(articles.get(i));
		}
		records.add(concat(block.toByteArray(), new byte[1]));
		records.set(2, index.toByteArray());
		ByteArrayOutputStream alt = new ByteArrayOutputStream();
		for (String[] f : forms)
		{
			int n = first(f[1]);
			entry(alt, utf(f[0]), n >> 16, n & 0xffff);
		}
		records.set(3, alt.toByteArray());
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (String[] s : sounds)
		{
			entry(data, utf(s[0]), records.size(), 0);
			byte[] blob = span(0x40 | SOUND, opus(Integer.parseInt(s[1]), Integer.parseInt(s[2])));
			for (int off = 0; off < blob.length; off += BLOCK)
				records.add(java.util.Arrays.copyOfRange(blob, off, Math.min(blob.length, off + BLOCK)));
		}
		records.set(4, data.toByteArray());
		records.set(0, header());
	}

	byte[] header() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(info.get("title"));
		out.writeUTF(info.get("author"));
		out.writeUTF(info.get("publisher"));
		out.writeUTF(info.get("charset"));
		out.writeShort(0);
		out.writeShort(Integer.decode(info.get("source-language")));
		out.writeShort(Integer.decode(info.get("target-language")));
		out.writeByte(0);
		out.writeShort(1);
		out.writeShort(1);
		out.writeShort(0);
		int[][] lists = { { 2, words.size() }, { 3, forms.size() }, { 4, sounds.size() }, {} };
		for (int[] list : lists)
		{
			out.writeShort(list.length / 2);
			for (int v : list)
				out.writeShort(v);
		}
		out.writeByte(0);
		byte[] tree = span(0x60 | BODY, list(0, contents.size()));
		out.writeInt(tree.length);
		out.write(tree);
		out.writeInt(0);
		return bytes.toByteArray();
	}

	/** The contents lines from..to at one level as a ul of li items, each with its sub-list. */
	byte[] list(int from, int to) throws IOException
	{
		ByteArrayOutputStream items = new ByteArrayOutputStream();
		int depth = indent(contents.get(from));
		for (int i = from; i < to; )
		{
			int end = i + 1;
			while (end < to && indent(contents.get(end)) > depth)
				++end;
			String[] line = contents.get(i).trim().split(" = ", 2);
			byte[] item;
			if (line.length == 1)
				item = span(0x00, utf(line[0]));
			else
			{
				String[] range = line[1].split("\\.\\.");
				String href = "rec://" + first(range[0]) + "?" + (last(range[1]) + 1);
				item = span(0x60 | A, concat(span(0x40 | HREF, utf(href)), span(0x40 | LABEL, utf(line[0])),
					span(0x00, utf(line[0]))));
			}
			if (end > i + 1)
				item = concat(item, list(i + 1, end));
			items.write(span(0x60 | LI, item));
			i = end;
		}
		return span(0x60 | UL, items.toByteArray());
	}

	byte[] container() throws IOException
	{
		int n = records.size(), off = 78 + 8 * n;
		int[] offsets = new int[n + 1];
		for (int i = 0; i < n; off += records.get(i++).length)
			offsets[i] = off;
		offsets[n] = off;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(java.util.Arrays.copyOf("MSDict sample dictionary".getBytes(StandardCharsets.US_ASCII), 32));
		out.writeShort(1);
		out.writeShort(0);
		int[] fields = { offsets[2], offsets[5], 72, offsets[n], words.size(), 0, 0, 0, 0, 0 };
		for (int v : fields)
			out.writeInt(v);
		out.writeShort(n);
		for (int i = 0; i < n; ++i)
		{
			out.writeInt(offsets[i]);
			out.writeInt(0);
		}
		for (byte[] r : records)
			out.write(r);
		return bytes.toByteArray();
	}

	int first(String word)
	{
		for (int i = 0; i < words.size(); ++i)
			if (words.get(i)[0].equals(word))
				return i;
		throw new IllegalArgumentException(word);
	}

	int last(String word)
	{
		int i = first(word);
		while (i + 1 < words.size() && words.get(i + 1)[0].equals(word))
			++i;
		return i;
	}

	static int indent(String line)
	{
		return line.length() - line.trim().length();
	}

	static void entry(ByteArrayOutputStream out, byte[] key, int v1, int v2) throws IOException
	{
		DataOutputStream d = new DataOutputStream(out);
		d.writeByte(key.length);
		d.write(key);
		d.writeInt(v1);
		d.writeInt(v2);
	}

	/** A tagged span (format/StreamDecoder): flags and code, length in 7-bit groups, content. */
	static byte[] span(int flagsAndCode, byte[] content)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(flagsAndCode);
		int shift = 0;
		while (content.length >>> shift >= 128)
			shift += 7;
		for (; shift > 0; shift -= 7)
			out.write(0x80 | (content.length >>> shift) & 0x7f);
		out.write(content.length & 0x7f);
		out.write(content, 0, content.length);
		return out.toByteArray();
	}

	static byte[] deflate(byte[] data)
	{
		Deflater d = new Deflater(Deflater.BEST_COMPRESSION, true);
		d.setInput(data);
		d.finish();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[256];
		while (!d.finished())
			out.write(buf, 0, d.deflate(buf));
		d.end();
		return out.toByteArray();
	}

	/** A sine tone as an Ogg Opus stream (48 kHz mono, 20 ms packets), as msdict/AudioPlayer plays format 3. */
	static byte[] opus(int hz, int ms) throws IOException
	{
		try
		{
			OpusEncoder encoder = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
			encoder.setBitrate(32000);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(oggPage(2, 0, 0, concat(utf("OpusHead"), new byte[] { 1, 1, 0x38, 1, (byte) 0x80, (byte) 0xbb, 0, 0, 0, 0, 0 })));
			out.write(oggPage(0, 0, 1, concat(utf("OpusTags"), new byte[] { 6, 0, 0, 0 }, utf("sample"), new byte[4])));
			List<byte[]> packets = new ArrayList<>();
			short[] pcm = new short[960];
			byte[] packet = new byte[1275];
			for (int t = 0; t < 48 * ms; t += pcm.length)
			{
				for (int i = 0; i < pcm.length; ++i)
					pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * hz * (t + i) / 48000.0));
				packets.add(java.util.Arrays.copyOf(packet, encoder.encode(pcm, 0, pcm.length, packet, 0, packet.length)));
			}
			out.write(oggPage(4, 0x138 + 48 * ms, 2, packets.toArray(new byte[0][])));
			return out.toByteArray();
		}
		catch (OpusException e)
		{
			throw new IOException(e);
		}
	}

	/** One Ogg page holding whole packets, with its CRC. */
	static byte[] oggPage(int type, long granule, int sequence, byte[]... packets)
	{
		ByteArrayOutputStream lacing = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
		for (byte[] p : packets)
		{
			for (int n = p.length; n >= 0; n -= 255)
				lacing.write(Math.min(n, 255));
			body.write(p, 0, p.length);
		}
		java.nio.ByteBuffer page = java.nio.ByteBuffer.allocate(27 + lacing.size() + body.size()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		page.put(utf("OggS")).put((byte) 0).put((byte) type).putLong(granule).putInt(0x5a4d5344).putInt(sequence).putInt(0);
		page.put((byte) lacing.size()).put(lacing.toByteArray()).put(body.toByteArray());
		int crc = 0;
		for (byte b : page.array())
		{
			crc ^= (b & 0xff) << 24;
			for (int k = 0; k < 8; ++k)
				crc = crc < 0 ? crc << 1 ^ 0x04c11db7 : crc << 1;
		}
		return page.putInt(22, crc).array();
	}

	static byte[] utf(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}
}
