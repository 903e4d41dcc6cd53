package com.fenlerel.audio.fetch;

/** Builds the audio server's play, word list and collation URLs. */
public interface CacheRequest
{
  String buildPlayUrl(String outFmt, String word);

  String buildAudioListUrl();

  String buildStrcmpUrl();
}
