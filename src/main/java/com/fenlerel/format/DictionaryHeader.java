/*
 * Holds a dictionary header as ordered key/value strings. read loads a whole stream as UTF-8,
 * parse splits it into lines, and the typed getters read single keys with fallbacks. Insertion
 * order is kept, so toString writes keys back in the order first seen. A repeated key keeps its
 * first position but takes its last value.
 */
package com.fenlerel.format;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The HEADER of a dictionary: UTF-8 "key=value" lines (id, name, title, language, target, locale,
 * version, revision, paid, embeddedId, record_size, ...). Blank lines and lines starting with
 * '#' are skipped.
 */
public class DictionaryHeader {

    private final Map<String, String> values = new LinkedHashMap<>();

    public static DictionaryHeader parse(String text) {
        DictionaryHeader h = new DictionaryHeader();
        // A null text gives an empty header: get returns null, numbers fall back to 0 and isPaid
        // is false.
        if (text == null) {
            return h;
        }
        for (String line : text.split("\r?\n")) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            int eq = l.indexOf('=');
            // Lines without '=' or starting with it are dropped; only the first '=' splits, so
            // "title=a=b" gives title "a=b".
            if (eq > 0) {
                h.values.put(l.substring(0, eq).trim(), l.substring(eq + 1).trim());
            }
        }
        return h;
    }

    public static DictionaryHeader read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // The stream is closed even when reading fails, so the caller hands its ownership
            // over.
            in.close();
        }
    }

    public static DictionaryHeader read(File file) throws IOException {
        return read(new FileInputStream(file));
    }

    /** The value of key, or null. */
    public String get(String key) {
        return values.get(key);
    }

    public int getInt(String key, int fallback) {
        String v = values.get(key);
        if (v == null) {
            return fallback;
        }
        try {
            // A value that is not a whole number falls back as well, e.g. version=1.x gives 0.
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String getId() {
        return get("id");
    }

    /** The short name, the language of the dictionary's words ("English"). */
    public String getName() {
        return get("name");
    }

    /** The source language code ("en"). */
    public String getLanguage() {
        return get("language");
    }

    public int getVersion() {
        return getInt("version", 0);
    }

    public int getRevision() {
        return getInt("revision", 0);
    }

    /** "version.revision", e.g. "1.0". */
    public String getVersionName() {
        // A header with version=2 and no revision gives "2.0".
        return getVersion() + "." + getRevision();
    }

    public boolean isPaid() {
        // "true" in any case counts; a missing key or any other value means not paid.
        return "true".equalsIgnoreCase(get("paid"));
    }

    public String getEmbeddedId() {
        return get("embeddedId");
    }

    /** The key=value lines, as the file holds them. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : values.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.toString();
    }
}
