package com.fenlerel.format;

/** Receives the elements, attributes and data that a StreamDecoder reads from a tagged stream. */
public interface OutputSink
{
    /**
     * The data is the length bytes of buffer starting at offset.
     */
    void onData (byte [] buffer, int offset, int length);

    void openElement (int code);

    void closeElement (int code);

    void onAttribute (int code, byte [] buffer, int offset, int length);

    /** Maps a stream code to an element or attribute entry, or null for an unmapped code. */
    StreamDecoder.CodeEntry lookupCode (int code);
}
