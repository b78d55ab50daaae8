/*
 * Holds four margins in pixels. fromDp converts dp values through DimensionConverter and truncates
 * each with an int cast, so 2.6 px becomes 2.
 */
package com.solbenix.androidutil;

import android.content.Context;

public class Margins {
  public Margins(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  /**
   * These fields are package-private so LayoutUtils can pass them straight to setMargins.
   */
  int left;
  int top;
  int right;
  int bottom;

  public static Margins fromDp(Context context, int left, int top, int right, int bottom) {
    DimensionConverter dimensionConverter = new DimensionConverter(context);
    return new Margins(
        (int) dimensionConverter.dpToPx(left),
        (int) dimensionConverter.dpToPx(top),
        (int) dimensionConverter.dpToPx(right),
        (int) dimensionConverter.dpToPx(bottom));
  }
}
