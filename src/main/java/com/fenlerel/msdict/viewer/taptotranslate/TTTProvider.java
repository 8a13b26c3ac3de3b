package com.fenlerel.msdict.viewer.taptotranslate;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Holds the tap-to-translate state (enabled, chosen translator package) that the settings screen
 * hands over, and answers TTTService whether clipboard changes are to be let through.
 * One row at content://com.fenlerel.msdict.viewer.ttt/state, columns "enabled" (1/0, null when
 * never set) and "package" (null when never set).
 */
public class TTTProvider extends ContentProvider {
    public static final String AUTHORITY = "com.fenlerel.msdict.viewer.ttt";
    static final Uri STATE_URI = Uri.parse("content://" + AUTHORITY + "/state");
    static final String COLUMN_ENABLED = "enabled";
    static final String COLUMN_PACKAGE = "package";

    private static final String PREFS_NAME = "ttt_provider";

    private SharedPreferences prefs;

    @Override
    public boolean onCreate() {
        // A private file apart from the default preferences, written only through this provider.
        prefs = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        checkUri(uri);
        MatrixCursor cursor = new MatrixCursor(new String[]{COLUMN_ENABLED, COLUMN_PACKAGE});
        // No row at all while neither key was ever written; isBypassed then reports not bypassed.
        if (prefs.contains(COLUMN_ENABLED) || prefs.contains(COLUMN_PACKAGE)) {
            // enabled stays null when only the package was written, which isBypassed does not read
            // as switched off.
            Integer enabled = prefs.contains(COLUMN_ENABLED)
                    ? (prefs.getBoolean(COLUMN_ENABLED, false) ? 1 : 0) : null;
            cursor.addRow(new Object[]{enabled, prefs.getString(COLUMN_PACKAGE, null)});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkUri(uri);
        SharedPreferences.Editor editor = prefs.edit();
        int changed = 0;
        if (values.containsKey(COLUMN_ENABLED)) {
            // A null value is stored as false.
            editor.putBoolean(COLUMN_ENABLED, Boolean.TRUE.equals(values.getAsBoolean(COLUMN_ENABLED)));
            changed = 1;
        }
        if (values.containsKey(COLUMN_PACKAGE)) {
            // A null package removes the key, so query reports null again.
            editor.putString(COLUMN_PACKAGE, values.getAsString(COLUMN_PACKAGE));
            changed = 1;
        }
        // commit, not apply: the service may ask right after the settings screen changed it.
        editor.commit();
        // Observers are told only when a known column was given. An update with neither still
        // commits, but returns 0.
        if (changed > 0)
            getContext().getContentResolver().notifyChange(uri, null);
        return changed;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("The tap-to-translate state is only updated: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The tap-to-translate state is only updated: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        checkUri(uri);
        return "vnd.android.cursor.item/vnd." + AUTHORITY + ".state";
    }

    private static void checkUri(Uri uri) {
        // Only the single state URI is served; any other is rejected before prefs are read or
        // written.
        if (!STATE_URI.equals(uri))
            throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /**
     * True when the stored state says tap-to-translate is off, or that another app is the chosen
     * translator: this app's service then ignores clipboard changes. Nothing stored: not bypassed
     * (the shared TttSettings decide).
     */
    public static boolean isBypassed(Application application) {
        // A null cursor, for example when the provider cannot be reached, counts as not bypassed.
        Cursor cursor = application.getContentResolver().query(STATE_URI, null, null, null, null);
        if (cursor == null)
            return false;
        try {
            if (!cursor.moveToFirst())
                return false;
            int enabled = cursor.getColumnIndex(COLUMN_ENABLED);
            // Only an explicit 0 switches off. A null enabled falls through to the package check.
            if (!cursor.isNull(enabled) && cursor.getInt(enabled) == 0)
                return true;
            String pkg = cursor.getString(cursor.getColumnIndex(COLUMN_PACKAGE));
            // A null package, or this app's own, leaves clipboard changes to this app's service.
            return pkg != null && !pkg.equals(application.getPackageName());
        } finally {
            cursor.close();
        }
    }

    public static void setEnabled(Context context, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ENABLED, enabled);
        context.getContentResolver().update(STATE_URI, values, null, null);
    }

    public static void setDictPackage(Context context, String packageName) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE, packageName);
        context.getContentResolver().update(STATE_URI, values, null, null);
    }
}
