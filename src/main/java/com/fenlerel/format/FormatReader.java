/*
 * Builds a FormatTable from a decoded binary stream by acting as the decoder's sink. Opening code
 * 0x40 clears the table; opening 0x41 starts an entry by resetting current and dropping the name;
 * each attribute 0x42 to 0x5f sets a field of current and its presence bit; closing 0x41 stores
 * current under its lowercased name. Raw data and unknown element codes throw FormatException(2).
 */
package com.fenlerel.format;

import com.fenlerel.debug.DebugLog;

public class FormatReader implements OutputSink {
	
	public FormatReader(FormatTable table) {
		this.table = table;
		current = new Format();
	}
	
	@Override
	public void onData(byte[] bytes, int start, int length) {
		DebugLog.check(false);
		throw new FormatException(2);
	}
	
	/**
	 * Indexed by code minus 0x40, so entry order must follow the code values; the two element
	 * codes carry 0 in the second slot and every attribute code 1.
	 */
	static final StreamDecoder.CodeEntry[] opcodeTable = { new StreamDecoder.CodeEntry(0x40, 0),
		new StreamDecoder.CodeEntry(0x41, 0), new StreamDecoder.CodeEntry(0x42, 1),
		new StreamDecoder.CodeEntry(0x43, 1), new StreamDecoder.CodeEntry(0x44, 1), new StreamDecoder.CodeEntry(0x45, 1),
		new StreamDecoder.CodeEntry(0x46, 1), new StreamDecoder.CodeEntry(0x47, 1), new StreamDecoder.CodeEntry(0x48, 1),
		new StreamDecoder.CodeEntry(0x49, 1), new StreamDecoder.CodeEntry(0x4a, 1), new StreamDecoder.CodeEntry(0x4b, 1),
		new StreamDecoder.CodeEntry(0x4c, 1), new StreamDecoder.CodeEntry(0x4d, 1), new StreamDecoder.CodeEntry(0x4e, 1),
		new StreamDecoder.CodeEntry(0x4f, 1), new StreamDecoder.CodeEntry(0x50, 1), new StreamDecoder.CodeEntry(0x51, 1),
		new StreamDecoder.CodeEntry(0x52, 1), new StreamDecoder.CodeEntry(0x53, 1), new StreamDecoder.CodeEntry(0x54, 1),
		new StreamDecoder.CodeEntry(0x55, 1), new StreamDecoder.CodeEntry(0x56, 1), new StreamDecoder.CodeEntry(0x57, 1),
		new StreamDecoder.CodeEntry(0x58, 1), new StreamDecoder.CodeEntry(0x59, 1), new StreamDecoder.CodeEntry(0x5a, 1),
		new StreamDecoder.CodeEntry(0x5b, 1), new StreamDecoder.CodeEntry(0x5c, 1), new StreamDecoder.CodeEntry(0x5d, 1),
		new StreamDecoder.CodeEntry(0x5e, 1), new StreamDecoder.CodeEntry(0x5f, 1) };
	
	@Override
	public StreamDecoder.CodeEntry lookupCode(int opcode) {
		if (opcode >= 0x40 && opcode <= 0x5f) {
			opcode -= 0x40;
			DebugLog.check(opcodeTable[opcode].value == opcode + 0x40);
			return opcodeTable[opcode];
		}
		else {
			DebugLog.check(false);
			return null;
		}
	}
	
	@Override
	public void closeElement(int type) {
		// A fresh Format follows each put because the table keeps the stored reference; reusing
		// current would change the entry just stored. An entry with no name, including one whose
		// name failed to decode, throws FormatException(1).
		if (0x41 == type) {
			if (name == null || !table.put(name.toLowerCase(), current)) {
				throw new FormatException(1);
			}
			current = new Format();
		}
		else {
			DebugLog.check(0x40 == type);
		}
	}
	
