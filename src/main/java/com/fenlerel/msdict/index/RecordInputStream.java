package com.fenlerel.msdict.index;

import com.fenlerel.debug.DebugLog;
import com.fenlerel.format.OutputSink;
import com.fenlerel.format.StreamDecoder;
import com.fenlerel.msdict.engine.DictionaryException;

import java.io.IOException;

/**
 * Decodes a byte stream that may span several consecutive records of a BlockFile, fetching missing
 * records on demand. It serves as its own decoder sink.
 */
public class RecordInputStream implements OutputSink, DictionaryReader.BlockSource
{
	private BlockFile source;
	private int recordIndex;
	private int offset;
	private boolean eof;
	/**
	 * Decoded bytes arrive through onData(), which fills outBuffer set up by readBlock.
	 */
	private StreamDecoder decoder = new StreamDecoder();
	int recordId = -1;

	private byte[] outBuffer; 
	private int outLength;
	private int outPos;

	public RecordInputStream(BlockFile source, int recordIndex, int offset)
	{
		this.source = source;
		decoder.setSink(this);
		reset(recordIndex, offset);
	}

	void reset(int blockIndex, int blockOffset)
	{
		this.recordIndex = blockIndex;
		this.offset = blockOffset;
		this.eof = false;
		decoder.reset();
	}

	/**
	 * Returns the value reported through lookupCode(). If none has been
	 * reported yet, one byte is decoded first and the read position is
	 * restored afterwards.
	 */
	@Override
	public int getSize() throws IOException, RecordNotFoundException, MissingBlockException, DictionaryException
	{
		// recordId stays -1 until the decoder reports a segment id or writes data; plain data
		// without a segment makes it 0.
		if (recordId < 0)
		{
			// decode one byte to obtain the value, then restore the position
			int recordIndexOld = this.recordIndex;
			int offsetOld = offset;
			byte[] tempBuf = new byte[4];
			readBlock(tempBuf, 1);
			reset(recordIndexOld, offsetOld);
		}
		return (recordId);
	}

	@Override
	public int readBlock(byte[] buffer, int amount) throws IOException, MissingBlockException, RecordNotFoundException, DictionaryException
	{
		if (eof)
			return (0);
		outBuffer = buffer;
		outLength = amount;
		outPos = 0;
		// tmpBuffer is allocated per call, so the fed data is bounded to 1 KB per record read.
		byte[] tmpBuffer = new byte[1024];
		for (;;)
		{
			if (!source.hasRecord(recordIndex))
			{
				if (!source.isDownloading())
					source.download(recordIndex);
				if (!source.hasRecord(recordIndex) && outPos == 0)
					throw new MissingBlockException();
				// After a download, or while the record is still missing, partial output already
				// produced is returned first, so the caller sees it before more waiting.
				if (outPos > 0)
					return (outPos);
			}
			DebugLog.check(source.getRecordLength(recordIndex) >= offset);
			// A record fully consumed moves reading to offset 0 of the next record.
			if (source.getRecordLength(recordIndex) == offset)
			{
				++recordIndex;
				offset = 0;
				continue;
			}
			int chunk = source.readRecord(recordIndex, offset, tmpBuffer);
			if (chunk < 0)
			{
				throw new DictionaryException();
			}
			// Raw input is trimmed to the free output space; this assumes the decoder never emits
			// more bytes than it is fed.
			if (outLength - outPos < chunk)
				chunk = outLength - outPos;
			// A false from the decoder marks end of stream; eof then makes later calls return 0.
			if (!this.decoder.feedLength(tmpBuffer, chunk))
				break;
			offset += chunk;
			if (outPos == outLength)
				return (outPos);
		}
		eof = true;
		return (outPos);
	}

	@Override
	public void close() throws IOException
	{
		source = null;
		decoder.setSink(null);
		decoder = null;
	}

	@Override
	public void onData(byte[] src, int offset, int length)
	{
		DebugLog.check(outBuffer != null);
		DebugLog.check(outPos + length <= outLength);
		if (recordId < 0)
			recordId = 0;
		System.arraycopy(src, offset, outBuffer, outPos, length);
		outPos += length;
	}

	@Override
	public StreamDecoder.CodeEntry lookupCode(int id)
	{
		// A stream carries at most one segment id; a different id after the first breaks that
		// rule.
		DebugLog.check(this.recordId < 0 || id == this.recordId);
		recordId = id;
		return (null);
	}

	@Override
	public void closeElement(int id)
	{
		// Only single-segment streams without segment callbacks are expected here.
		DebugLog.check(false);
	}

	@Override
	public void onAttribute(int id, byte[] buffer, int offset, int length)
	{
		DebugLog.check(false);
	}

	@Override
	public void openElement(int id)
	{
		DebugLog.check(false);
	}

}
