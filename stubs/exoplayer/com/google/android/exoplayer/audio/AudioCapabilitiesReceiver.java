/* Stand-in for the ExoPlayer r1 class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer.audio;

import android.content.Context;

/** Tells its listener of new audio capabilities once registered; the app never registers it. */
public final class AudioCapabilitiesReceiver {

  public interface Listener {
    void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
  }

  final Context context;
  final Listener listener;

  public AudioCapabilitiesReceiver(Context context, Listener listener) {
    this.context = context;
    this.listener = listener;
  }
}
