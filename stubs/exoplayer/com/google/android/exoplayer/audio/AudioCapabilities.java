/* Stand-in for the ExoPlayer r1 class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer.audio;

/** The audio output's capabilities; the app only compares them. */
public final class AudioCapabilities {
}
