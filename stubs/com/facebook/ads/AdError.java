// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an outside ad service that is
// not rebuilt here (like the Google Mobile Ads SDK, it needs Google Play services on a device).
// Only the members the app calls; every load answers "no fill".
package com.facebook.ads;

/**
 * Why a load failed.
 */
public class AdError {

    public static final AdError NO_FILL = new AdError(NoFill.CODE, NoFill.MESSAGE);

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
