package com.solbenix.androidutil;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Converts dp values to pixels with the display metrics of the given context.
 */
public class DimensionConverter {
    private final DisplayMetrics displayMetrics;

    public DimensionConverter(Context context) {
        this.displayMetrics = context.getResources().getDisplayMetrics();
    }

    /** the pixel size of dp, unrounded; callers cast it to int */
    public float dpToPx(int dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }
}
