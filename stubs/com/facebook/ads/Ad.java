// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an outside ad service that is
// not rebuilt here (like the Google Mobile Ads SDK, it needs Google Play services on a device).
// Only the members the app calls; every load answers "no fill".
package com.facebook.ads;

/**
 * An ad of any format, as passed to {@link AdListener}.
 */
public interface Ad {
    /** Releases the ad; later answers of its load are dropped. */
    void destroy();
}
