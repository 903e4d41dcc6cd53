/*
 * Builds request URLs from a base that is already a complete play URL with its query, appending
 * the word for play requests and renaming the endpoint for the others.
 */
package com.fenlerel.audio.fetch;

import com.fenlerel.msdict.location.MutableLocation;

public class SimpleUrlBuilder implements CacheRequest
{
  protected String base;

  public SimpleUrlBuilder(String base)
  {
    this.base = base;  
  }
  
  @Override
  public String buildPlayUrl(final String outFmt, final String word)
  {
    final StringBuffer encWord= new StringBuffer();
    for(int i=0; i<word.length(); ++i)
      MutableLocation.appendEncoded(word.charAt(i), encWord);

    // outFmt "=wav&" turns base "B" into "B&outFmt=wav&wordId=" followed by the encoded word.
    return base + "&outFmt" + outFmt + "wordId=" + encWord.toString();
  }

  @Override
  public String buildAudioListUrl()
  {
    // Only the literal "playN?" is renamed; a base without it comes back unchanged.
    return replaceAll(base, "playN?", "audiolistN?");
  }

  @Override
  public String buildStrcmpUrl()
  {
    return replaceAll(base, "playN?", "strcmpN?");
  }
  
  /**
   * Literal, non-regex replacement of every non-overlapping match, left to right; what must be
   * non-empty, since an empty match at start would never advance.
   */
  private String replaceAll(String source, String what, String targetWith)
  {
    final StringBuffer res= new StringBuffer();
    
    int pos= source.indexOf(what);
    final int len= what.length();
    int start= 0;
    while (pos!=-1)
    {
      res.append(source.substring(start, pos));
      res.append(targetWith);
      start= pos+len;
      pos= source.indexOf(what, start);
    }
    res.append(source.substring(start, source.length()));
    
    return res.toString();
  }  
}
