package com.fenlerel.article;

import java.util.HashMap;
import java.util.Map;

/**
 * One node of an article. An article is one line of a record file, a small XML fragment such as
 * <pre>
 * &lt;hw&gt;cat&lt;/hw&gt;&lt;snd href="cat.wav?data" dict="ENES"/&gt;&lt;def&gt;&lt;tr&gt;gato&lt;/tr&gt; ...&lt;/def&gt;
 * </pre>
 * parsed into nodes linked by first child and next sibling. The type comes from the tag
 * (TYPE_*), attributes are kept under int keys (ATTR_*), text is a node of type TEXT.
 * {@link #toString()} gives the node as HTML.
 */
public class ArticleNode {

    public static final int TYPE_TEXT = 0;
    /** &lt;hw&gt; the headword. */
    public static final int TYPE_HEADWORD = 1;
    /** &lt;def&gt; the body of the article. */
    public static final int TYPE_DEFINITION = 2;
    /** &lt;tr&gt; a translation. */
    public static final int TYPE_TRANSLATION = 3;
    /** &lt;ex&gt; an example. */
    public static final int TYPE_EXAMPLE = 4;
    /** &lt;a href&gt; a link to another article. */
    public static final int TYPE_LINK = 5;
    /** &lt;gr&gt; grammar: part of speech, gender. */
    public static final int TYPE_GRAMMAR = 6;
    /** &lt;snd href dict/&gt; a sound: attribute 1 its address, attribute 3 the dictionary tag. */
    public static final int TYPE_SOUND = 7;
    /** &lt;xr&gt; cross references. */
    public static final int TYPE_XREF = 8;
    /** Any other tag, shown as itself. */
    public static final int TYPE_OTHER = 9;

    /** href (or src): an address. */
    public static final int ATTR_HREF = 1;
    /** dict: the tag of the dictionary a sound belongs to. */
    public static final int ATTR_DICT = 3;

    /**
     * The index of each tag is its TYPE_* value, so a new tag needs a constant equal to its
     * position here. Index 0 (TEXT) has no tag, and TYPE_OTHER has no entry at all.
     */
    private static final String[] TAGS = {null, "hw", "def", "tr", "ex", "a", "gr", "snd", "xr"};

    private final int type;
    private final String tag;
    private final String text;
    private final Map<Integer, String> attributes = new HashMap<>();
    private ArticleNode firstChild;
    private ArticleNode lastChild;
    private ArticleNode next;
    private ArticleNode parent;

    private ArticleNode(int type, String tag, String text) {
        this.type = type;
        this.tag = tag;
        this.text = text;
    }

    /**
     * Parses an article line. Returns its first top-level node (the others follow through
     * getNext), or null for an empty line. Unclosed tags are closed at the end of the line.
     */
    public static ArticleNode parse(String xml) {
        if (xml == null) {
            return null;
        }
        // A holder for the top-level nodes. It is never returned and no end tag can close it,
        // since the closing loop stops below it.
        ArticleNode root = new ArticleNode(TYPE_OTHER, "#root", null);
        ArticleNode top = root;
        int i = 0;
        int n = xml.length();
        while (i < n) {
            char c = xml.charAt(i);
            if (c != '<') {
                int end = xml.indexOf('<', i);
                if (end < 0) {
                    end = n;
                }
                String t = decode(xml.substring(i, end));
                // Only empty text is dropped; spaces between tags stay as text nodes.
                if (!t.isEmpty()) {
                    top.append(new ArticleNode(TYPE_TEXT, null, t));
                }
                i = end;
            } else if (xml.startsWith("<!--", i)) {
                int end = xml.indexOf("-->", i);
                // A comment with no "-->" hides the rest of the line.
                i = end < 0 ? n : end + 3;
            } else if (xml.startsWith("</", i)) {
                int end = xml.indexOf('>', i);
                String name = xml.substring(i + 2, end < 0 ? n : end).trim().toLowerCase();
                // Closes up to the matching open tag; a stray end tag is ignored.
                for (ArticleNode p = top; p != root; p = p.parent) {
                    if (name.equals(p.tag)) {
                        top = p.parent;
                        break;
                    }
                }
                i = end < 0 ? n : end + 1;
            } else {
                // Quoted values are skipped, so a '>' inside href="a>b" does not end the tag. With
                // no '>' at all, the rest of the line is the tag.
                int end = findTagEnd(xml, i);
                String body = xml.substring(i + 1, end < 0 ? n : end);
                // A tag such as "<snd .../>" is a leaf and never becomes the open tag. Its '/' is
                // cut before the attributes are read, so it is not taken into the last value.
                boolean selfClosing = body.endsWith("/");
                if (selfClosing) {
                    body = body.substring(0, body.length() - 1);
                }
                ArticleNode node = element(body);
                top.append(node);
                if (!selfClosing) {
                    top = node;
                }
                i = end < 0 ? n : end + 1;
            }
        }
        ArticleNode first = root.firstChild;
        // The top-level nodes lose their link to the holder, so no caller can reach it through a
        // parent.
        for (ArticleNode c = first; c != null; c = c.next) {
            c.parent = null;
        }
        return first;
    }

