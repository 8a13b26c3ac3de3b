// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an outside ad service that is
// not rebuilt here (like the Google Mobile Ads SDK, it needs Google Play services on a device).
// Only the members the app calls; every load answers "no fill".
package com.facebook.ads;

/**
 * A banner size: full width and a fixed height in dp.
 */
public class AdSize {

    /** 50 dp high, for phones. */
    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
    /** 90 dp high, for tablets. */
    public static final AdSize BANNER_HEIGHT_90 = new AdSize();

    private AdSize() {
    }
}
