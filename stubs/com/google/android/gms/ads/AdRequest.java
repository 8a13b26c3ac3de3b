// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which needs Google Play
// services on a device. Only the members the app calls; every load answers "no fill".
package com.google.android.gms.ads;

/**
 * One ad request. Built by {@link Builder}; carries nothing the stand-in needs.
 */
public final class AdRequest {

    /** The error code passed to {@link AdListener#onAdFailedToLoad} when no ad is available. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
