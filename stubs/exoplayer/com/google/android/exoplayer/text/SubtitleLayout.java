/* Stand-in for the ExoPlayer r1 class of this name (not served by Maven Central): only the members the app calls. */
package com.google.android.exoplayer.text;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

/** Shows the current cues, one a line, in the set style, sized as a fraction of its height. */
public final class SubtitleLayout extends TextView {

  private float fractionalTextSize;

  public SubtitleLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setCues(List<Cue> cues) {
    List<CharSequence> lines = new ArrayList<>();
    for (Cue cue : cues) {
      lines.add(cue.text);
    }
    setText(TextUtils.join("\n", lines));
  }

  public void setStyle(CaptionStyleCompat style) {
    setTextColor(style.foregroundColor);
    setBackgroundColor(style.backgroundColor);
    setTypeface(style.typeface);
  }

  public void setFractionalTextSize(float fractionOfHeight) {
    fractionalTextSize = fractionOfHeight;
    applyTextSize(getHeight());
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    applyTextSize(h);
  }

  private void applyTextSize(int height) {
    if (height > 0 && fractionalTextSize > 0) {
      setTextSize(TypedValue.COMPLEX_UNIT_PX, fractionalTextSize * height);
    }
  }
}
