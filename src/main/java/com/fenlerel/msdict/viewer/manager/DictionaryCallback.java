package com.fenlerel.msdict.viewer.manager;

import com.fenlerel.article.ArticleNode;
import com.fenlerel.format.DictionaryHeader;
import com.fenlerel.msdict.engine.format.query.QueryParams;
import com.fenlerel.msdict.engine.format.query.QueryUrl;

import java.io.InputStream;
import java.util.Locale;

/**
 * A request whose loaded data is turned into results: an article into
 * {@link #onResult(String, ArticleNode, String)} (the headword, the first node of the article,
 * the dictionary id), a miss into {@link #onNotFound(String)}, a sound into
 * {@link #onSound(String, int, InputStream)} with one of the SOUND_* types.
 */
public abstract class DictionaryCallback extends CacheManager {

    public static final int SOUND_UNKNOWN = 0;
    public static final int SOUND_WAV = 1;
    public static final int SOUND_MP3 = 2;
    public static final int SOUND_OGG = 3;

    private String source;

    protected DictionaryCallback(String url) {
        super(url);
    }

    /** The type of a sound by its file name: "cat.wav" gives SOUND_WAV. */
    public static int soundType(String name) {
        // Lower-cased so "CAT.MP3" matches too; a null name gives SOUND_UNKNOWN.
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        // Everything from the first '?' is cut off, so "cat.ogg?data" still ends in ".ogg".
        int q = n.indexOf('?');
        if (q >= 0) {
            n = n.substring(0, q);
        }
        if (n.endsWith(".wav")) return SOUND_WAV;
        if (n.endsWith(".mp3")) return SOUND_MP3;
        if (n.endsWith(".ogg")) return SOUND_OGG;
        return SOUND_UNKNOWN;
    }

    @Override
    public void onUrlLoaded(String url) {
        // Kept so that a later miss without "txt=" can be reported by this address.
        setSource(url);
    }

    @Override
    public void onLoaded(String data, DictionaryHeader config, String filename) {
        ArticleNode article = ArticleNode.parse(data);
        // An article that does not parse counts as a miss, not an error.
        if (article == null) {
            onNotFound(askedWord());
            return;
        }
        String word = null;
        // Stops at the first headword node; the whole article is still passed on from its first
        // node.
        for (ArticleNode n = article; n != null && word == null; n = n.getNext()) {
            if (n.getType() == ArticleNode.TYPE_HEADWORD) {
                word = n.getText().trim();
            }
        }
        // Without a headword the word asked for is used; a null config gives a null dictionary id.
        onResult(word != null ? word : askedWord(), article, config != null ? config.getId() : null);
    }

    @Override
    public void onUrlFailed(String url) {
        onNotFound(askedWord());
    }

    @Override
    public void onResourceLoaded(String name, int length, InputStream contentStream) {
        onSound(name, soundType(name), contentStream);
    }

    /** The word of the request's "txt=", else the address of what was loaded, else the request's. */
    private String askedWord() {
        String text = QueryParams.parse(QueryUrl.parse(getUrl()).getQuery()).getText();
        if (text != null) {
            return text;
        }
        // Before any onUrlLoaded, source is null and the request's own address is used.
        return source != null ? source : getUrl();
    }

    /** An article was loaded: its headword, its first node, the id of its dictionary. */
    public void onResult(String query, ArticleNode paragraph, String dictionary) {
    }

    /** Nothing was found for the word (or address) asked for. */
    public void onNotFound(String query) {
    }

    /** A sound was loaded: its file name, its SOUND_* type and its bytes. */
    public void onSound(String soundSource, int soundType, InputStream soundStream) {
    }

    /** Keeps the address of the loaded article ("&lt;id&gt;?typ=&lt;n&gt;&amp;idx=&lt;n&gt;"). */
    public void setSource(String query) {
        this.source = query;
    }
}
