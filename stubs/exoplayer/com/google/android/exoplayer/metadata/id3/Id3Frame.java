/* Stand-in for the ExoPlayer r1 class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer.metadata.id3;

/** One ID3 frame, named by its four-character id. */
public class Id3Frame {

  public final String id;

  public Id3Frame(String id) {
    this.id = id;
  }
}
