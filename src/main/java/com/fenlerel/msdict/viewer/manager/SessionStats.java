package com.fenlerel.msdict.viewer.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Usage of the app: the number of earlier sessions (a session is one process that used the
 * dictionaries; 0 on the first run), the articles read in this session, and the dictionary
 * version the promo was last due for.
 */
public class SessionStats {

    /** A screen that refreshes itself when the purchase or session state changed. */
    public interface UpdateListener {
        void onUpdate();
    }

    static final String KEY_SESSIONS = "session_count";
    static final String KEY_PROMO_VERSION = "promo_dictionary_version";

    private static SessionStats instance;

    private final SharedPreferences prefs;
    private final int sessionCount;
    /**
     * Not persisted: starts at 0 in every process, whatever the session count is.
     */
    private int count;

    private SessionStats(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        sessionCount = prefs.getInt(KEY_SESSIONS, 0);
        // Counted once per process, because the constructor runs only from getInstance, which
        // keeps one instance. apply writes in the background, so the returned count is already
        // correct for this session.
        prefs.edit().putInt(KEY_SESSIONS, sessionCount + 1).apply();
    }

    /** The first call of a process starts a new session. */
    public static synchronized SessionStats getInstance(Context context) {
        if (instance == null) {
            // The application context, so the singleton holds no activity alive.
            instance = new SessionStats(context.getApplicationContext());
        }
        return instance;
    }

    /** Sessions before this one. */
    public int getSessionCount() {
        return sessionCount;
    }

    /** Articles loaded in this session. */
    public synchronized int getCount() {
        return count;
    }

    /** Called by the engine for every article it delivers. */
    synchronized void addArticle() {
        count++;
    }

    /**
     * True once for each new version of the dictionary: the first version seen is only recorded,
     * a later different one makes the promo due (and is recorded).
     */
    public synchronized boolean isPromoDue(int version, int revision) {
        // For example, version 3 and revision 12 give "3.12".
        String v = version + "." + revision;
        String last = prefs.getString(KEY_PROMO_VERSION, null);
        if (v.equals(last)) {
            return false;
        }
        prefs.edit().putString(KEY_PROMO_VERSION, v).apply();
        // A null last means no version was recorded before, so the first one seen is only stored
        // and no promo is due.
        return last != null;
    }
}
