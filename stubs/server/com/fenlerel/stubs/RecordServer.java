package com.fenlerel.stubs;

import com.fenlerel.msdict.download.FileRecordStore;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Stand-in for the publisher's dictionary record server (which can't be had). On localhost, at a
 * port chosen at run time, it serves the dictionary files (IndexedRecordFile layout) of one folder:
 * GET /records/NAME?...&header answers "aplication/x-msdict-header" with X-MSDict-Record-Count and
 * X-MSDict-Total-Length; GET /records/NAME?...&record=N answers "aplication/x-msdict-record" with
 * the record's bytes and X-MSDict-Timestamp (the edition: the file's modification time); GET
 * /files/NAME sends the whole file with Last-Modified, honouring "Range: bytes=A-[B]". Anything it
 * doesn't hold gets 404 text/plain.
 */
public class RecordServer
{
	private final HttpServer server;
	private final File dir;

	public RecordServer(File dir) throws IOException
	{
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/records/", this::records);
		server.createContext("/files/", this::files);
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

	private File fileOf(HttpExchange ex)
	{
		String path = ex.getRequestURI().getPath();
		return new File(dir, path.substring(path.indexOf('/', 1) + 1));
	}

	private void records(HttpExchange ex) throws IOException
	{
		File file = fileOf(ex);
		String query = ex.getRequestURI().getQuery();
		if (!file.isFile() || query == null)
		{
			send(ex, 404, "text/plain", "no such dictionary".getBytes());
			return;
		}
		for (String token : query.split("&"))
		{
			if (token.equals("header"))
			{
				ex.getResponseHeaders().set("X-MSDict-Record-Count", Integer.toString(recordCount(file)));
				ex.getResponseHeaders().set("X-MSDict-Total-Length", Long.toString(file.length()));
				send(ex, 200, "aplication/x-msdict-header", new byte[0]);
				return;
			}
			if (token.startsWith("record="))
			{
				int id = Integer.parseInt(token.substring(7));
				if (id < 0 || id >= recordCount(file))
					break;
				FileRecordStore store = new FileRecordStore(file);
				byte[] data;
				try
				{
					data = new byte[store.getRecordLength(id)];
					store.readRecord(id, 0, data);
				}
				catch (Exception e)
				{
					send(ex, 500, "text/plain", e.toString().getBytes());
					return;
				}
				ex.getResponseHeaders().set("X-MSDict-Timestamp", Long.toString(file.lastModified()));
				send(ex, 200, "aplication/x-msdict-record", data);
				return;
			}
		}
		send(ex, 404, "text/plain", "no such record".getBytes());
	}

	/** The record count n of the container: u16 at byte 76, after the 72-byte head and the table size. */
	private static int recordCount(File file) throws IOException
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			in.skipBytes(76);
			return in.readUnsignedShort();
		}
	}

	private void files(HttpExchange ex) throws IOException
	{
		File file = fileOf(ex);
		if (!file.isFile())
		{
			send(ex, 404, "text/plain", "no such file".getBytes());
			return;
		}
		long total = file.length();
		long from = 0, to = total - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.startsWith("bytes="))
		{
			String[] ends = range.substring(6).split("-", 2);
			from = Long.parseLong(ends[0]);
			if (ends.length > 1 && !ends[1].isEmpty())
				to = Math.min(to, Long.parseLong(ends[1]));
			if (from > to)
			{
				ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
		}
		byte[] data = new byte[(int) (to - from + 1)];
		try (RandomAccessFile raf = new RandomAccessFile(file, "r"))
		{
			raf.seek(from);
			raf.readFully(data);
		}
		ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
				.format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
		send(ex, code, "application/octet-stream", data);
	}

	/** Answers with the body as the given type (the other stand-ins answer through it too). */
	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}
}
