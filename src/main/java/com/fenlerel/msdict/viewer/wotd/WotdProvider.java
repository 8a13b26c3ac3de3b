package com.fenlerel.msdict.viewer.wotd;

import android.content.Context;
import android.text.TextUtils;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Picks the word of the day from the current dictionary.
 *
 * <p>Each calendar date maps to one entry index: the days are numbered from 1970-01-01 and
 * stepped through the word list with a step that has no common factor with the number of words,
 * so the same date always gives the same entry and consecutive dates go through every word before
 * one comes back. Entries without a headword are skipped.
 */
public final class WotdProvider {

    /** The query type of an address that opens an entry by its index. */
    static final int TYPE_INDEX = 2;

    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;
    /**
     * This step is a prime. Its remainder by any count that is not a multiple of it already shares
     * no factor with that count.
     */
    private static final int STEP = 7919;

    private WotdProvider() {
    }

    /**
     * Finds the word of {@code date} in the current dictionary and reports it to the listener:
     * {@link WotdListener#onWordLoaded} then {@link WotdListener#onUrlLoaded} with the address
     * "&lt;dictionary id&gt;?typ=2&amp;idx=N" of its article. Nothing is reported while no
     * dictionary is loaded or the dictionary has no words.
     *
     * @return true when a word was reported
     */
    public static boolean load(WotdListener listener, Context context, Calendar date) {
        if (listener == null || context == null || date == null) {
            return false;
        }
        DictionaryManager dm = DictionaryManager.getInstance(context);
        if (!dm.isAvailable()) {
            return false;
        }
        String dictionaryId = dm.getCurrentKey();
        int count = dm.getCount();
        if (TextUtils.isEmpty(dictionaryId) || count <= 0) {
            return false;
        }

        int base = indexForDay(dayNumber(date), count);
        String word = null;
        int index = -1;
        int skipped = 0;
        // Probing moves one entry forward and wraps, so each of the count entries is tried at most
        // once before giving up.
        while (skipped < count) {
            // The reported index is the entry actually read, which may lie past base when entries
            // were skipped.
            index = (base + skipped) % count;
            word = dm.getWordAt(index);
            if (!TextUtils.isEmpty(word)) {
                break;
            }
            skipped++;
        }
        if (TextUtils.isEmpty(word)) {
            return false;
        }

        String name = dm.getName();
        String label = TextUtils.isEmpty(name) ? "" : name;
        WordOfTheDay wotd = new WordOfTheDay(word.trim(), label,
                context.getString(R.string.wotd_description));
        listener.onWordLoaded(wotd);
        listener.onUrlLoaded(buildUrl(dictionaryId, index));
        return true;
    }

    /** The address that opens entry {@code index} of dictionary {@code dictionaryId}. */
    public static String buildUrl(String dictionaryId, int index) {
        // For example, dictionary "d1" and index 5 give "d1?typ=2&idx=5".
        return dictionaryId + "?typ=" + TYPE_INDEX + "&idx=" + index;
    }

    /** Days since 1970-01-01 of the calendar's own date (year, month, day in its time zone). */
    static long dayNumber(Calendar date) {
        // A UTC calendar is set to the same year, month and day, so neither the hour nor the
        // zone's offset or summer time changes the day number. For example, 1970-01-02 gives 1.
        Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // Midnight UTC is an exact multiple of a day. floorDiv keeps earlier dates negative, so
        // 1969-12-31 gives -1.
        return Math.floorDiv(utc.getTimeInMillis(), DAY_MILLIS);
    }

    /** Maps a day onto an entry index; a permutation of the entries over {@code count} days. */
    static int indexForDay(long day, int count) {
        // For example, count 10 gives 7919 % 10 = 9, so day 3 maps to 27 % 10 = 7. A count that
        // divides 7919 gives 0, which becomes 1.
        long step = STEP % count;
        if (step == 0) {
            step = 1;
        }
        // A step coprime with count makes consecutive days visit every entry before one repeats.
        while (gcd(step, count) != 1) {
            step++;
        }
        // floorMod keeps the index in 0..count-1 for days before 1970. day * step stays far inside
        // a long, since step is below count.
        return (int) Math.floorMod(day * step, (long) count);
    }

    private static long gcd(long a, long b) {
        while (b != 0) {
            long t = a % b;
            a = b;
            b = t;
        }
        return a;
    }
}
