// Stand-in for the Facebook Audience Network SDK (com.facebook.ads), an outside ad service that is
// not rebuilt here (like the Google Mobile Ads SDK, it needs Google Play services on a device).
// Only the members the app calls; every load answers "no fill".
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts the "no fill" answer of a load on the main looper, where the SDK reports its results.
 */
final class NoFill {

    static final int CODE = 1001;
    static final String MESSAGE = "No fill";
    static final String TAG = "FacebookAds";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private NoFill() {
    }

    static void post(Runnable answer) {
        MAIN.post(answer);
    }
}
