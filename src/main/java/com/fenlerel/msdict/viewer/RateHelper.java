package com.fenlerel.msdict.viewer;

import android.content.SharedPreferences;

/**
 * When to ask the user to rate the app: once per app version, until the user rates it or says
 * no for good (RateDialog). The state lives in the default SharedPreferences.
 */
public final class RateHelper {

    private static final String KEY_VERSION = "rate_version";
    private static final String KEY_PROMPTED = "rate_prompted";
    private static final String KEY_DONE = "rate_done";

    /** The preferences handed over by the last checkVersion, for onRatePromptShown. */
    private static SharedPreferences preferences;

    private RateHelper() {
    }

    /**
     * Called on every resume with the installed version code. A new version may be asked about
     * again: the record of the prompt for the old version is dropped.
     */
    public static void checkVersion(SharedPreferences prefs, int versionCode) {
        preferences = prefs;
        // The -1 default makes the first call count as a new version.
        if (prefs.getInt(KEY_VERSION, -1) != versionCode) {
            prefs.edit()
                    .putInt(KEY_VERSION, versionCode)
                    .putBoolean(KEY_PROMPTED, false)
                    .apply();
        }
    }

    /** The rate prompt was shown for the version seen by the last checkVersion. */
    public static void onRatePromptShown() {
        if (preferences != null) {
            preferences.edit().putBoolean(KEY_PROMPTED, true).apply();
        }
    }

    /**
     * True unless the user has rated (or declined for good), or was already prompted for this
     * version.
     */
    public static boolean shouldAskForRating(SharedPreferences prefs, int versionCode) {
        if (prefs.getBoolean(KEY_DONE, false)) {
            return false;
        }
        boolean sameVersion = prefs.getInt(KEY_VERSION, -1) == versionCode;
        // Example: stored version 12 and prompted → false when asked with 12. Asked with 13 →
        // true, even before checkVersion has recorded 13.
        return !(sameVersion && prefs.getBoolean(KEY_PROMPTED, false));
    }

    /** The user rated the app or asked never to be asked again. */
    static void setDone(SharedPreferences prefs) {
        // Nothing in this class clears KEY_DONE, so it survives version changes.
        prefs.edit().putBoolean(KEY_DONE, true).apply();
    }
}
