package com.fenlerel.msdict.util;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.msdict.viewer.R;

import java.util.Locale;

/**
 * The address of the help pages: the base address of the resource string help_url_base, with
 * the app's package and the device language, so the page can answer for this app in the user's
 * language.
 */
public final class HelpUrls {

    private HelpUrls() {
    }

    public static String getHelpUrl(Context context) {
        // The builder encodes the values and keeps any query the base already has. The result
        // looks like base?app=<package>&lang=en.
        return Uri.parse(context.getString(R.string.help_url_base)).buildUpon()
                .appendQueryParameter("app", context.getPackageName())
                .appendQueryParameter("lang", Locale.getDefault().getLanguage())
                .build()
                .toString();
    }
}
