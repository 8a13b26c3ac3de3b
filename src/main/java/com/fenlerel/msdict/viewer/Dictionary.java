package com.fenlerel.msdict.viewer;

/**
 * One dictionary of the app, as its HEADER describes it. The id is also its address: article
 * addresses are "&lt;id&gt;?typ=&lt;n&gt;&amp;txt=&lt;word&gt;" or "&lt;id&gt;?typ=&lt;n&gt;&amp;idx=&lt;n&gt;".
 * {@link #name} is the language of its words ("English"), as the language bar shows it.
 */
public class Dictionary {

    /**
     * Public and not final, unlike the fields below. toString returns it, so a list of Dictionary
     * objects shows whatever name holds when it is drawn.
     */
    public String name;
    /** The tag that sound nodes of this dictionary's articles carry (attribute 3). */
    public String embeddedId;

    /**
     * getUrl returns this same value, so an article address starts with the id and DownloadTracker
     * can compare the part before '?' with ids.
     */
    private final String id;
    private final String language;
    private final String version;
    private final String latestVersion;
    private final boolean paid;

    public Dictionary(String id, String name, String language, String version, String latestVersion,
                      boolean paid, String embeddedId) {
        this.id = id;
        this.name = name;
        this.language = language;
        this.version = version;
        this.latestVersion = latestVersion;
        this.paid = paid;
        this.embeddedId = embeddedId;
    }

    public String getId() {
        return id;
    }

    /** The base of this dictionary's addresses: its id. */
    public String getUrl() {
        return id;
    }

    /** The language code of its words ("en"). */
    public String getLanguage() {
        return language;
    }

    /** "version.revision" of the copy on the device (of the shipped copy before it is copied). */
    public String getVersion() {
        return version;
    }

    /** "version.revision" the content server last reported, or null when never asked. */
    public String getLatestVersion() {
        return latestVersion;
    }

    public boolean isPaid() {
        return paid;
    }

    /**
     * An adapter that shows Dictionary objects shows this text. It is null when name is null.
     */
    @Override
    public String toString() {
        return name;
    }
}
