package com.fenlerel.msdict.data.audio.url;

/**
 * A sound address. Sounds in an article are relative to their dictionary ("cat.wav?data");
 * resolved against an article address ("&lt;dictionary id&gt;?typ=..&amp;idx=N") they become
 * "&lt;dictionary id&gt;/cat.wav?data".
 */
public final class AudioUrl {

    /** The dictionary id, or null for an address that names none. */
    private final String dictionary;
    /** The path: the sound's file name for a sound, empty for an article address. */
    private final String path;
    /** The query after '?', or null. */
    private final String query;

    private AudioUrl(String dictionary, String path, String query) {
        this.dictionary = dictionary;
        this.path = path;
        this.query = query;
    }

    /**
     * Parses an article address ("D?typ=2&amp;idx=5": dictionary "D"), a resolved sound address
     * ("D/cat.wav?data") or a relative sound address ("cat.wav?data": no dictionary).
     */
    public static AudioUrl parse(String url) {
        String rest = url;
        String query = null;
        // The split is at the first '?', so a '/' or '?' inside the query stays in the query.
        int q = rest.indexOf('?');
        if (q >= 0) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        // The last '/' splits, so "a/b/cat.wav" gives dictionary "a/b" and path "cat.wav".
        int slash = rest.lastIndexOf('/');
        if (slash >= 0) {
            return new AudioUrl(rest.substring(0, slash), rest.substring(slash + 1), query);
        }
        // With no '/', a typ=, idx= or txt= part makes it an article address. "D?typ=2" gives
        // dictionary "D" with an empty path, while "cat.wav?data" has no dictionary.
        if (isArticleQuery(query)) {
            return new AudioUrl(rest, "", query);
        }
        return new AudioUrl(null, rest, query);
    }

    /**
     * The sound {@code source} as found in an article, made absolute against the article's
     * address {@code base}: a source that already names a dictionary or a scheme is kept; a
     * relative one takes the base's dictionary. With no base the source is kept as it is.
     */
    public static AudioUrl resolve(AudioUrl base, String source) {
        AudioUrl sound = parse(source);
        // A source containing ':' is taken as having a scheme and is kept as parsed, even when it
        // has no '/'.
        if (base == null || base.dictionary == null || sound.dictionary != null
                || source.indexOf(':') >= 0) {
            return sound;
        }
        return new AudioUrl(base.dictionary, sound.path, sound.query);
    }

    private static boolean isArticleQuery(String query) {
        if (query == null) {
            return false;
        }
        for (String part : query.split("&")) {
            if (part.startsWith("typ=") || part.startsWith("idx=") || part.startsWith("txt=")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (dictionary != null) {
            sb.append(dictionary);
            // An article address has an empty path and prints as "D?typ=2", without a '/'.
            if (!path.isEmpty()) {
                sb.append('/');
            }
        }
        sb.append(path);
        if (query != null) {
            sb.append('?').append(query);
        }
        return sb.toString();
    }
}
