package com.fenlerel.format;

import com.fenlerel.debug.DebugLog;
import java.util.Vector;

public class StreamDecoder
{
    
    private  static final byte [] EMPTY = new byte[0];
    
    public static class CodeEntry
    {
        // entry types
        private static final int ELEM = 0;
        private static final int ATTR = 1;
        
        int value;
        int type;
        
        public CodeEntry () {}
        public CodeEntry (int value, int type) {
            this.value = value;
            this.type = type;
        }
    }
    
    static class PendingSpan
    {
        CodeEntry code;
        int endPosition;
    }
    
    OutputSink sink;
    Vector pendingSpans;
    
    byte [] header = new byte[8];
    int headerLength;

    byte [] payload = new byte[128];
    
    // state codes
    private static final int STATE_CODE = 0;
    private static final int STATE_PAYLOAD = 1;
    private static final int STATE_DONE = 2;
    
    int state;
    int payloadLength;
    
    int position; // current 'infinite stream' position in bytes
    
    
    public StreamDecoder()
    {
        pendingSpans = new Vector();
    }
    
    /**
     * Drops open spans and any partial header, so the next byte is read as the start of a new
     * stream.
     */
    public void reset ()
    {
        if (pendingSpans != null)
            pendingSpans.removeAllElements();
        state = STATE_CODE;
        payloadLength = 0;
        headerLength = 0;
        position = 0;
    }
    
    public void setSink (OutputSink sink)
    {
        // Switching sink mid-stream discards decoding state so events from one stream never reach
        // another sink.
        reset();
        this.sink = sink;
    }
    
    public boolean feed (byte [] buffer)
    {
        return feedLength (buffer, buffer.length);
    }
    
    public boolean feedLength (byte [] buffer, int length)
    {
        int pos = 0;
        
        while (pos < length)
        {
            switch (state)
            {
            // Each step returns how many bytes it consumed, so one buffer may switch between
            // headers and payload several times.
            case STATE_CODE:
                pos += parseHeader (buffer, length, pos);
                break;

            case STATE_PAYLOAD:
                pos += copyPayload (buffer, length, pos);
                break;
                
            // Reached when a previous chunk ended the outermost span; the remaining bytes in this
            // buffer are ignored.
            case STATE_DONE: // signal 'am done' to caller
                reset();
                return false;
                
            default:
                DebugLog.check (false);
                break;
            }
        }
        
        // Returns false once the outermost span has closed, after resetting for a new stream; true
        // means more input is expected.
        if (STATE_DONE == state)
        {
            // decoding finished
            reset();
            return false;
        }
        
        return true;
    }

    int parseHeader (byte [] buffer, int limit, int initialPos) // returns number of bytes consumed
    {
        int pos, i;
        
        for (pos = initialPos; pos < limit; )
        {
            // header has room for eight bytes; a header longer than that overruns it.
            header[headerLength++] = buffer[pos++];
            
            if (headerLength < 2) // need at least the first two bytes
                continue;
        
            int streamCode = 0;
            int spanLength = 0;
            
            // The first byte's low five bits all set means the stream code follows in 7-bit
            // groups, most significant first; a clear top bit ends the group. Example: 0x1f, 0x81,
            // 0x05 gives code (1<<7)|5 = 133.
            if (0x1f == (header[0] & 0x1f)) // it's a long stream code
            {
                for (i = 1; i < headerLength; i++)
                {
                    streamCode <<= 7;
                    streamCode |= ((int) header[i] & 0x7f);
                    
                    if (0 == (header[i] & 0x80))
                    {
                        i++;
                        break; // end stream code loop
                    }
                }
            }
            else
            {
                // Short form: the code sits in the first byte's low five bits and the length
                // starts at the second byte; the top three bits are flags passed to openSegment.
                streamCode = ((int) header[0] & 0x1f); // eat up the first five bits
                i = 1;
            }
            
            // now, finish eating up the length
            for (; i < headerLength; i++)
            {
                spanLength <<= 7;
                spanLength = spanLength | ((int) header[i] & 0x7f);
                
                if (0 == (header[i] & 0x80))
                {
                    // consume the incoming bytes, prepare for the real work
                    position += headerLength;
                    
                    // open the span, perhaps
                    openSegment ((int) header[0] & 0xe0, streamCode, spanLength);
                    
                    headerLength = 0; // done!
                    
                    // Flag bit 0x20 marks a span holding nested headers rather than raw payload,
                    // so the state stays in header parsing.
                    if (0 != spanLength && 0 == (header[0] & 0x20))
                        state = STATE_PAYLOAD;
                    
                    return pos - initialPos;
                }
            }
        }
        
        return pos - initialPos;
    }
    
