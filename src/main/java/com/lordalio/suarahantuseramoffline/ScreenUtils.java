package com.lordalio.suarahantuseramoffline;

import android.content.Context;

final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * A tablet is a screen at least 600 dp wide in its smallest dimension.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The current width of the display in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
