package com.fenlerel.msdict.engine.reader.link;

/**
 * What a link path inside a dictionary points at: "&lt;id&gt;/topics" is the special-topics list
 * (type 1, mode 0), "&lt;id&gt;/topics/&lt;n&gt;" one topic (type 1, mode 1), "&lt;id&gt;/&lt;file&gt;" a
 * resource such as a sound (type 2, mode 0). A plain dictionary id, an empty path and paths that
 * start with '/' (such as "//bookmarks/2") are no such link: parse answers null.
 */
public final class ParsedUriInfo {

    public static final int TYPE_TOPICS = 1;
    public static final int TYPE_RESOURCE = 2;

    private final int type;
    private final int mode;

    private ParsedUriInfo(int type, int mode) {
        this.type = type;
        this.mode = mode;
    }

    public static ParsedUriInfo parse(String path) {
        if (path == null || path.isEmpty() || path.startsWith("/")) {
            return null;
        }
        // split drops trailing empty strings: "id/topics/" gives mode 0, and "id/" gives one part
        // and so null.
        String[] parts = path.split("/");
        // "id//x" has an empty second part and is no such link.
        if (parts.length < 2 || parts[1].isEmpty()) {
            return null;
        }
        if (parts[1].equalsIgnoreCase("topics")) {
            // "topics" matches in any case. Any third part gives mode 1; the topic number is not
            // checked.
            return new ParsedUriInfo(TYPE_TOPICS, parts.length > 2 ? 1 : 0);
        }
        return new ParsedUriInfo(TYPE_RESOURCE, 0);
    }

    public int getType() {
        return type;
    }

    public int getMode() {
        return mode;
    }
}
