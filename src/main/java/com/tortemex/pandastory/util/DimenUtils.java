package com.tortemex.pandastory.util;

import android.content.Context;

/**
 * Dimension conversions.
 */
public class DimenUtils {

    /**
     * Converts dp to pixels for the context's display density.
     */
    public static int dp2px(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which gives 5 px.
        return (int) (dp * density + 0.5f);
    }
}
