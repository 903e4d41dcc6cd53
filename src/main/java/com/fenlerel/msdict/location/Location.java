/*
 * Holds one dictionary location: a content type, a lookup method, an optional language, and either
 * an index or a text key, with locationKind telling which of the two is set. parse fills one
 * through LocationParser, while MutableLocation builds one field by field. The byte constants are
 * the codes that both reading and writing use.
 */
package com.fenlerel.msdict.location;

public class Location
{
    // location types
    public static final byte TEXT_TYPE = -1;
    public static final byte ARTICLE_TYPE = 0;
    public static final byte SPECIAL_TYPE = 1;
    public static final byte DATA_TYPE = 2;
    public static final byte AUDIO_TYPE = 3;
    public static final byte HTML_HIDDEN_TYPE = 4;

    // location methods
    public static final byte EXACT_MATCH = 0;
    public static final byte HTML = 1;
    public static final byte EXIST = 2;
    public static final byte QUERY = 3;
    public static final byte CACHE_INDEX = 4;
    public static final byte CACHE_FIRST_RECORD = 5;

    // location kinds
    public static final byte LOCATION_TEXT = 1;
    public static final byte LOCATION_INDEX = 2;

    protected String text;
    protected int index;
    protected String language;
    protected byte type;
    protected byte method;
    protected byte locationKind;

    protected Location()
    {
        // ignore
    }

    // Note:
    // one of index or text attributes should be set
    public String getText()
    {
        return this.text;
    }

    // Note:
    // one of index or text attributes should be set
    public int getIndex()
    {
        return this.index;
    }

    public String getLanguage()
    {
        return this.language;
    }

    public byte getType()
    {
        return this.type;
    }

    public byte getMethod()
    {
        return this.method;
    }

    public byte getLocationKind()
    {
        return this.locationKind;
    }

    public static boolean isAudio(String uri)
    {
        // Checks only the raw URI prefix, so "?audio&open&idx=3" counts as audio; a null uri
        // throws NullPointerException.
        return uri.startsWith("?audio");
    }

    public static boolean isData(String uri)
    {
        return uri.startsWith("?data");
    }

    public static Location parse(String query)
    {
        LocationParser result = new LocationParser();

        // null means the query was malformed or had tokens left over after the locator.
        if (result.parseQuery(query))
            return result;
        
        return null;
    }
}
