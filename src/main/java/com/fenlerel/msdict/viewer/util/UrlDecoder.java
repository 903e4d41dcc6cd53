package com.fenlerel.msdict.viewer.util;

import com.fenlerel.msdict.location.LocationParser;
import com.fenlerel.msdict.location.Url;

import java.io.UnsupportedEncodingException;

/** Takes the query part out of a lookup url and undoes its percent escapes. */
public class UrlDecoder
{
    /** The decoded query of url; the raw query when its escapes are malformed, null when it has none. */
    public static String getQuery(String url)
    {
        // Url.parse splits the address; only the part after "?" is decoded.
        String query = Url.parse(url).getQuery();
        // No query gives null rather than an empty string.
        if (query == null)
            return null;
        try
        {
            return LocationParser.decode(query);
        }
        catch (UnsupportedEncodingException e)
        {
            // A failed decode still returns the raw query, so the lookup keeps some text.
            return query;
        }
    }
}
