package com.fenlerel.msdict.engine.format.query;

/**
 * An address "&lt;dictionary id&gt;?&lt;query&gt;" split at its first '?'. A leading "msdict:" is
 * dropped. "english?typ=2&amp;idx=4" has the path "english" and the query "typ=2&amp;idx=4".
 */
public final class QueryUrl {

    private final String path;
    private final String query;

    private QueryUrl(String path, String query) {
        this.path = path;
        this.query = query;
    }

    public static QueryUrl parse(String url) {
        if (url == null) {
            // A null address gives an empty path and no query.
            return new QueryUrl("", null);
        }
        String u = url;
        // The prefix is matched in any case, e.g. "MSDICT:"; 7 is its length.
        if (u.regionMatches(true, 0, "msdict:", 0, 7)) {
            u = u.substring(7);
        }
        int q = u.indexOf('?');
        if (q < 0) {
            // "id" has a null query, while "id?" has an empty one.
            return new QueryUrl(u, null);
        }
        // Split at the first '?'; any later '?' stays in the query.
        return new QueryUrl(u.substring(0, q), u.substring(q + 1));
    }

    /** The part before '?': a dictionary id, or "&lt;id&gt;/&lt;file&gt;" for a resource. */
    public String getPath() {
        return path;
    }

    /** The part after '?', or null when the address has none. */
    public String getQuery() {
        return query;
    }
}
