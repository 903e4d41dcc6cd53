/*
 * Downloads single records and the record count over HTTP by appending query parameters with '&'
 * to a base URL, so the URL is expected to carry a query already. fetchRecord follows redirects by
 * hand, adopts a redirected base URL for later calls, stores the server timestamp, checks the
 * content type and copies the body into dest. fetchRecordCount requests the "&header" form of the
 * URL, validates its response headers and keeps the total length.
 */
package com.fenlerel.msdict.download;

import com.fenlerel.debug.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HttpRecordLoader
{
	protected String url;
	protected String timestamp = null;
	protected int totalLength;

	public HttpRecordLoader(String url)
	{
		this.url = url;
	}
	
	public String getTimestamp()
	{
		return (timestamp);
	}
	
	public String getUrl()
	{
		return (url);
	}

	public void loadRecord(int recordId, OutputStream dest) throws IOException
	{
		fetchRecord(recordId, dest);
	}

	public int loadRecordCount() throws IOException
	{
		return (fetchRecordCount(url + "&header"));
	}
	
	/**
	 * Loops until read returns -1; reads of zero bytes write nothing.
	 */
	void copyStream(InputStream source, OutputStream dest) throws IOException
	{
		byte[] buffer = new byte[65535];
		int chunk = 0;
		while (chunk != -1)
		{
			chunk = source.read(buffer);
			if (chunk > 0)
				dest.write(buffer, 0, chunk);
		}
	}
	
	private void fetchRecord(int id, OutputStream dest) throws IOException
	{
		DebugLog.logTagged("[RecordHttpLoader] ", "Loading record from: " + url + "&record=" + id);
		HttpURLConnection httpConn = null;
		String request = this.url + "&record=" + id;
		try 
		{
			// Redirects are followed manually; any status outside 300 to 399 ends the loop and is
			// handled below.
			for (;;)
			{
				URL url = new URL(request);
				httpConn = (HttpURLConnection) url.openConnection();
				httpConn.setInstanceFollowRedirects(false);
				httpConn.connect();
				int httpResponse = httpConn.getResponseCode();
				if (httpResponse < 300 || httpResponse >= 400)
					break;
				String newUrl = httpConn.getHeaderField("Location");
				int recordPos = newUrl.indexOf("&record=");
				if (recordPos >= 0)
					this.url = newUrl.substring(0, recordPos);
				request = newUrl;
				httpConn.disconnect();
			}
			timestamp = httpConn.getHeaderField("X-MSDict-Timestamp");
			if (timestamp == null)
				timestamp = "n/a";
			String contentType = httpConn.getContentType();
			// The content type must equal this exact string; a value carrying parameters such as a
			// charset is rejected.
			if (contentType == null || !contentType.equals("aplication/x-msdict-record"))
			{
				throw new IOException("Cannot load content-type from server or content-type wrong.");
			}
			copyStream(httpConn.getInputStream(), dest);
			DebugLog.logTagged("[RecordHttpLoader] ", "Record loaded successfully:" + this.url + "&record=" + id);
		}
		finally
		{
			if (httpConn != null)
				httpConn.disconnect();
		}
	}

	private int fetchRecordCount(String url) throws IOException
	{
		DebugLog.logTagged("[RecordHttpLoader] ", "Loading Record count:" + url);
		URLConnection httpConn = new URL(url).openConnection();
		httpConn.connect();
		String contentType = httpConn.getContentType();
		if (contentType == null || !contentType.equals("aplication/x-msdict-header"))
		{
			throw new IOException("Invalid server response.");
		}
		int recordCount = httpConn.getHeaderFieldInt("X-MSDict-Record-Count", -1);
		// A missing header yields -1 through the default, so both absent and zero counts are
		// rejected.
		if (recordCount <= 0)
		{
			throw new IOException("Invalid server response.");
		}
		// Total length defaults to 0 when the header is absent.
		totalLength = httpConn.getHeaderFieldInt("X-MSDict-Total-Length", 0);
		DebugLog.logTagged("[RecordHttpLoader] ", "Record count loaded successfully:" + 
														url + ", RecordCount: " + recordCount + ".");
		return (recordCount);
	}

}
