package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The record files and sounds fetched from the content server on demand, remembered in the
 * settings (key {@link #KEY_FILES}) so that they can be removed together.
 */
public class CacheManager {

    static final String KEY_FILES = "fetched_files";

    private static CacheManager instance;

    private final SharedPreferences prefs;
    private final Set<String> files;

    private CacheManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // This is a copy, because the set returned by getStringSet must not be modified.
        files = new HashSet<>(prefs.getStringSet(KEY_FILES, new HashSet<String>()));
    }

    public static synchronized CacheManager getInstance(Context context) {
        if (instance == null) {
            // The application context is used because the single instance outlives any activity.
            instance = new CacheManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Remembers a file the engine fetched. */
    public synchronized void add(String path) {
        if (files.add(path)) {
            save();
        }
    }

    /** Deletes every fetched file that is still there and forgets them. */
    public synchronized void clear() {
        for (String path : files) {
            // A file that is already gone is skipped; the result of delete is ignored.
            new File(path).delete();
        }
        files.clear();
        save();
    }

    /** Forgets the cache: the settings entry and the instance; the next getInstance starts empty. */
    public static synchronized void reset(Context context) {
        // Files are only forgotten here, not deleted. Instances held elsewhere keep their old set.
        instance = null;
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY_FILES).apply();
    }

    private void save() {
        // A new set is passed each time, since the preferences may keep the instance they are
        // given.
        prefs.edit().putStringSet(KEY_FILES, new HashSet<>(files)).apply();
    }
}
