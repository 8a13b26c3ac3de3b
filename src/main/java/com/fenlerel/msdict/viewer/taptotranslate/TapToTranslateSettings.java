package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.fenlerel.msdict.viewer.R;

/**
 * The app's own tap-to-translate state that is not shared with other apps through TttSettings.
 */
public final class TapToTranslateSettings {
    private static final String PREFS_NAME = "tap_to_translate";
    private static final String KEY_OVERLAY_REQUESTED = "overlay_permission_requested";

    private TapToTranslateSettings() {
    }

    /**
     * Called on the first creation of the main screen: writes the defaults of the
     * tap-to-translate preference screen for the keys never set yet, and loads the shared
     * settings (which needs the storage permission; without it a later call tries again).
     * readAgain is true because the "defaults set" flag of the default preferences is shared with
     * the other preference screens; values already set are never overwritten.
     */
    public static void initialize(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.settings_clipboard, true);
        TttSettings.initialize(context);
    }

    /** True while the user has been sent to grant the overlay permission and has not come back with it. */
    public static boolean isOverlayPermissionRequested(Context context) {
        // False until set: the permission has never been requested.
        return prefs(context).getBoolean(KEY_OVERLAY_REQUESTED, false);
    }

    public static void setOverlayPermissionRequested(Context context, boolean requested) {
        prefs(context).edit().putBoolean(KEY_OVERLAY_REQUESTED, requested).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // A private file apart from the default preferences, so setDefaultValues never writes
        // these keys.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
