/* Stand-in for the ExoPlayer r1 class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import java.util.Locale;

public final class Util {

  public static final int SDK_INT = Build.VERSION.SDK_INT;

  public static final int TYPE_DASH = 0;
  public static final int TYPE_SS = 1;
  public static final int TYPE_HLS = 2;
  public static final int TYPE_OTHER = 3;

  /** For example "GuidePlayer/1.0 (Linux;Android 15)". */
  public static String getUserAgent(Context context, String applicationName) {
    String versionName;
    try {
      versionName = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      versionName = "?";
    }
    return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
  }

  /** The stream type from a file name's extension. */
  public static int inferContentType(String fileName) {
    String name = fileName == null ? "" : fileName.toLowerCase(Locale.US);
    if (name.endsWith(".mpd")) {
      return TYPE_DASH;
    } else if (name.endsWith(".ism") || name.endsWith(".isml")) {
      return TYPE_SS;
    } else if (name.endsWith(".m3u8")) {
      return TYPE_HLS;
    }
    return TYPE_OTHER;
  }
}
