/* Stand-in for the ExoPlayer r1 class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer.metadata.id3;

/** A user-defined text frame. */
public final class TxxxFrame extends Id3Frame {

  public final String description;
  public final String value;

  public TxxxFrame(String description, String value) {
    super("TXXX");
    this.description = description;
    this.value = value;
  }
}
