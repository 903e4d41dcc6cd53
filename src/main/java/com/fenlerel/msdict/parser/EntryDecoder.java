/*
 * Builds an HtmlNode tree from a stream of element open and close codes, attribute bytes and text
 * bytes delivered through the OutputSink callbacks. The CharDecoder turns text bytes into
 * characters, and a four-byte buffer carries an incomplete character across onData calls; closing
 * an element discards that buffer and resets the decoder. Text gathers in type-1 child nodes,
 * styles come from the FormatTable by tag name or class attribute, and a type-11 child is added
 * after pending text when a block tag opens or closes. The first openElement creates the root, and
 * data before it is rejected.
 */
package com.fenlerel.msdict.parser;

import com.fenlerel.format.Format;
import com.fenlerel.format.FormatTable;
import com.fenlerel.format.HtmlNode;
import com.fenlerel.format.OutputSink;
import com.fenlerel.format.StreamDecoder.CodeEntry;

public class EntryDecoder  implements OutputSink {

	/**
	 * lookupCode returns these for code types 0 to 19; any other code type gets null.
	 */
	protected static final CodeEntry[] TAG_DEFS = {
		new CodeEntry(0, 1),
		new CodeEntry(0, 0),
		new CodeEntry(2, 0),
		new CodeEntry(3, 0),
		new CodeEntry(7, 0),
		new CodeEntry(4, 0),
		new CodeEntry(5, 0),
		new CodeEntry(6, 0),
		new CodeEntry(8, 0),
		new CodeEntry(9, 0),
		new CodeEntry(10, 0),
		new CodeEntry(1, 1),
		new CodeEntry(2, 1),
		new CodeEntry(12, 0),
		new CodeEntry(13, 0),
		new CodeEntry(3, 1),
		new CodeEntry(4, 1),
		new CodeEntry(6, 1),
		new CodeEntry(5, 1),
		new CodeEntry(0, 2),
	};

	protected HtmlNode rootNode;
	protected HtmlNode currentNode;

	protected CharDecoder handler;
	protected FormatTable formats;
	
	/**
	 * Set when text is added, cleared when a type-11 child is inserted or a type-10 element
	 * closes; it decides whether a block tag adds a type-11 child.
	 */
	protected boolean hasPendingText;

	protected HtmlNode pendingNode;
	
	/**
	 * Bytes of an incomplete character held between onData calls; bufferLen says how many there
	 * are.
	 */
	protected byte[] buffer = new byte[4];
	protected int bufferLen;
	
	public EntryDecoder(FormatTable formats, CharDecoder handler) {
		this.formats = formats;
		this.handler = handler;
		this.hasPendingText = false;
	}

	public HtmlNode getRoot() {
		return rootNode;
	}

	@Override
	public void onData(byte[] buf, int offset, int count) {
		if (currentNode == null)
			throw new RuntimeException("misplaced data");

		if (count == 0)
			return;

		ByteRange bufRange = new ByteRange();

		// While bytes are held over, input is added one byte at a time until the decoder yields a
		// character; otherwise all remaining input is decoded at once and an undecodable tail is
		// held over.
		for (;;) {
			if (bufferLen > 0) {
				buffer[bufferLen++] = buf[offset++];
				count--;
				bufRange.set(buffer, 0, bufferLen);

				CharOutput outStream = CharOutput.allocate(bufferLen);
				handler.decode(bufRange, outStream);
				if (outStream.getPosition() > outStream.getBase()) {
					addText(outStream.toString());
					// Consumed bytes are dropped and the rest shifted to the front, e.g. 3 held
					// bytes of which 2 were used leave 1.
					int newStart = bufRange.getPosition()-bufRange.getBase();
					int newBufLen = bufferLen - newStart;
					for (int k = 0; k < newBufLen; ++k)
						buffer[k] = buffer[newStart + k];
					bufferLen = newBufLen;
				}
			} else {
				bufRange.set(buf, offset, count);
				CharOutput outStream = CharOutput.allocate(count);
				handler.decode(bufRange, outStream);
				if (outStream.getPosition() > outStream.getBase()) {
					addText(outStream.toString());
					int newStart = bufRange.getPosition()-bufRange.getBase();
					// Skips the consumed bytes; any bytes left go round the loop again.
					count -= newStart;
					offset += newStart;
				} else {
					// Keep the incomplete sequence for the next call
					if (buffer.length < count)
						throw new RuntimeException("bad encoding");
					for (int i = 0; i < count; ++i)
						buffer[i] = buf[offset+i];
					bufferLen = count;
					break;
				}
			}
			
			if (count <= 0)
				break;
		}
	}

