package com.fenlerel.msdict.util;

import android.content.Context;

/**
 * Checks for the features that depend on the outside world: they run only while the device is
 * online.
 */
public final class FeatureChecker {

    private FeatureChecker() {
    }

    /**
     * Online features (such as the rate prompt, which sends the user to a store page) are
     * enabled only while a network connection is up.
     */
    public static boolean isEnabled(Context context) {
        // A network connection is the only condition; no per-feature switch is read.
        return isNetworkAvailable(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
