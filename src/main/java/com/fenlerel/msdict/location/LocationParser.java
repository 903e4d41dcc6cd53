/*
 * Reads an ampersand-separated query such as "article&open&lang=en&idx=42" into the Location
 * fields. Tokens are taken in a fixed order, and each stage tests the key left by the previous
 * nextToken call: an optional type word, an optional method word, an optional lang, then idx or
 * txt. Type defaults to ARTICLE_TYPE and method to HTML. The query is accepted only if every token
 * was consumed.
 */
package com.fenlerel.msdict.location;

import java.io.UnsupportedEncodingException;

public class LocationParser extends Location
{
    // Retrieves next token from input string
    static String nextToken(String input, StringBuffer key, StringBuffer value)
    {
        // preconditions
        if (input == null || key == null || value == null)
            return input;

        // clear arguments
        key.setLength(0);
        // Clearing happens only for non-null input: null input returned early and left key and
        // value as they were, so later parseQuery stages see the last key again, which matches
        // none of their words.
        value.setLength(0);

        String remaining = input;
        // get substring up to &
        int end = remaining.indexOf('&');
        if (end >= 0)
        {
            input = remaining.substring(0, end);
            remaining = remaining.substring(end + 1);
        }
        else
        {
            input = remaining;
            remaining = null;
        }
        // Only the first '=' splits, so "a=b=c" gives key "a" and value "b=c"; a token with no '='
        // leaves value empty.
        end = input.indexOf('=');
        if (end >= 0)
        {
            // found key=value pair
            value.append(input.substring(end + 1));
            key.append(input.substring(0, end));
        }
        else
        {
            // found only key
            key.append(input);
        }
        return remaining;
    }

    public boolean parseQuery(String query)
    {
        StringBuffer key = new StringBuffer();
        StringBuffer value = new StringBuffer();

        // A null or empty query yields an empty key, so every stage is skipped and true is
        // returned with the default type and method and no locator.
        String remaining = nextToken(query, key, value);

        this.type = Location.ARTICLE_TYPE;
        this.method = Location.HTML;

        String currentKey = key.toString();
        // if String contains article
        if (currentKey.equals("article"))
        {
            remaining = nextToken(remaining, key, value);
        }
        else if (currentKey.equals("hidden"))
        {
            this.type = Location.HTML_HIDDEN_TYPE;
            remaining = nextToken(remaining, key, value);
        }
        else if (currentKey.equals("special"))
        {
            this.type = Location.SPECIAL_TYPE;
            remaining = nextToken(remaining, key, value);
        }
        else if (currentKey.equals("data"))
        {
            this.type = Location.DATA_TYPE;
            remaining = nextToken(remaining, key, value);
        }
        else if (currentKey.equals("audio"))
        {
            this.type = Location.AUDIO_TYPE;
            remaining = nextToken(remaining, key, value);
        }

        currentKey = key.toString();
        // if String contains open
        if (currentKey.equals("open"))
        {
            remaining = nextToken(remaining, key, value);
        }
        else if (currentKey.equals("locate"))
        {
            this.method = Location.EXACT_MATCH;
            remaining = nextToken(remaining, key, value);
        }
        else if (currentKey.equals("variants"))
        {
            this.method = Location.EXIST;
            remaining = nextToken(remaining, key, value);
        }
        else if (currentKey.equals("variant-list"))
        {
            this.method = Location.QUERY;
            remaining = nextToken(remaining, key, value);
        }
        else if (currentKey.equals("cache-index"))
        {
            // No token is consumed here, so these methods must be the last token; anything after
            // them leaves remaining non-null and parsing fails.
            this.method = Location.CACHE_INDEX;
            // no arguments
        }
        else if (currentKey.equals("cache-1st-record"))
        {
            this.method = Location.CACHE_FIRST_RECORD;
            // no arguments
        }

        this.language = null;
        //if String contains language
        currentKey = key.toString();
        if (currentKey.equals("lang"))
        {
            // The language is taken as is, without percent-decoding.
            this.language = value.toString();
            remaining = nextToken(remaining, key, value);
        }

        //if String contains index or text
        this.locationKind = 0;
        currentKey = key.toString();
        if (currentKey.equals("idx"))
        {
            this.locationKind = Location.LOCATION_INDEX;
            try
            {
                // Trace "idx=42": parseIndex("42") gives 42, while "idx=-1" or "idx=4a" fails the
                // parse.
                this.index = parseIndex(value.toString());
            }
            catch (NumberFormatException exc)
            {
                // not a decimal number
                return false;
            }
        }
        else if (currentKey.equals("txt"))
        {
            this.locationKind = Location.LOCATION_TEXT;
            try
            {
                // The text is percent-decoded and read as UTF-8.
                this.text = decode(value.toString());
            }
            catch (UnsupportedEncodingException exc)
            {
                // not encoded properly
                return false;
            }
        }

        // idx and txt do not advance, so any token after the locator leaves remaining non-null and
        // the query is rejected; an unrecognised token followed by others is rejected the same
        // way.
        if (remaining == null)
            return true;

        return false;
    }

