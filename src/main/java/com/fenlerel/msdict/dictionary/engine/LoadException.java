package com.fenlerel.msdict.dictionary.engine;

import com.fenlerel.msdict.engine.DictionaryException;

/**
 * A dictionary folder could not be loaded (HEADER, REC_0 or REC_1 missing or unreadable).
 */
public class LoadException extends DictionaryException {

    /**
     * For a failure that has no underlying exception.
     */
    public LoadException(String message) {
        super(message);
    }

    public LoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
