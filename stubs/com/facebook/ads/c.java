// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an outside ad service that is
// not rebuilt here (like the Google Mobile Ads SDK, it needs Google Play services on a device).
// Only the members the app calls, under the names it calls them; every load answers "no fill".
package com.facebook.ads;

/**
 * Why a load failed, as passed to the {@link d} listener (obfuscated name).
 */
public class c {

    static final c NO_FILL = new c(NoFill.CODE, NoFill.MESSAGE);

    private final int errorCode;
    private final String errorMessage;

    public c(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return errorCode + ": " + errorMessage;
    }
}
