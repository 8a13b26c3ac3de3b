// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which needs Google Play
// services on a device. Only the members the app calls; every load answers "no fill".
package com.google.android.gms.ads;

/**
 * A banner size in dp; -1 is the full width, -2 the automatic height.
 */
public final class AdSize {

    /** Full screen width, height chosen from the screen height. */
    public static final AdSize SMART_BANNER = new AdSize(-1, -2);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
