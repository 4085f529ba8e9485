/*
 * Both methods read the context's resources at call time. The width in pixels follows the current
 * orientation, while the smallest width does not.
 */
package com.obteria.wesam;

import android.content.Context;

/** Screen facts for layout decisions. */
final class DisplayUtils {

    private DisplayUtils() {
    }

    /** True when the smallest screen width is 600 dp or more. */
    static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /** The display width in pixels. */
    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
