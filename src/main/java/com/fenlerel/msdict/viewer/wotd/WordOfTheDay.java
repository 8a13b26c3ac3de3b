package com.fenlerel.msdict.viewer.wotd;

/**
 * The word picked for one date: the headword ({@link #title}), a short label and description
 * shown under it until the article's own text replaces them.
 */
public class WordOfTheDay {

    public final String title;
    public final String label;
    public final String description;

    /**
     * All three are stored as given. WotdProvider passes a trimmed title and an empty label for a
     * nameless dictionary.
     */
    public WordOfTheDay(String title, String label, String description) {
        this.title = title;
        this.label = label;
        this.description = description;
    }
}