    /** The '>' that ends the tag at start, skipping quoted attribute values. */
    private static int findTagEnd(String xml, int start) {
        char quote = 0;
        for (int i = start + 1; i < xml.length(); i++) {
            char c = xml.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '>') {
                return i;
            }
        }
        return -1;
    }

    private static ArticleNode element(String body) {
        int i = 0;
        int n = body.length();
        while (i < n && !Character.isWhitespace(body.charAt(i))) {
            i++;
        }
        String name = body.substring(0, i).toLowerCase();
        int type = TYPE_OTHER;
        // Starts at 1 to skip the null entry for TYPE_TEXT.
        for (int t = 1; t < TAGS.length; t++) {
            if (TAGS[t].equals(name)) {
                type = t;
            }
        }
        ArticleNode node = new ArticleNode(type, name, null);
        while (i < n) {
            while (i < n && Character.isWhitespace(body.charAt(i))) {
                i++;
            }
            int ks = i;
            while (i < n && body.charAt(i) != '=' && !Character.isWhitespace(body.charAt(i))) {
                i++;
            }
            String key = body.substring(ks, i).toLowerCase();
            while (i < n && Character.isWhitespace(body.charAt(i))) {
                i++;
            }
            // An attribute without '=' gets an empty value.
            String value = "";
            if (i < n && body.charAt(i) == '=') {
                i++;
                while (i < n && Character.isWhitespace(body.charAt(i))) {
                    i++;
                }
                if (i < n && (body.charAt(i) == '"' || body.charAt(i) == '\'')) {
                    char q = body.charAt(i);
                    int end = body.indexOf(q, i + 1);
                    if (end < 0) {
                        end = n;
                    }
                    value = body.substring(i + 1, end);
                    // An unclosed quote runs to the end of the tag; the min keeps i at n.
                    i = Math.min(n, end + 1);
                } else {
                    int vs = i;
                    while (i < n && !Character.isWhitespace(body.charAt(i))) {
                        i++;
                    }
                    value = body.substring(vs, i);
                }
            }
            // Only href, src and dict are kept. src and href share ATTR_HREF, so the later one in
            // the tag wins.
            int k = attributeKey(key);
            if (k > 0) {
                node.attributes.put(k, decode(value));
            }
        }
        return node;
    }

    private static int attributeKey(String name) {
        switch (name) {
            case "href":
            case "src":
                return ATTR_HREF;
            case "dict":
                return ATTR_DICT;
            default:
                return 0;
        }
    }

    private static String decode(String s) {
        // Text without '&' is returned as it is, without a copy.
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            // An '&' counts as an entity only when a ';' follows within 10 characters; otherwise
            // it is kept as a plain character.
            if (semi < 0 || semi - i > 10) {
                sb.append(c);
                i++;
                continue;
            }
            String e = s.substring(i + 1, semi);
            String r = null;
            if (e.equals("amp")) r = "&";
            else if (e.equals("lt")) r = "<";
            else if (e.equals("gt")) r = ">";
            else if (e.equals("quot")) r = "\"";
            else if (e.equals("apos")) r = "'";
            else if (e.startsWith("#")) {
                try {
                    // "&#233;" and "&#xE9;" both give é. A number that does not parse, or is no
                    // code point, throws an IllegalArgumentException (NumberFormatException is
                    // one), and the text stays as written.
                    int cp = e.startsWith("#x") || e.startsWith("#X")
                            ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1));
                    r = new String(Character.toChars(cp));
                } catch (IllegalArgumentException ex) {
                    r = null;
                }
            }
            // An unknown name such as "&nbsp;" stays as text: only the '&' is copied, and the scan
            // goes on from the next character.
            if (r == null) {
                sb.append(c);
                i++;
            } else {
                sb.append(r);
                i = semi + 1;
            }
        }
        return sb.toString();
    }

    private void append(ArticleNode child) {
        child.parent = this;
        if (lastChild == null) {
            firstChild = child;
        } else {
            // lastChild keeps appending constant time and children in document order.
            lastChild.next = child;
        }
        lastChild = child;
    }

    public int getType() {
        return type;
    }

    /** The attribute under key (ATTR_*), or null. */
    public String getAttribute(int key) {
        return attributes.get(key);
    }

    /** The attribute under key (ATTR_*), or "" when it is not set. */
    public String getStringAttribute(int key) {
        String v = attributes.get(key);
        return v == null ? "" : v;
    }

    public ArticleNode getFirstChild() {
        return firstChild;
    }

    public ArticleNode getNext() {
        return next;
    }

    /**
     * The body of the article this node belongs to: the first definition node among this node's
     * children, else among the siblings that follow it; null when there is none.
     */
    public ArticleNode getContent() {
        // Looks ahead only: siblings before this node are never searched. For the headword that
        // parse returns, this finds the def that follows it.
        for (ArticleNode c = firstChild; c != null; c = c.next) {
            if (c.type == TYPE_DEFINITION) {
                return c;
            }
        }
        for (ArticleNode s = next; s != null; s = s.next) {
            if (s.type == TYPE_DEFINITION) {
                return s;
            }
        }
        return null;
    }

    /** The plain text of this node and its children. */
    public String getText() {
        if (type == TYPE_TEXT) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        for (ArticleNode c = firstChild; c != null; c = c.next) {
            sb.append(c.getText());
        }
        return sb.toString();
    }

    /** This node (not its siblings) as HTML. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendHtml(sb);
        return sb.toString();
    }

    private void appendHtml(StringBuilder sb) {
        switch (type) {
            case TYPE_TEXT:
                // Text was decoded when parsed, so it must be escaped again for HTML.
                sb.append(escape(text));
                return;
            case TYPE_SOUND:
                // A sound has no text; the screens offer a button for it.
                return;
            case TYPE_HEADWORD:
            case TYPE_TRANSLATION:
                wrap(sb, "<b>", "</b>");
                return;
            case TYPE_EXAMPLE:
                wrap(sb, "<br/><i>", "</i>");
                return;
            case TYPE_GRAMMAR:
                wrap(sb, " <i>", "</i>");
                return;
            case TYPE_DEFINITION:
                wrap(sb, "<div>", "</div>");
                return;
            case TYPE_XREF:
                wrap(sb, "<br/>", "");
                return;
            case TYPE_LINK:
                // The address is escaped so that a '"' in it cannot end the attribute.
                wrap(sb, "<a href=\"" + escape(getStringAttribute(ATTR_HREF)) + "\">", "</a>");
                return;
            default:
                // Any other tag is written back under its lowercased name, without its attributes.
                wrap(sb, "<" + tag + ">", "</" + tag + ">");
        }
    }

    private void wrap(StringBuilder sb, String open, String close) {
        sb.append(open);
        for (ArticleNode c = firstChild; c != null; c = c.next) {
            c.appendHtml(sb);
        }
        sb.append(close);
    }

    private static String escape(String s) {
        // '&' is replaced first so that the '&' of the entities added afterwards is not escaped
        // twice.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
