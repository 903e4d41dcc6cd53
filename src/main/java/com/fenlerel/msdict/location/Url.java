/*
 * Splits a URI into scheme, authority, query and fragment, optionally on top of a base Url whose
 * fields are copied first. toString joins the non-empty parts again with ':', '?' and '#'. Here
 * authority holds everything between the scheme and '?', with no "//" handling.
 */
package com.fenlerel.msdict.location;

public class Url
{
    protected String scheme;
    protected String authority;
    protected String query;
    protected String fragment;

    // protected constructor
    protected Url()
    {
        // ignore
    }

    // copy constructor
    public Url(Url url)
    {
        this.scheme = url.scheme;
        this.authority = url.authority;
        this.query = url.query;
        this.fragment = url.fragment;
    }

    public String getScheme()
    {
        return this.scheme;
    }

    public String getAuthority()
    {
        return this.authority;
    }

    public String getQuery()
    {
        return this.query;
    }

    public String getFragment()
    {
        return this.fragment;
    }

    public String toString()
    {
        StringBuffer result = new StringBuffer();

        // No "//" is added, so scheme "msdict" and authority "/dict" give "msdict:/dict".
        if (this.scheme != null && this.scheme.length() > 0)
        {
            result.append(this.scheme);
            result.append(":");
        }

        if (this.authority != null && this.authority.length() > 0)
            result.append(this.authority);

        if (this.query != null && this.query.length() > 0)
        {
            result.append('?');
            result.append(this.query);
        }

        if (this.fragment != null && this.fragment.length() > 0)
        {
            result.append('#');
            result.append(this.fragment);
        }

        return result.toString();
    }

    public static Url parse(String uri)
    {
        return parse(null, uri);
    }

    public static Url parse(Url base, String uri)
    {
        Url result;
        if (base == null)
            result = new Url();
        else
            // copy constructor
            result = new Url(base);

        // The fragment is split off first, so a '?' after '#' stays in the fragment; an empty rest
        // keeps the base's other fields unchanged.
        int end = uri.indexOf('#');
        if (end >= 0)
        {
            result.fragment = uri.substring(end + 1);
            uri = uri.substring(0, end);
        }
        else
            result.fragment = null;

        if (uri.length() == 0)
            return result;

        boolean hasScheme = false;
        char c = uri.charAt(0);
        // A scheme is an ASCII letter followed by ASCII letters, digits, '+', '-' or '.', ended by
        // ':'; any other character before a ':' means there is no scheme.
        if (Character.isLetter(c) == true && c < 128)
        {
            for (int i = 1; i < uri.length(); i++)
            {
                c = uri.charAt(i);
                if (c == ':')
                {
                    result.scheme = uri.substring(0, i);
                    // A new scheme drops the base's authority and query.
                    result.authority = null;
                    result.query = null;
                    uri = uri.substring(i + 1);
                    if (uri.length() == 0)
                        return result;
                    hasScheme = true;
                    break;
                }
                else if ((c >= 128 || Character.isLetterOrDigit(c) == false)
                        && c != '+' && c != '-' && c != '.')
                    break;
            }
        }
        // Example: with a base parsed from "msdict:/dict?a", "?idx=2" has no scheme, so the query
        // becomes "idx=2" and authority stays "/dict", since the part before '?' is empty. After a
        // scheme, a rest not starting with '/' is taken whole as authority, so "msdict:?x" gives
        // authority "?x" and no query.
        if (hasScheme == false || uri.charAt(0) == '/')
        {
            end = uri.indexOf('?');
            if (end >= 0)
            {
                result.query = uri.substring(end + 1);
                uri = uri.substring(0, end);
            }
            else
                result.query = null;
            if (uri.length() > 0)
                result.authority = uri;
        }
        else
            result.authority = uri;

        return result;
    }
}
