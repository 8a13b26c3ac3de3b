package com.fenlerel.msdict.viewer.text;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Reads the word out of an article address: "&lt;dictionary id&gt;?typ=..&amp;txt=word" or
 * "msdict:?...&amp;txt=word". The value of the txt parameter is URL-decoded.
 */
public final class UriDecoder {

    private UriDecoder() {
    }

    /** The decoded txt parameter, or null when the address has none (e.g. an idx address). */
    public static String getWord(String uri) {
        if (uri == null) {
            return null;
        }
        int query = uri.indexOf('?');
        if (query < 0) {
            return null;
        }
        // A '#' after the '?' ends the parameters, so a fragment is not read as part of the word.
        int end = uri.indexOf('#', query);
        String params = end < 0 ? uri.substring(query + 1) : uri.substring(query + 1, end);
        for (String pair : params.split("&")) {
            // The first txt parameter wins. A name that only ends in txt, such as "xtxt=", does
            // not match.
            if (pair.startsWith("txt=")) {
                return decode(pair.substring("txt=".length()));
            }
        }
        return null;
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A stray '%' that is not an escape: the text is used as it stands.
            return value;
        }
    }
}
