package com.fenlerel.msdict.viewer.wotd;

/**
 * State shared by the screens that show a word of the day.
 */
public final class WotdState {

    /** Reset to 0 by the word-of-the-day screens before another date is loaded; nothing reads it. */
    public static int counter = 0;

    /**
     * This class holds only static state and is never instantiated.
     */
    private WotdState() {
    }
}
