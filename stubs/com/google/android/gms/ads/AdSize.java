// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which needs Google Play
// services on a device. Only the members the app calls; every load answers "no fill".
package com.google.android.gms.ads;

/**
 * A banner size; the stand-in shows no banner, so it holds no dimensions.
 */
public final class AdSize {

    /** Full screen width, height chosen from the screen height. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
