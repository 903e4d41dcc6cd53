/*
 * Builds a Location field by field and writes it back in the query form LocationParser reads, e.g.
 * type ARTICLE_TYPE, method EXACT_MATCH and index 7 give "article&locate&idx=7". setText and
 * setIndex also set locationKind, so whichever is called last decides the locator written. Text is
 * percent-encoded as UTF-8.
 */
package com.fenlerel.msdict.location;

import com.fenlerel.debug.DebugLog;

public class MutableLocation extends Location
{
    public MutableLocation()
    {
        // ignore
    }

    public void setMethod(byte method)
    {
        this.method = method;
    }

    public void setType(byte type)
    {
        this.type = type;
    }

    public void setText(String text)
    {
        this.locationKind = LOCATION_TEXT;
        this.text = text;
    }

    public void setIndex(int index)
    {
        this.locationKind = LOCATION_INDEX;
        this.index = index;
    }

    // appends an alphanumeric char as is, anything else as %XX
    static void appendEscaped(char value, StringBuffer buf)
    {
        // Only ASCII letters and digits stay literal. Everything else, including '-' and '.',
        // becomes two upper-case hex digits, so ' ' (0x20) gives "%20". appendEncoded passes only
        // values below 256, which fit in two digits.
        if ((value >= '0' && value <= '9' )
                || (value >= 'A' && value <= 'Z')
                || (value >= 'a' && value <= 'z'))
        {
            buf.append(value);
            return;
        }

        buf.append('%');
        char c;

        // The high nibble comes first; values 10 to 15 map to 'A' to 'F'.
        c = (char) (value >> 4);
        if (c < 10)
            c += '0';
        else
            c += 'A' - 10;
        buf.append(c);

        c = (char) (value & 0xF);
        if (c < 10)
            c += '0';
        else
            c += 'A' - 10;
        buf.append(c);
    }

    public static void appendEncoded(char value, StringBuffer buf)
    {
        // Writes the char as one, two or three UTF-8 bytes, each one escaped: below 128 one byte,
        // below 2048 two, otherwise three. E.g. 'é' (233) gives 192|(233>>6) = 0xC3 and
        // 128|(233&63) = 0xA9, so "%C3%A9".
        if (value < 128)
        {
            appendEscaped(value, buf);
        }
        else if (value < 2048)
        {
            appendEscaped((char) (192 | (value >> 6)), buf);
            appendEscaped((char) (128 | (value & 63)), buf);
        }
        else
        {
            appendEscaped((char) (224 | (value >> 12)), buf);
            appendEscaped((char) (128 | ((value >> 6) & 63)), buf);
            appendEscaped((char) (128 | (value & 63)), buf);
        }
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();

        switch (this.type)
        {
            case Location.ARTICLE_TYPE:
                buf.append("article");
                break;
            case Location.SPECIAL_TYPE:
                buf.append("special");
                break;
            case Location.HTML_HIDDEN_TYPE:
                buf.append("hidden");
                break;
            case Location.DATA_TYPE:
                buf.append("data");
                break;
            case Location.AUDIO_TYPE:
                buf.append("audio");
                break;
            case Location.TEXT_TYPE:
                break;
            default:
                DebugLog.check(false);
                break;
        }

        // TEXT_TYPE writes no type word, so the string then starts with the method word.
        if (this.type != Location.TEXT_TYPE)
            buf.append('&');

        switch (this.method)
        {
            case Location.EXACT_MATCH:
                buf.append("locate");
                break;
            case Location.HTML:
                buf.append("open");
                break;
            case Location.EXIST:
                buf.append("variants");
                break;
            case Location.QUERY:
                buf.append("variant-list");
                break;
            case Location.CACHE_INDEX:
                buf.append("cache-index");
                break;
            case Location.CACHE_FIRST_RECORD:
                buf.append("cache-1st-record");
                break;
            default:
                DebugLog.check(false);
                break;
        }

        // The language is written as is, without escaping.
        if (this.language != null)
        {
            buf.append('&');
            buf.append("lang");
            buf.append('=');
            buf.append(this.language);
        }

        if (this.locationKind == Location.LOCATION_INDEX)
        {
            // location in index
            buf.append('&');
            buf.append("idx");
            buf.append('=');
            buf.append(this.index);
        }
        else if (this.locationKind == Location.LOCATION_TEXT)
        {
            // location in text: variable length
            // percent-encoded as UTF-8
            buf.append('&');
            buf.append("txt");
            buf.append('=');
            // Each char is encoded separately through appendEncoded.
            for (int i = 0; i < this.text.length(); i++)
            {
                char ch = this.text.charAt(i);
                appendEncoded(ch, buf);
            }
        }
        else if (this.method == Location.CACHE_INDEX || this.method == Location.CACHE_FIRST_RECORD)
        {
            // location is not relevant
        }
        else
        {
            // Reached when neither setText nor setIndex was called and the method is not one of
            // the two cache methods.
            throw new RuntimeException("MSDIct: Unknown location method");
        }

        return buf.toString();
    }
}
