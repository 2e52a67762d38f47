/* Stand-in for the ExoPlayer r1 class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer;

/** Describes one track; -1 or null marks a value that is not known. */
public class MediaFormat {

  public final String trackId;
  public final String mimeType;
  public final int bitrate;
  public final int width;
  public final int height;
  public final int channelCount;
  public final int sampleRate;
  public final String language;
  public final boolean adaptive;

  public MediaFormat(String trackId, String mimeType, int bitrate, int width, int height,
      int channelCount, int sampleRate, String language, boolean adaptive) {
    this.trackId = trackId;
    this.mimeType = mimeType;
    this.bitrate = bitrate;
    this.width = width;
    this.height = height;
    this.channelCount = channelCount;
    this.sampleRate = sampleRate;
    this.language = language;
    this.adaptive = adaptive;
  }
}