    int copyPayload (byte [] buffer, int limit, int initialPos)
    {
        int copyLength;
        
        DebugLog.check (pendingSpans.size() > 0);
        
        // this function copies payloads, but it will not
        // go past the endPoint of the last segment in the pendingSpans vector
        
        copyLength = limit - initialPos;
        
        PendingSpan span = (PendingSpan) pendingSpans.lastElement();
        
        // Never copy beyond the innermost open span; the bytes after its end belong to the next
        // header.
        if (position + copyLength >= span.endPosition)
        {
            copyLength = span.endPosition - position;
            
            // unset the state flag; the loop outside will make the changes
            state = STATE_CODE;
        }
        
        position += copyLength;
        
        if (null != sink)
        {
            if (null != span.code && CodeEntry.ATTR == span.code.type)
            {
                // The buffer keeps one spare byte so closeSegments can write a terminating zero
                // after the attribute value.
                if (payload.length <= payloadLength + copyLength)
                {
                    byte [] largerBuffer = new byte [payloadLength + copyLength + 1];
                    System.arraycopy (payload, 0, largerBuffer, 0, payloadLength);
                    
                    payload = largerBuffer;
                }
                
                System.arraycopy (buffer, initialPos, payload, payloadLength, copyLength);
                payloadLength += copyLength;
            }
            else
                sink.onData(buffer, initialPos, copyLength);
        }
        
        if (STATE_PAYLOAD == state) // there's more data coming, leave it at that
            return copyLength;
        
        // Closing may cascade outward through every enclosing span that ends at the same position.
        closeSegments();
        
        // now that we accepted more data, we can close those who might want it closed
        return copyLength;
    }
    
    
    void openSegment (int flags, int code, int length)
    {
        // if this is a length-0 segment, that's ok, it serves
        // as a simulated empty attribute or element
        
        CodeEntry entry = codeFor (flags, code);
        
        // A zero-length span is reported at once as an empty element or empty attribute and is
        // never pushed.
        if (0 == length)
        {
            if (null != sink)
            {
                if (null != entry)
                {
                    if (entry.type == CodeEntry.ELEM)
                    {
                        sink.openElement (entry.value);
                        sink.closeElement (entry.value);
                    }
                    else if (entry.type == CodeEntry.ATTR)
                        sink.onAttribute (entry.value, EMPTY, 0, 0);
                    
                }
            }
            
            closeSegments();
            return;
        }
        
        PendingSpan span = new PendingSpan();
        span.code = entry;
        span.endPosition = position + length;
        
        pendingSpans.addElement (span);
        
        // and deal with the opening code - if any
        if (null != entry && entry.type == CodeEntry.ELEM)
            sink.openElement (entry.value);
    }
    
    void closeSegments ()
    {
        // Spans nest, so only the innermost (last) can end first; enclosing spans sharing its end
        // close in turn.
        while (pendingSpans.size() > 0 &&
                ((PendingSpan) pendingSpans.lastElement()).endPosition == position)
        {
            PendingSpan span = (PendingSpan) pendingSpans.lastElement();
            if (null != span.code)
            {
                switch (span.code.type)
                {
                case CodeEntry.ELEM:
                    sink.closeElement(span.code.value);
                    break;
                    
                case CodeEntry.ATTR:
                    payload[payloadLength] = 0; // safety null
                    sink.onAttribute(span.code.value, payload, 0, payloadLength);
                    
                    // reset the buffer so future use is fresh
                    payloadLength = 0;
                    break;
                    
                default:
                    break;
                }
            }
            
            pendingSpans.removeElementAt (pendingSpans.size() - 1);
        }
        
        // An empty stack means the outermost span is finished; feedLength then reports completion.
        if (0 == pendingSpans.size())
        {
            state = STATE_DONE;
        }
    }
    
    CodeEntry codeFor (int flags, int code)
    {
        // Returns null for unmapped codes and, with no sink set, for all codes; their spans still
        // track nesting but emit no element or attribute events.
        if (0x40 != (flags & 0xc0) || null == sink) // only codes whose top two bits are 01 are mapped
            return null;
        
        // if it's there, let the sink map it out
        
        return sink.lookupCode (code);
    }    
}
