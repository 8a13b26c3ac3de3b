package com.fenlerel.msdict.viewer.manager;

import com.fenlerel.format.DictionaryHeader;

import java.io.InputStream;

/**
 * The events of one {@link DictionaryEngine#execute(String)} request, delivered on the main
 * looper in this order: onStarted; onIndexFound(i) for a word; onUrlLoaded(address) then
 * onLoaded(article, header, file), or onUrlFailed(url); onResourceLoaded for a sound; onError for
 * a failure; onCancelled when the engine was reset meanwhile; always onFinished last.
 */
public interface DictionaryListener {

    /**
     * The first event of a request, before any index, article or resource.
     */
    void onStarted();

    /** The entry index of the word asked for. */
    void onIndexFound(int index);

    /** The engine was reset while the request ran; its results are stale. */
    void onCancelled();

    /** An article: one line of XML (see ArticleNode), the dictionary's header, the record file. */
    void onLoaded(String data, DictionaryHeader config, String filename);

    /** The address of what was loaded: "&lt;id&gt;?typ=&lt;n&gt;&amp;idx=&lt;n&gt;", or the id of an opened dictionary. */
    void onUrlLoaded(String url);

    /** A resource such as a sound: its file name, its length in bytes and its bytes. */
    void onResourceLoaded(String name, int length, InputStream contentStream);

    /** Nothing was found at url (unknown dictionary or word, record unavailable). */
    void onUrlFailed(String url);

    /**
     * A failure while the request ran; onFinished still follows it.
     */
    void onError(Throwable e);

    /** Always the last event of a request. */
    void onFinished();
}
