package com.fenlerel.msdict.viewer.wotd;

/**
 * Receives the word of the day from {@link WotdProvider#load}: first the word itself, then the
 * address of its article ("&lt;dictionary id&gt;?typ=..&amp;idx=N").
 */
public interface WotdListener {

    void onWordLoaded(WordOfTheDay wotd);

    /**
     * This is called after onWordLoaded, with the index of that same word.
     */
    void onUrlLoaded(String url);
}
