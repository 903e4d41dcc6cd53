package com.fenlerel.stubs;

import com.fenlerel.msdict.index.ByteMatcher;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the publisher's audio server (which can't be had). On localhost, at a port chosen at
 * run time, it answers the requests FullUrlBuilder and SimpleUrlBuilder build: play / playN
 * (...&outFmt=wav&wordId=W) with the word's sound as "audio/x-wav", or for a word it has no sound
 * for the error text as "text/plain"; audiolist / audiolistN with its word list as
 * "aplication/x-msdict-audiolist" (the AWL.dat layout AwlFile reads); strcmp / strcmpN with its
 * collation table as "aplication/x-msdict-strcmpdata". Its words are the headwords of the sample
 * dictionary's source (stubs/data/sample.txt), each with a tone of its own made here as a 16 kHz
 * mono 16-bit PCM WAV. For another dictionary than the source's (dict=NAME) it has no sounds: its
 * audiolist is "aplication/x-msdict-emptylist".
 */
public class AudioServer
{
	private final HttpServer server;
	private final String name;
	private final List<String> words = new ArrayList<>();
	private final byte[] table = new byte[256];
	private final AtomicInteger plays = new AtomicInteger();
	private volatile byte[] strcmp = table;

	public AudioServer(File source) throws IOException
	{
		name = source.getName().replaceFirst("\\.txt$", "");
		// Collation: capitals sort with their small letters, other bytes in byte order.
		for (int i = 0; i < 256; ++i)
			table[i] = (byte) (i >= 'A' && i <= 'Z' ? i + 32 : i);
		boolean inWords = false;
		for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8))
		{
			if (line.startsWith("["))
				inWords = line.equals("[words]");
			else if (inWords && line.contains(" = ") && !words.contains(line.split(" = ")[0]))
				words.add(line.split(" = ")[0]);
		}
		ByteMatcher order = new ByteMatcher(table);
		words.sort((a, b) -> order.compare(utf(a), utf(b), false, false));
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** The base SimpleUrlBuilder takes: a play URL holding "playN?". */
	public String getSimpleBase(String dictionary)
	{
		return "http://localhost:" + server.getAddress().getPort() + "/playN?dict=" + dictionary;
	}

	/** The base FullUrlBuilder takes: the server's root. */
	public String getFullBase()
	{
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/** How many play requests it has answered. */
	public int getPlayCount()
	{
		return plays.get();
	}

	/** Serves body as its strcmp answer from now on, as a server with a shorter collation table does. */
	public void setStrcmp(byte[] body)
	{
		strcmp = body;
	}

	public void stop()
	{
		server.stop(0);
	}

	/** The word's WAV; null when it has no sound for the word. */
	public byte[] wav(String word)
	{
		int n = words.indexOf(word);
		if (n < 0)
			return null;
		int rate = 16000, samples = rate * 3 / 10;
		ByteBuffer b = ByteBuffer.allocate(44 + 2 * samples).order(ByteOrder.LITTLE_ENDIAN);
		b.put(utf("RIFF")).putInt(36 + 2 * samples).put(utf("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1)
			.putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16).put(utf("data")).putInt(2 * samples);
		double hz = 300 + 20 * n;
		for (int i = 0; i < samples; ++i)
			b.putShort((short) (8000 * Math.sin(2 * Math.PI * hz * i / rate)));
		return b.array();
	}

	/** The word list: u16 magic 1, u16 0, u32 count, count+1 u32 offsets, then each u16 kind and text. */
	byte[] audioList()
	{
		ByteArrayOutputStream texts = new ByteArrayOutputStream();
		ByteBuffer head = ByteBuffer.allocate(8 + 4 * (words.size() + 1)).order(ByteOrder.LITTLE_ENDIAN);
		head.putShort((short) 1).putShort((short) 0).putInt(words.size());
		for (String w : words)
		{
			head.putInt(head.capacity() + texts.size());
			// Kind 2: the word has a sound here.
			texts.write(2);
			texts.write(0);
			texts.write(utf(w), 0, utf(w).length);
		}
		head.putInt(head.capacity() + texts.size());
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(head.array(), 0, head.capacity());
		all.write(texts.toByteArray(), 0, texts.size());
		return all.toByteArray();
	}

	private void answer(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath().replaceFirst("N$", "");
		String query = exchange.getRequestURI().getRawQuery();
		String word = null, dict = name;
		for (String param : query == null ? new String[0] : query.split("&"))
			if (param.startsWith("wordId="))
				word = URLDecoder.decode(param.substring(7), "UTF-8");
			else if (param.startsWith("dict="))
				dict = param.substring(5);
		if (path.equals("/play"))
		{
			plays.incrementAndGet();
			byte[] wav = word == null ? null : wav(word);
			if (wav != null)
				RecordServer.send(exchange, 200, "audio/x-wav", wav);
			else
				RecordServer.send(exchange, 200, "text/plain", utf("No sound for " + word));
		}
		else if (path.equals("/audiolist") && !dict.equals(name))
			RecordServer.send(exchange, 200, "aplication/x-msdict-emptylist", new byte[0]);
		else if (path.equals("/audiolist"))
			RecordServer.send(exchange, 200, "aplication/x-msdict-audiolist", audioList());
		else if (path.equals("/strcmp"))
			RecordServer.send(exchange, 200, "aplication/x-msdict-strcmpdata", strcmp);
		else
			RecordServer.send(exchange, 404, "text/plain", utf("Not found"));
	}

	private static byte[] utf(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