	/**
	 * Consecutive text is appended to the current type-1 node rather than starting a new one;
	 * empty text adds no node.
	 */
	public void addText(String text) {

		if (currentNode == null)
			throw new RuntimeException("misplaced data");
		if (text.length() == 0)
			return;

		// 1 is the text node type
		if (currentNode.getType() != 1)
			currentNode = currentNode.addNewChild(1);

		hasPendingText = true;
		currentNode.appendText(text);
	}

	@Override
	public CodeEntry lookupCode(int codeType) {
		if (codeType >= 0 && codeType < TAG_DEFS.length)
			return TAG_DEFS[codeType];
		else
			return null;
	}

	@Override
	public void closeElement(int code) {
		// Codes of 26 or more all become 26, so they must close an open element of type 26.
		final int tag = clampTag(code);
		
		if(currentNode == null)
			throw new RuntimeException("Unexpected");

		// A partial character held at the element boundary is discarded.
		bufferLen = 0;
		
		handler.reset();
			
		// Text nodes are never closed explicitly, so step out of one first; the element being
		// closed must then be the current node, or the nesting is rejected.
		if(currentNode != null && currentNode.getType() == 1) {
			currentNode = currentNode.getParent();
		}
		
		if(currentNode == null || tag != currentNode.getType())
			throw new RuntimeException("Misplaced tag");

		if(currentNode.getType() == 10) {
			hasPendingText = false;
		}
		
		if(currentNode.isBlockLike()) {
			pendingNode = null;
		}
		
		// Runs while still on the closing element, so any type-11 child lands inside it.
		addBreakIfNeeded(tag);
		currentNode = currentNode.getParent();
	}

	void addBreakIfNeeded(int type) {
		if(hasPendingText && isBlockTag(type)) {
			HtmlNode n = currentNode;
			
			// Follows last children down and stops at the first text node or childless node, which
			// receives the type-11 child.
			while(n.getLastChild() != null && n.getType() != 1)
				n = n.getLastChild();

			n.addNewChild(11);
			hasPendingText = false;
		}
	}

	@Override
	public void onAttribute(int attribute, byte[] bytes, int offset, int count) {
		if (currentNode == null || currentNode.getType() == 1)
			throw new RuntimeException("Unexpected");

		// Attribute 0 is a class name: tag name, '.', then the decoded value, e.g. tag p and value
		// ex try p.ex and then .ex.
		if (attribute == 0) {
			CharOutput os = CharOutput.allocate(count+10);
			String name = currentNode.getTagName();
			if (name != null) {
				name.getChars(0, name.length(), os.getBuffer(), 0);
				os.setPosition(name.length());
			}
			int attributeStart = os.getPosition();
			os.getBuffer()[os.getPosition()] = '.';
			os.setPosition(os.getPosition() + 1);
			ByteRange value = new ByteRange();
			value.set(bytes, offset, count);
			handler.decode(value, os);
			// Look up "name.class" first, then ".class"
			Format style = formats.get(os.toString());
			if (style == null)
				style = formats.get(new String(os.getBuffer(), attributeStart, os.getPosition() - attributeStart));
			if (style != null)
				currentNode.setStyle(style);
			return;
		}

		// Other attributes are stored decoded, and a zero-length value is stored as an empty
		// string.
		if (count > 0) {
			ByteRange value = new ByteRange();
			value.set(bytes, offset, count);
			CharOutput os = CharOutput.allocate(count);
			handler.decode(value, os);
			currentNode.setAttribute(attribute, os.toString());
		} else
			currentNode.setAttribute(attribute, "");
	}

	@Override
	public void openElement(int code) {
		final int tag = clampTag(code);

		// The first element becomes the root with no break check; later elements step out of a
		// text node first so they become its siblings.
		if(rootNode  == null) {
			rootNode = HtmlNode.create(tag);
			currentNode = rootNode;
		} else {
			if(currentNode.getType() == 1)
				currentNode = currentNode.getParent();

			addBreakIfNeeded(tag);
			currentNode = currentNode.addNewChild(tag);
			
			if(currentNode.isBlockLike())
				pendingNode = null;
		}

		String tagName = HtmlNode.tagName(tag);
		if(tagName != null)
			currentNode.setStyle(formats.get(tagName));			
	}

	/**
	 * Example: 30 becomes 26 and 5 stays 5; negative codes pass through unchanged.
	 */
	int clampTag(int tag) {
		if (tag < 26) {
			return tag;
		} else {
			return 26;
		}
	}

	/**
	 * Only these tag types make addBreakIfNeeded insert a type-11 child when text is pending.
	 */
	boolean isBlockTag(int tagType) {
		switch (tagType) {
		case 0:
		case 2:
		case 4:
		case 5:
		case 6:
		case 8:
		case 9:
		case 12:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			return true;
		default:
			return false;
		}
	}
}
