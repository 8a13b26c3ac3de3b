package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.fenlerel.msdict.viewer.manager.DictionaryManager;
import com.fenlerel.msdict.viewer.text.UriDecoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The recent words: the articles the user opened, newest first, each word once, at most
 * {@link #MAX_ITEMS}. Kept in memory and saved to SharedPreferences as a JSON array.
 */
public class DownloadTracker {

    /**
     * Enforced on every add and on load, so a longer stored list is cut to this size.
     */
    public static final int MAX_ITEMS = 50;

    private static final String PREFS_NAME = "recent_words";
    private static final String KEY_ITEMS = "items";

    /** One recent word: the address of its article and the headword shown. */
    public static class Item {
        private final String url;
        private final String text;

        Item(String url, String text) {
            this.url = url;
            this.text = text;
        }

        public String getUrl() {
            return url;
        }

        public String getText() {
            return text;
        }

        /** The dictionary part of the address (before '?'), or the whole address without one. */
        String getDictionary() {
            // Example: "en?typ=2&idx=5" gives "en".
            int q = url.indexOf('?');
            return q < 0 ? url : url.substring(0, q);
        }
    }

    private static DownloadTracker instance;

    private final List<Item> items = new ArrayList<>();

    private DownloadTracker(Context context) {
        load(context);
    }

    /**
     * Holds the application context only, so no activity is kept alive by the singleton.
     */
    public static synchronized DownloadTracker getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadTracker(context.getApplicationContext());
        }
        return instance;
    }

    public int getCount() {
        return items.size();
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    /** The article addresses of all items, newest first. */
    public ArrayList<String> getUrls() {
        ArrayList<String> urls = new ArrayList<>();
        for (Item item : items) {
            urls.add(item.getUrl());
        }
        return urls;
    }

    /**
     * Empties the list in memory only. The stored list stays until the next save.
     */
    public void clear() {
        items.clear();
    }

    /**
     * Records an opened article and saves the list. The headword comes from the dictionary for an
     * "...&amp;idx=N" address of the current dictionary, else from the "txt=" parameter. An address
     * with no word is ignored. An earlier item of the same word in the same dictionary is removed,
     * so the word moves to the top.
     */
    public void addWord(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String text = findWord(context, url);
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Item item = new Item(url, text.trim());
        // Walks backwards so remove(i) does not shift items not yet visited. Drops both the same
        // address and the same word, ignoring case, in the same dictionary. Example:
        // "en?typ=2&idx=5" after "en?typ=2&txt=Cat" for "cat" leaves one item.
        for (int i = items.size() - 1; i >= 0; i--) {
            Item old = items.get(i);
            if (old.getUrl().equals(url)
                    || (old.getDictionary().equals(item.getDictionary())
                    && old.getText().equalsIgnoreCase(item.getText()))) {
                items.remove(i);
            }
        }
        items.add(0, item);
        // Trims after the insert, so the new item stays and the oldest ones go.
        while (items.size() > MAX_ITEMS) {
            items.remove(items.size() - 1);
        }
        save(context);
    }

    public void save(Context context) {
        JSONArray array = new JSONArray();
        try {
            for (Item item : items) {
                JSONObject o = new JSONObject();
                o.put("url", item.getUrl());
                o.put("text", item.getText());
                array.put(o);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        // apply() writes in the background; the in-memory list is already current.
        prefs(context).edit().putString(KEY_ITEMS, array.toString()).apply();
    }

    private void load(Context context) {
        items.clear();
        String json = prefs(context).getString(KEY_ITEMS, null);
        if (json == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(json);
            // A damaged entry anywhere throws and empties the whole list below.
            for (int i = 0; i < array.length() && items.size() < MAX_ITEMS; i++) {
                JSONObject o = array.getJSONObject(i);
                items.add(new Item(o.getString("url"), o.getString("text")));
            }
        } catch (JSONException e) {
            // A damaged list is dropped; the next save writes a fresh one.
            items.clear();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Example: "en?typ=2&idx=5" with "en" open gives the headword at index 5. An index out of
     * range falls back to the txt= word. A non-numeric idx gives null, so the address is ignored.
     */
    private static String findWord(Context context, String url) {
        int q = url.indexOf('?');
        if (q < 0) {
            return null;
        }
        String dictionary = url.substring(0, q);
        DictionaryManager dm = DictionaryManager.getInstance(context);
        String idx = param(url.substring(q + 1), "idx");
        // getWordAt reads the dictionary open in the manager, so idx is used only when that is the
        // address's dictionary.
        if (idx != null && dm.isAvailable() && dictionary.equals(dm.getCurrentKey())) {
            try {
                int index = Integer.parseInt(idx);
                if (index >= 0 && index < dm.getCount()) {
                    return dm.getWordAt(index);
                }
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return UriDecoder.getWord(url);
    }

    /**
     * Example: ("typ=2&idx=7", "idx") gives "7". The first part with exactly this name wins. Parts
     * with nothing before '=' are skipped, and a value that fails to decode comes back raw.
     */
    private static String param(String query, String name) {
        for (String part : query.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(part.substring(eq + 1), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return part.substring(eq + 1);
                }
            }
        }
        return null;
    }
}
