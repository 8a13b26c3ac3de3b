package com.fenlerel.msdict.viewer;

/**
 * The addresses of the "more dictionaries" page, in the order they are tried: the app store's
 * search first, then the same search on the web for devices without a store app.
 */
public final class UrlList {

    public static final String[] urls = {
            "market://search?q=offline%20dictionary&c=apps",
            "https://play.google.com/store/search?q=offline%20dictionary&c=apps",
    };

    /** Present while the list has addresses; the more-dictionaries banner shows only then. */
    public static final UrlList instance = urls.length > 0 ? new UrlList() : null;

    /**
     * The constructor is private, so instance is the only object; it is null when urls is empty.
     */
    private UrlList() {
    }
}
