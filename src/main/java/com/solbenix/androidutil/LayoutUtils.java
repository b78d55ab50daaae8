package com.solbenix.androidutil;

import android.content.Context;
import android.widget.LinearLayout;

public class LayoutUtils {

  /** converts dp to px of context instance and assigns it to layout params */
  public static LinearLayout.LayoutParams createLayoutParams(
      Context context, int left, int top, int right, int bottom) {
    // Width fills the parent and height wraps the content. The four margins are given in dp and
    // stored in px.
    LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
    Margins margins = Margins.fromDp(context, left, top, right, bottom);
    layoutParams.setMargins(margins.left, margins.top, margins.right, margins.bottom);
    return layoutParams;
  }

  /** converts dp to px of context instance and assigns it to layout params */
  public static LinearLayout.LayoutParams createSizedLayoutParams(
      Context context,
      int width,
      int height,
      int left,
      int top,
      int right,
      int bottom) {
    // width and height are dp values. They are converted to px and truncated by the
    // int cast, as the margins are.
    DimensionConverter dimensionConverter = new DimensionConverter(context);
    LinearLayout.LayoutParams layoutParams =
        new LinearLayout.LayoutParams(
            (int) dimensionConverter.dpToPx(width), (int) dimensionConverter.dpToPx(height));
    Margins margins = Margins.fromDp(context, left, top, right, bottom);
    layoutParams.setMargins(margins.left, margins.top, margins.right, margins.bottom);
    return layoutParams;
  }
}
