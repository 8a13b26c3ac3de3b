package com.fenlerel.msdict.viewer.wotd;

/**
 * State shared by the screens that show a word of the day.
 */
public final class WotdState {

    /**
     * How many entries past the date's own entry the last word of the day was moved, because
     * the entries before it had no headword (set by WotdProvider.load). Reset to 0 before another
     * date is loaded.
     */
    public static int counter = 0;

    private WotdState() {
    }
}
