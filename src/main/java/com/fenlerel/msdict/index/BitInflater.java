package com.fenlerel.msdict.index;

import com.fenlerel.msdict.engine.DictionaryException;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflates raw deflate data stored starting at a bit offset, shifting bytes right by bitShift
 * before feeding the Inflater.
 */
public class BitInflater implements
		Decompressor {

	protected Inflater inflater;

	private byte bitShift;
	private byte[] buffer;
	private int offset;

	public BitInflater() {
		this.inflater = new Inflater(true);
	}

	protected void refillInput() {
		byte mask = bitMask();

		// Shifts at most 64 bytes per refill, in place in the static buffer.
		int maxEnd = 64 + offset;
		if (maxEnd > buffer.length)
			maxEnd = buffer.length;

		for (int i = offset; i < maxEnd; i++) {
			short val = buffer[i];
			val = (short) (val & 255);
			val = (short) (val >>> bitShift);
			buffer[i] = (byte) val;

			if (i + 1 < buffer.length) {
				// Pulls the low bits of the next byte into the high end, e.g. shift 3 takes next &
				// 0x07 into bits 5 to 7.
				buffer[i] |= (byte) ((buffer[i + 1] & mask) << (8 - bitShift));
			}
		}

		inflater.setInput(buffer, offset, maxEnd - offset);
		offset = maxEnd;
	}

	protected byte bitMask() {
		return (byte) ((1 << bitShift) - 1);
	}

	@Override
	public void begin(byte[] buffer, int offset, int inputLen, byte bitShift,
			byte[] staticBuffer, int staticOffset) {
		this.bitShift = bitShift;
		this.buffer = staticBuffer;
		this.offset = staticOffset;

		inflater.reset();

		byte mask = bitMask();

		// Low bits of the following input byte
		byte newBitBuffer = (byte) (staticBuffer[staticOffset] & mask);
		int bufferEnd = offset + inputLen - 1;
		// Merge them into the high bits of the last input byte
		buffer[bufferEnd] |= (byte) (newBitBuffer << (8 - bitShift));

		inflater.setInput(buffer, offset, inputLen);
	}

	@Override
	public int inflate(byte[] out) throws DictionaryException {
		return inflateInto(out, 0, out.length);
	}

	public int inflateInto(byte[] output, int outputOffset, int outputLen)
			throws DictionaryException {
		int totalOut = 0;
		try {
			for (;;) {
				int got = inflater.inflate(output, outputOffset, outputLen);
				totalOut += got;
				outputOffset += got;
				outputLen -= got;

				// Stops when output is full, the stream ends or the block has no more input;
				// otherwise more shifted input is supplied.
				if (outputLen <= 0 || inflater.finished() || inflater.needsInput() && offset >= buffer.length)
					break;

				// Refill input from the next chunk of the buffer
				refillInput();
			}

		} catch (DataFormatException e) {
			throw new DictionaryException(e);
		}
		return totalOut;
	}
}