    // parses a decimal index
    protected static int parseIndex(String value)
    {
        // Digits only, so signs and spaces are rejected; an empty string gives 0, "042" gives 42,
        // and values past int range wrap silently.
        int result = 0;

        // index overflow is ignored
        for (int i = 0; i < value.length(); i++)
        {
            char ch = value.charAt(i);
            if (ch < '0' || ch > '9')
                throw new NumberFormatException("Invalid MSDict query");
            ch -= '0';
            result = result * 10 + ch;
        }

        return result;
    }

    // checks if character may appear unescaped
    static boolean isAllowedChar(char value)
    {
        // ASCII
        if (Character.isDigit(value))
            return true;
        // Along with the digit test above, these accept plain letters; reserved and mark
        // punctuation is also let through, so '+' stays '+' rather than becoming a space.
        if (value >= 'a' && value <= 'z')
            return true;
        if (value >= 'A' && value <= 'Z')
            return true;
        if (isReservedChar(value))
            return true;
        if (isMarkChar(value))
            return true;

        return false;
    }

    // decodes percent-encoded UTF-8
    public static String decode(String query) throws UnsupportedEncodingException
    {
        StringBuffer result = new StringBuffer();
        // Each %XX becomes one char holding the byte value and plain characters are kept; the
        // collected chars are then narrowed to bytes and read as UTF-8. E.g. "caf%C3%A9" collects
        // c, a, f, 0xC3, 0xA9 and decodes to "café".
        int n = query.length();
        int i = 0, k;
        char c;
        for (i = 0; i < n; i++)
        {
            c = query.charAt(i);
            if (c == '%')
            {
                // A '%' needs two more characters, so "%4" at the end fails instead of running off
                // the string.
                if (n - i < 3)
                    throw new UnsupportedEncodingException();
                c = query.charAt(++i);
                if (c >= 'a' && c <= 'f')
                    k = 10 + c - 'a';
                else if (c >= 'A' && c <= 'F')
                    k = 10 + c - 'A';
                else if (c >= '0' && c <= '9')
                    k = c - '0';
                else
                    throw new UnsupportedEncodingException();

                // The first hex digit is the high nibble, so "%4A" gives 4*16+10 = 74.
                k *= 16;

                c = query.charAt(++i);
                if (c >= 'a' && c <= 'f')
                    k += 10 + c - 'a';
                else if (c >= 'A' && c <= 'F')
                    k += 10 + c - 'A';
                else if (c >= '0' && c <= '9')
                    k += c - '0';
                else
                    throw new UnsupportedEncodingException();

                result.append((char) k);
            }
            else if (query.charAt(i) == '&')
            {
                // '&' ends the value, so the rest of the string is ignored.
                break;
            }
            else if (isAllowedChar(query.charAt(i)) == false)
            {
                throw new UnsupportedEncodingException();
            }
            else
                result.append(query.charAt(i));
        }

        // Escaped values are 0 to 255 and fit the byte cast. When the bytes are read as UTF-8,
        // malformed sequences are replaced by the decoder rather than rejected.
        byte[] buf = new byte[result.length()];
        for (i = 0; i < result.length(); i++)
            buf[i] = (byte) result.charAt(i);

        return new String(buf, "utf8");
    }

    // reserved
    static boolean isReservedChar(char value)
    {
        // '&' is listed here, but decode stops at '&' before testing it.
        switch (value)
        {
            case ';':
            case '/':
            case '?':
            case ':':
            case '@':
            case '&':
            case '=':
            case '+':
            case ',':
            case '$':
                return true;
            default:
                return false;
        }
    }

    //mark ASCII
    static boolean isMarkChar(char value)
    {
        switch (value)
        {
            case '-':
            case '_':
            case '.':
            case '!':
            case '~':
            case '*':
            case '\'':
            case '(':
            case ')':
                return true;
            default:
                return false;
        }
    }
}
