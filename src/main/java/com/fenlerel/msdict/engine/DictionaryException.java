package com.fenlerel.msdict.engine;

/**
 * A dictionary could not be read: none is open, or its files are missing or broken.
 */
public class DictionaryException extends Exception {

    public DictionaryException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause.
     */
    public DictionaryException(String message, Throwable cause) {
        super(message, cause);
    }
}
