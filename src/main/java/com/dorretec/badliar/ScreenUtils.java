/*
 * Static helpers that read the current screen size from a context's resources, one for the tablet
 * test and one for the width in pixels.
 */
package com.dorretec.badliar;

import android.content.Context;

public final class ScreenUtils {

    /**
     * The constructor is private, so the helpers are only ever called statically.
     */
    private ScreenUtils() {
    }

    /**
     * A tablet is a screen whose smallest width is at least 600dp.
     */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The display's width in pixels.
     */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

}
