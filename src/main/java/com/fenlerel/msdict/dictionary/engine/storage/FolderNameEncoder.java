package com.fenlerel.msdict.dictionary.engine.storage;

import java.util.Locale;

/**
 * The name of a dictionary's folder: the id in lower case, with every character other than a-z,
 * 0-9, '.', '_' and '-' replaced by '_'. "English" and "english" both give "english".
 */
public final class FolderNameEncoder {

    private FolderNameEncoder() {
    }

    public static String encode(String id) {
        if (id == null) {
            // A null id gives the empty name.
            return "";
        }
        // Locale.ROOT makes lower-casing the same on every device locale.
        String lower = id.trim().toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            // Non-ASCII letters become '_' too, so "Español" gives "espa_ol". Different ids can
            // share a folder.
            boolean safe = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-';
            sb.append(safe ? c : '_');
        }
        String name = sb.toString();
        // "." and ".." would point at the parent folders.
        if (name.equals(".") || name.equals("..")) {
            name = name.replace('.', '_');
        }
        return name;
    }
}
