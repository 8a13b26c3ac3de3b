/*
 * Holds a word and a query type, settable in any order, and joins them only when toString is
 * called; with nothing set it gives "typ=2&txt=".
 */
package com.fenlerel.msdict.engine.format.query;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the query of a word lookup: "typ=&lt;type&gt;&amp;txt=&lt;word&gt;", the word
 * percent-encoded and last.
 */
public final class QueryBuilder {

    private String text = "";
    private byte type = 2;

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public void setType(byte type) {
        this.type = type;
    }

    @Override
    public String toString() {
        String encoded;
        try {
            // URLEncoder writes a space as '+' and a literal '+' as "%2B", so this swap touches
            // only spaces: "cat food" becomes "cat%20food".
            encoded = URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            encoded = text;
        }
        return "typ=" + type + "&txt=" + encoded;
    }
}
