package com.fenlerel.msdict.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The languages that pick the default dictionary.
 */
public final class LanguageUtils {

    /** SharedPreferences key of the dictionary language the user chose (a language code). */
    public static final String KEY_SAVED_LANGUAGE = "dictionary_language";

    private LanguageUtils() {
    }

    /** The language code of the device's first locale ("en"). */
    @SuppressWarnings("deprecation")
    public static String getDeviceLanguage(Context context) {
        // The deprecated field still gives the first locale of the configuration.
        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // Only the language part is returned, so "pt" comes back for both Portugal and Brazil.
        return locale.getLanguage();
    }

    /** The language saved under {@link #KEY_SAVED_LANGUAGE}, or null when none was saved. */
    public static String getSavedLanguage(Context context) {
        String saved = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SAVED_LANGUAGE, null);
        // A saved empty string counts as none, so callers only need to check for null.
        return TextUtils.isEmpty(saved) ? null : saved;
    }
}
