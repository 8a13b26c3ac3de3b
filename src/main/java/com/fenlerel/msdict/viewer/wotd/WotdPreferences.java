package com.fenlerel.msdict.viewer.wotd;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The word-of-the-day settings, read from the default shared preferences.
 */
public class WotdPreferences {

    /** Boolean preference: when true the word-of-the-day card shows no definition line. */
    public static final String KEY_SUBTITLE_DISABLED = "wotd_subtitle_disabled";

    private static WotdPreferences instance;

    private final SharedPreferences prefs;

    private WotdPreferences(Context context) {
        // The application context is kept so the singleton holds on to no activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads create only one instance. The context of the first call is
     * the one used.
     */
    public static synchronized WotdPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new WotdPreferences(context);
        }
        return instance;
    }

    public boolean isSubtitleDisabled() {
        return prefs.getBoolean(KEY_SUBTITLE_DISABLED, false);
    }
}
