/* Stand-in for the ExoPlayer r1 class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer.metadata.id3;

/** A general encapsulated object frame. */
public final class GeobFrame extends Id3Frame {

  public final String mimeType;
  public final String filename;
  public final String description;

  public GeobFrame(String mimeType, String filename, String description) {
    super("GEOB");
    this.mimeType = mimeType;
    this.filename = filename;
    this.description = description;
  }
}
