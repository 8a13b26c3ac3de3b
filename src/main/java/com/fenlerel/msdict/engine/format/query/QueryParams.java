package com.fenlerel.msdict.engine.format.query;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The parameters of a dictionary query: typ (query type), txt (a word, percent-encoded) and idx
 * (an entry index, always the last parameter).
 */
public final class QueryParams {

    private int type = -1;
    private int index = -1;
    private String text;

    private QueryParams() {
    }

    public static QueryParams parse(String query) {
        QueryParams p = new QueryParams();
        if (query == null) {
            return p;
        }
        // A key given twice keeps its last value.
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            // Splits at the first '=', so a value may itself contain '='.
            String value = pair.substring(eq + 1);
            if (key.equals("typ")) {
                p.type = toInt(value);
            } else if (key.equals("idx")) {
                p.index = toInt(value);
            } else if (key.equals("txt")) {
                // URLDecoder also turns '+' into a space.
                p.text = decode(value);
            }
        }
        return p;
    }

    /**
     * Non-numbers and values beyond int range give -1, the same as a missing key.
     */
    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | UnsupportedEncodingException e) {
            // A raw word with a stray '%' is taken as it is.
            return s;
        }
    }

    /** The entry index of "idx=", or -1. */
    public int getIndex() {
        return index;
    }

    /** The word of "txt=", decoded, or null. */
    public String getText() {
        return text;
    }

    /** The query type of "typ=", or -1. Type 1 asks for the exact word only. */
    public int getType() {
        return type;
    }
}
