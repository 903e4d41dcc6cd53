/*
 * Receives a downloaded WAV through open, write and finish, storing it at the given path, and
 * plays WAV files through an Android AudioTrack. finish closes the file and then plays it; a
 * failure in write or finish deletes the partial file before the exception is rethrown. Playback
 * reads the whole file into memory and streams the bytes after a fixed-size header.
 */
package com.fenlerel.audio.store;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.fenlerel.search.index.CacheException;
import com.fenlerel.search.index.SearchUpdate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioPlayer implements SearchUpdate
{
  /**
   * The file being written between open and finish; cleared by cleanup.
   */
  protected File tempFile;
  protected FileOutputStream outputStream;
  private AudioTrack track;

  @Override
  public void play(String filePath) throws CacheException
  {
    // The format is fixed at 16 kHz mono 16-bit PCM and not read from the WAV header, so a file in
    // another format is still played as this one.
    int frequency = 16000;
    int channelConfiguration = AudioFormat.CHANNEL_OUT_MONO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
    // create an audiotrack object
    int bufferSize = AudioTrack.getMinBufferSize(frequency,
            channelConfiguration, audioEncoding);

    // The previous sound's track is released only here, as stop() lets it play out its last buffer.
    if (track != null)
      track.release();
    track = new AudioTrack(AudioManager.STREAM_MUSIC, frequency,
            channelConfiguration, audioEncoding, bufferSize,
            AudioTrack.MODE_STREAM);

    byte[] buffer = new byte[1000];
    ByteArrayOutputStream bOutputStream = new ByteArrayOutputStream();
    try
    {
      // The whole file is buffered in memory before playback starts.
      FileInputStream input = new FileInputStream(new File(filePath));
      try
      {

        int read = input.read(buffer);
        while (read >= 0)
        {
          bOutputStream.write(buffer, 0, read);
          read = input.read(buffer);
        }
      }
      finally
      {
        input.close();
      }

      buffer = bOutputStream.toByteArray();
      track.play();

      int offset = 44; // +44 to skip WAV header

      // write may accept fewer bytes than asked, so the offset advances by what was written; e.g.
      // a 32,044-byte file holds 32,000 sample bytes, one second at 16,000 two-byte samples per
      // second.
      while (offset < buffer.length)
      {
        int count = buffer.length - offset;
        // write the pcm audio data to the audiotrack obj
        int written = track.write(buffer, offset, count);
        // A negative result is an AudioTrack error code and ends playback with CacheException(3).
        if (written < 0)
          throw new CacheException(3, "AudioTrack write error " + written);
        offset += written;
      }
      track.stop();
    }
    catch (IOException e)
    {
      throw new CacheException(3, e.getMessage());
    }
  }

  @Override
  public void open(String fileName) throws CacheException
  {
    tempFile = new File(fileName);

    // The downloaded file is deleted when the VM terminates normally, so it stays cached only for
    // the life of the process.
    tempFile.deleteOnExit();

    // create the audio folders, if they don't exist
    File parentDir = tempFile.getParentFile();
    if (parentDir != null)
      parentDir.mkdirs();

    outputStream = null;

    try
    {
      // Overwrites any existing file at this path.
      outputStream = new FileOutputStream(tempFile);
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
      throw new CacheException(3, e.getMessage());
    }
  }

  /**
   * Either field may be null; each is handled on its own, the file deleted first and the stream
   * closed after.
   */
  void cleanup()
  {
    if (tempFile != null)
    {
      tempFile.delete(); // delete file in case of error
      tempFile = null;
    }

    if (outputStream == null)
      return;

    try
    {
      outputStream.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    outputStream = null;
  }

  @Override
  public void write(byte[] data, int readSize) throws CacheException
  {
    try
    {
      outputStream.write(data, 0, readSize);
    }
    catch (IOException e)
    {
      // A failed write removes the partial file so a later fetch does not take it for a cached
      // WAV.
      cleanup();
      throw new CacheException(3, e.getMessage());
    }
  }

  @Override
  public void finish() throws CacheException
  {
    try
    {
      // Closed before playing so the file is complete on disk when play reads it.
      outputStream.close();
      outputStream = null;

      play(tempFile.getAbsolutePath());
    }
    catch (Exception e)
    {
      // A playback failure also lands here and deletes the just-downloaded file; a CacheException
      // from play is wrapped in a new CacheException(3) with its message.
      cleanup();
      throw new CacheException(3, e.getMessage());
    }
  }
}
