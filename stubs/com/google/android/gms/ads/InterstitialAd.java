// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which needs Google Play
// services on a device. Only the members the app calls; every load answers "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * A full-screen ad. loadAd answers "no fill", so isLoaded stays false and show has nothing to
 * show.
 */
public final class InterstitialAd {

    private static final String TAG = "Ads";

    private String adUnitId;
    private AdListener adListener;

    /**
     * Ignores the context, which the SDK keeps for loading and showing.
     */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Like the SDK, the unit id must be set first. */
    public void loadAd(AdRequest request) {
        if (adUnitId == null)
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        NoFill.answer(adListener);
    }

    /** No load ever fills here. */
    public boolean isLoaded() {
        return false;
    }

    /** Like the SDK without a loaded ad: nothing shows, and it is logged. */
    public void show() {
        Log.w(TAG, "The interstitial wasn't loaded yet.");
    }
}
