package com.fenlerel.monetization;

import android.content.Context;
import android.util.Log;

/**
 * Reports a step of ad rendering that failed (e.g. a missing view), by its tag, to the log.
 */
public final class AdErrorReporter {

    private static final String TAG = "AdError";

    private AdErrorReporter() {
    }

    /**
     * Only `where` reaches the log, as a warning under tag AdError.
     */
    public static void report(Context context, String where) {
        Log.w(TAG, where);
    }
}
