package com.fenlerel.monetization;

import android.content.Context;
import android.util.Log;

/**
 * App events. The analytics backend is an outside service, so events go to the log
 * (tag "Analytics").
 */
public final class Analytics {

    private static final String TAG = "Analytics";

    private Analytics() {
    }

    /**
     * Each event is one info line under tag Analytics; the context does not reach it.
     */
    public static void logEvent(Context context, String event) {
        Log.i(TAG, event);
    }
}