	/**
	 * Single-byte values come from a signed byte, so 0xff yields -1; longer values go through
	 * readInt. Attributes can share a presence bit: all four borders set bit 3, paddings bit 14
	 * and margins bit 1.
	 */
	@Override
	public void onAttribute(int id, byte[] data, int offset, int length) {
		switch (id) {
		case 0x42:
			current.presentFlags |= (1 << 0);
			current.textIndent = readInt(data, offset, length);
			break;
		case 0x43:
			current.presentFlags |= (1 << 2);
			DebugLog.check(1 == length);
			current.textAlign = data[offset];
			break;
		case 0x44:
			current.presentFlags |= (1 << 3);
			DebugLog.check(1 == length);
			current.leftBorder = data[offset];
			break;
		case 0x45:
			current.presentFlags |= (1 << 3);
			DebugLog.check(1 == length);
			current.rightBorder = data[offset];
			break;
		case 0x46:
			current.presentFlags |= (1 << 3);
			DebugLog.check(1 == length);
			current.topBorder = data[offset];
			break;
		case 0x47:
			current.presentFlags |= (1 << 3);
			DebugLog.check(1 == length);
			current.bottomBorder = data[offset];
			break;
		case 0x48:
			current.presentFlags |= (1 << 4);
			DebugLog.check(1 == length);
			current.fontSize = data[offset];
			break;
		case 0x49:
			current.presentFlags |= (1 << 5);
			DebugLog.check(1 == length);
			current.verticalAlign = data[offset];
			break;
		case 0x4a:
			current.presentFlags |= (1 << 8);
			current.borderColor = readLong(data, offset, length);
			break;
		case 0x4b:
			current.presentFlags |= (1 << 9);
			current.textColor = readLong(data, offset, length);
			break;
		case 0x4c:
			current.presentFlags |= (1 << 10);
			current.backgroundColor = readLong(data, offset, length);
			break;
		case 0x4d:
			// The name sets no presence bit; if UTF-8 decoding throws, name keeps its previous
			// value.
			try {
				name = new String(data, offset, length, "UTF-8");
			}
			catch (Exception e) {
			}
			break;
		case 0x4e:
			current.presentFlags |= (1 << 14);
			current.topPadding = readInt(data, offset, length);
			break;
		case 0x4f:
			current.presentFlags |= (1 << 14);
			current.leftPadding = readInt(data, offset, length);
			break;
		case 0x50:
			current.presentFlags |= (1 << 14);
			current.rightPadding = readInt(data, offset, length);
			break;
		case 0x51:
			current.presentFlags |= (1 << 14);
			current.bottomPadding = readInt(data, offset, length);
			break;
		case 0x52:
			// Marks both style bits and decoration present; a value of 5 leaves fontStyle 4 and
			// ORs 1 into textDecoration.
			current.presentFlags |= ((1 << 6) | (1 << 12) | (1 << 13));
			current.fontStyle = readInt(data, offset, length);
			if ((current.fontStyle & 1) != 0) {
				// Bit 1 belongs to the text decoration, not the font style.
				current.textDecoration |= 1;
				current.fontStyle &= ~1;
			}
			break;
		case 0x53:
			current.presentFlags |= (1 << 11);
			current.lineHeight = readInt(data, offset, length);
			break;
		case 0x54:
			current.presentFlags |= (1 << 6);
			// Only the exact value 2 sets the bit; any other value clears it.
			if (readInt(data, offset, length) == 2) {
				current.fontStyle |= 0x2;
			}
			else {
				current.fontStyle &= ~0x2;
			}
			break;
		case 0x55:
			current.presentFlags |= (1 << 12);
			if (readInt(data, offset, length) == 4) {
				current.fontStyle |= 0x4;
			}
			else {
				current.fontStyle &= ~0x4;
			}
			break;
		case 0x56:
			current.presentFlags |= (1 << 13);
			// ORed in, so repeated decoration attributes accumulate bits instead of replacing
			// them.
			current.textDecoration |= readInt(data, offset, length);
			break;
		case 0x57:
			current.presentFlags |= (1 << 1);
			current.topMargin = readInt(data, offset, length);
			break;
		case 0x58:
			current.presentFlags |= (1 << 1);
			current.leftMargin = readInt(data, offset, length);
			break;
		case 0x59:
			current.presentFlags |= (1 << 1);
			current.rightMargin = readInt(data, offset, length);
			break;
		case 0x5a:
			current.presentFlags |= (1 << 1);
			current.bottomMargin = readInt(data, offset, length);
			break;
		case 0x5b:
			current.presentFlags |= (1 << 15);
			current.listStyle = readInt(data, offset, length);
			break;
		case 0x5c:
			current.presentFlags |= (1 << 7);
			current.fontFace = readInt(data, offset, length);
			break;
		case 0x5d:
			current.presentFlags |= (1 << 16);
			current.smallCaps = readInt(data, offset, length);
			break;
		case 0x5e:
			current.presentFlags |= (1 << 18);
			current.imageWidth = readInt(data, offset, length);
			break;
		case 0x5f:
			current.presentFlags |= (1 << 19);
			current.imageHeight = readInt(data, offset, length);
			break;
		default:
			DebugLog.check(false);
			break;
		}
	}
	
	@Override
	public void openElement(int type) {
		// Unknown element codes throw, unlike unknown attributes, which only reach the debug
		// check.
		if (0x40 == type) {
			table.clear();
		}
		else if (0x41 == type) {
			current.reset();
			name = null;
		}
		else {
			DebugLog.check(false);
			throw new FormatException(2);
		}
	}
	
	// Reads a big-endian integer of up to four bytes.
	int readInt(byte[] data, int offset, int length) {
		DebugLog.check(length <= 4);
		// Shifts in one byte at a time, masked to 0 to 255: bytes 01 02 give 258, length 0 gives
		// 0, and four bytes with the top bit set give a negative int.
		int value = 0;
		while (length > 0) {
			value = (value << 8) | ((int) data[offset] & 0xff);
			++offset;
			--length;
		}
		return value;
	}
	
	/**
	 * Colours use the same four-byte reader; the int result widens when stored in the long colour
	 * fields.
	 */
	int readLong(byte[] data, int offset, int length) {
		return readInt(data, offset, length);
	}
	
	FormatTable table;
	String name;
	/**
	 * Reset in place when an entry opens and replaced after each store.
	 */
	Format current;
}
