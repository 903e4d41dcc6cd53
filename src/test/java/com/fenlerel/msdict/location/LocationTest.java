package com.fenlerel.msdict.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LocationTest
{
    @Test
    public void addressParsesIntoItsPartsAndWritesBack()
    {
        // With a scheme but no "//", the authority runs from after the colon up to the "#", so it
        // takes in the query text too.
        Url url = Url.parse("msdict:sample?article&locate&lang=en&idx=5#top");
        assertEquals("msdict", url.getScheme());
        assertEquals("sample?article&locate&lang=en&idx=5", url.getAuthority());

        // Without a scheme, "//sample" alone is the authority, and the query and fragment split
        // off from it.
        url = Url.parse("//sample?article&locate&lang=en&idx=5#top");
        assertEquals("//sample", url.getAuthority());
        assertEquals("top", url.getFragment());
        Location location = Location.parse(url.getQuery());
        assertEquals(Location.ARTICLE_TYPE, location.getType());
        assertEquals(Location.EXACT_MATCH, location.getMethod());
        assertEquals("en", location.getLanguage());
        assertEquals(Location.LOCATION_INDEX, location.getLocationKind());
        assertEquals(5, location.getIndex());

        MutableLocation written = new MutableLocation();
        written.setType(location.getType());
        written.setMethod(location.getMethod());
        written.setIndex(location.getIndex());
        // An unset language is left out; the written order is type, method, then idx.
        assertEquals("article&locate&idx=5", written.toString());
        assertEquals(5, Location.parse(written.toString()).getIndex());
    }

    @Test
    public void textIsUtf8PercentEncodedBothWays()
    {
        Location location = Location.parse("special&variants&txt=stra%C3%9Fe");
        assertEquals(Location.SPECIAL_TYPE, location.getType());
        assertEquals(Location.EXIST, location.getMethod());
        assertEquals("straße", location.getText());

        MutableLocation written = new MutableLocation();
        written.setType(Location.SPECIAL_TYPE);
        written.setMethod(Location.EXIST);
        written.setText("straße €");
        // A space is written as %20, not "+". Each UTF-8 byte gets its own escape: ß is two bytes
        // and € is three.
        assertEquals("special&variants&txt=stra%C3%9Fe%20%E2%82%AC", written.toString());
        assertEquals("straße €", Location.parse(written.toString()).getText());
    }

    @Test
    public void defaultsLeftoversAndBadEscapes()
    {
        // With no type or method word, parse falls back to an article shown as HTML.
        Location location = Location.parse("idx=7");
        assertEquals(Location.ARTICLE_TYPE, location.getType());
        assertEquals(Location.HTML, location.getMethod());
        assertEquals(7, location.getIndex());

        // A leftover word, an unknown type, a cut-short or non-hex escape, or a number with
        // trailing text each make parse return null.
        assertNull(Location.parse("article&open&idx=1&extra"));
        assertNull(Location.parse("cache-index&idx=1"));
        assertNull(Location.parse("txt=%4"));
        assertNull(Location.parse("txt=a%G1"));
        assertNull(Location.parse("idx=1a"));
    }

    @Test
    public void languageAndDataOrAudioTypeParseBack()
    {
        MutableLocation written = new MutableLocation();
        written.setMethod(Location.EXACT_MATCH);
        written.setIndex(5);
        written.language = "en";
        assertEquals("en", Location.parse(written.toString()).getLanguage());

        written.language = null;
        written.setType(Location.DATA_TYPE);
        assertEquals(Location.DATA_TYPE, Location.parse(written.toString()).getType());
        written.setType(Location.AUDIO_TYPE);
        assertEquals(Location.AUDIO_TYPE, Location.parse(written.toString()).getType());
    }

    @Test
    public void relativeAddressKeepsTheBaseParts()
    {
        Url base = Url.parse("msdict://sample?article&open&idx=1");
        // A link that is only a query keeps the base's scheme and authority and replaces just the
        // query.
        Url link = Url.parse(base, "?article&open&idx=2");
        assertEquals("msdict", link.getScheme());
        assertEquals("//sample", link.getAuthority());
        assertEquals("article&open&idx=2", link.getQuery());
        assertEquals("msdict://sample?article&open&idx=2", link.toString());
    }
}
