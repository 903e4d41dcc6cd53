/*
 * Builds request URLs that carry the full set of dictionary and release identifiers as query
 * parameters, one method per request kind (play, audiolist, strcmp).
 */
package com.fenlerel.audio.fetch;

import com.fenlerel.msdict.location.MutableLocation;

public class FullUrlBuilder implements CacheRequest
{
  /**
   * Prefixed directly to the endpoint name, so it must end with the path separator, e.g. base "B/"
   * gives "B/play?...".
   */
  protected String base;
  
  protected String languageId;
  protected short publisherId;
  protected short productId;
  protected short siteId;
  protected short bundleId;
  protected int version;

  public FullUrlBuilder(String base, String languageId, short publisherId, short productId, // identify dictionary + release info to use in the download requests
                        short siteId, short bundleId, int version)
  {
    this.base = base;
    this.languageId = languageId;
    this.publisherId = publisherId;
    this.productId = productId;
    this.siteId = siteId;
    this.bundleId = bundleId;
    this.version = version;
  }  
  
  @Override
  public String buildPlayUrl(final String outFmt, final String word)
  {
    // Each character of the word goes through MutableLocation.appendEncoded before the result
    // becomes the last parameter.
    final StringBuffer encWord= new StringBuffer();
    for (int i = 0; i < word.length(); ++i)
    {
      MutableLocation.appendEncoded(word.charAt(i), encWord);
    }

    // outFmt follows the literal "outFmt" directly, so callers supply the "=" and trailing "&":
    // "=wav&" with ids 1, 2, 3, 4, version 5 and languageId "en" gives
    // "B/play?publisherId=1&productId=2&siteId=3&bundleId=4&version=5&languageId=en&outFmt=wav&wordId="
    // plus the encoded word; languageId is inserted as given.
    return base + "play?"
           + "publisherId=" + publisherId + "&"
           + "productId=" + productId + "&"
           + "siteId=" + siteId + "&"
           + "bundleId=" + bundleId + "&"
           + "version=" + version + "&"
           + "languageId=" + languageId + "&"
           + "outFmt" + outFmt
           + "wordId=" + encWord.toString();
  }

  @Override
  public String buildAudioListUrl()
  {
    // Same identifier parameters as the play URL, without format or word.
    return base + "audiolist?"
           + "publisherId=" + publisherId + "&"
           + "productId=" + productId + "&"
           + "siteId=" + siteId + "&"
           + "bundleId=" + bundleId + "&"
           + "version=" + version + "&"
           + "languageId=" + languageId;
  }

  @Override
  public String buildStrcmpUrl()
  {
    return base + "strcmp?"
           + "publisherId=" + publisherId + "&"
           + "productId=" + productId + "&"
           + "siteId=" + siteId + "&"
           + "bundleId=" + bundleId + "&"
           + "version=" + version + "&"
           + "languageId=" + languageId;
  }
}
