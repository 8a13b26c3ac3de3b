package com.fenlerel.msdict.engine.reader.link;

/**
 * A link of an article split into scheme and path. "msdict:english?typ=2&amp;txt=cat" has the
 * scheme "msdict" and the path "english"; "english?typ=2&amp;idx=3" and "//bookmarks/2" have no
 * scheme. The path is everything after the scheme up to '?' or '#'.
 */
public final class ParsedUri {

    private final String uri;
    private final String scheme;
    private final String path;

    private ParsedUri(String uri, String scheme, String path) {
        this.uri = uri;
        this.scheme = scheme;
        this.path = path;
    }

    public static ParsedUri parse(String uri) {
        if (uri == null) {
            return new ParsedUri("", null, null);
        }
        String scheme = null;
        int colon = uri.indexOf(':');
        // A colon counts only after a valid scheme. In "english?typ=2&txt=a:b" the text before ':'
        // holds '?' and '=', so the link has no scheme. A leading ':' gives none either.
        if (colon > 0 && isScheme(uri.substring(0, colon))) {
            scheme = uri.substring(0, colon);
        }
        String rest = scheme != null ? uri.substring(colon + 1) : uri;
        int end = rest.length();
        int q = rest.indexOf('?');
        if (q >= 0) {
            end = q;
        }
        int h = rest.indexOf('#');
        // A '#' before the '?' ends the path; a '#' after it is left to the query.
        if (h >= 0 && h < end) {
            end = h;
        }
        String path = rest.substring(0, end);
        // "msdict:?typ=2" has the scheme "msdict" and a null path.
        return new ParsedUri(uri, scheme, path.isEmpty() ? null : path);
    }

    /** Letters first, then letters, digits, '+', '-' or '.', as RFC 3986 has it. */
    private static boolean isScheme(String s) {
        // s is never empty here, since the colon is past index 0.
        if (!Character.isLetter(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') {
                return false;
            }
        }
        return true;
    }

    /** The scheme without ':', or null when the link has none. */
    public String getScheme() {
        return scheme;
    }

    /** The path, or null when it is empty. */
    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        // The link as given, scheme included; "" when parsed from null.
        return uri;
    }
}
