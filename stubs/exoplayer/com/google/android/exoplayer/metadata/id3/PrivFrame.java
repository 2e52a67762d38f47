/* Stand-in for the ExoPlayer r1 class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer.metadata.id3;

/** A private frame, named by its owner. */
public final class PrivFrame extends Id3Frame {

  public final String owner;

  public PrivFrame(String owner) {
    super("PRIV");
    this.owner = owner;
  }
}
