package com.fenlerel.msdict.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;

/**
 * Unit conversions and screen-class checks. Conversions use the display density of the device
 * (Resources.getSystem()), so they need no context.
 */
public final class Dimens {

    /** Screens whose smallest width is at least this many dp count as tablets. */
    private static final int TABLET_MIN_WIDTH_DP = 600;

    private Dimens() {
    }

    private static float density() {
        // The system resources give the density of the physical display. For example, density 2.0
        // turns 16 dp into 32 px.
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static float dpToPx(float dp) {
        return dp * density();
    }

    /** Pixels to density-independent pixels, rounded to the nearest whole dp. */
    public static int pxToDp(int px) {
        // At density 2.625, 100 px is about 38.1 dp, which rounds to 38.
        return Math.round(px / density());
    }

    /** The size of the activity's display in pixels (x = width, y = height). */
    public static Point getScreenSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /** Android's screen size class is "large" or "xlarge". */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size classes are ordered, so this check also accepts XLARGE.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The smallest screen width is at least 600 dp. */
    public static boolean isTablet(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // smallestScreenWidthDp does not depend on orientation, so the answer stays the same when
        // the device rotates.
        return config.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP;
    }
}
