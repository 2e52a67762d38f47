/* Stand-in for the ExoPlayer r1 class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.accessibility.CaptioningManager;

/** The colours and typeface captions are drawn with. */
public final class CaptionStyleCompat {

  public static final CaptionStyleCompat DEFAULT =
      new CaptionStyleCompat(Color.WHITE, Color.BLACK, null);

  public final int foregroundColor;
  public final int backgroundColor;
  public final Typeface typeface;

  public CaptionStyleCompat(int foregroundColor, int backgroundColor, Typeface typeface) {
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.typeface = typeface;
  }

  /** The user's caption settings. */
  public static CaptionStyleCompat createFromCaptionStyle(CaptioningManager.CaptionStyle style) {
    return new CaptionStyleCompat(style.foregroundColor, style.backgroundColor, style.getTypeface());
  }
}
