/* Stand-in for the ExoPlayer r1 class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer.text;

/** One caption line. */
public class Cue {

  public final CharSequence text;

  public Cue(CharSequence text) {
    this.text = text;
  }
}
