/* Stand-in for the ExoPlayer r1 class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {

  public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
