/* Stand-in for the ExoPlayer r1 class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer.util;

/** Whether every log tag is verbose. */
public final class VerboseLogUtil {

  private static volatile boolean enableAllTags;

  public static boolean areAllTagsEnabled() {
    return enableAllTags;
  }

  public static void setEnableAllTags(boolean enable) {
    enableAllTags = enable;
  }
}
