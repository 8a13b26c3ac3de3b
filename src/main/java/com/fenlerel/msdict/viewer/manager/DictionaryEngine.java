package com.fenlerel.msdict.viewer.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenlerel.format.DictionaryHeader;
import com.fenlerel.msdict.dictionary.engine.LoadException;
import com.fenlerel.msdict.dictionary.engine.storage.FolderNameEncoder;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.engine.format.DictionaryConfig;
import com.fenlerel.msdict.engine.format.query.QueryParams;
import com.fenlerel.msdict.engine.format.query.QueryUrl;
import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.msdict.viewer.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

/**
 * Reads the dictionaries: each is a folder FolderNameEncoder.encode(id) under {@link #getFilePath()}
 * holding HEADER (key=value lines), REC_0 (the index, one headword a line) and the record files
 * REC_1, REC_2 ... (the articles, one a line, {@link DictionaryConfig} says which file holds which
 * entry). The shipped dictionaries are listed from the assets folder named by the string
 * assets_cache_folder; the record files and sounds that are not on the device are fetched from
 * the content server at &lt;base&gt;&lt;encoded id&gt;/&lt;file&gt;, the base being the setting
 * {@link #PREF_SERVER_URL}.
 *
 * <p>{@link #execute(String)} runs one request on a background thread and posts its events to the
 * main looper (see {@link DictionaryListener}). Addresses: "&lt;id&gt;?typ=&lt;n&gt;&amp;txt=&lt;word&gt;"
 * looks a word up, "&lt;id&gt;?typ=&lt;n&gt;&amp;idx=&lt;n&gt;" opens entry n, "&lt;id&gt;" opens the
 * dictionary, "&lt;id&gt;/&lt;file&gt;?data" (or "&lt;file&gt;?data" in the open dictionary) loads a
 * resource such as a sound, and {@link #LOAD_PREFIX}&lt;folder&gt; loads the dictionaries.
 */
public class DictionaryEngine {

    /** Events of record files fetched from the content server during a request. */
    public interface EngineListener {
        void onDownloadStarted();

        void onProgress(long bytesDownloaded, long contentLength);

        void onDownloadFinished();
    }

    /** How much of the open dictionary's record files are on the device. */
    public enum PageSize {
        /** No dictionary is open. */
        NONE,
        /** Some record files are only on the content server. */
        PARTIAL,
        /** Every record file is on the device. */
        FULL
    }

    /** The address prefix of a request that loads the dictionaries of a folder. */
    public static final String LOAD_PREFIX = "load:";
    /** SharedPreferences key of the content server's base address. */
    public static final String PREF_SERVER_URL = "content_server_url";
    /**
     * Used when the setting is missing or blank.
     */
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8765/";
    /** SharedPreferences key prefix of the version the content server reported for a dictionary. */
    static final String PREF_LATEST_VERSION = "latest_version_";

    private static final String TAG = "DictionaryEngine";
    /**
     * In milliseconds: 5 s to connect, 15 s between reads.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 15000;

    /** One dictionary read from its folder. */
    static final class Book {
        final String id;
        final File dir;
        final DictionaryHeader header;
        final List<String> words;
        final DictionaryConfig config;
        /**
         * Filled from the worker thread and from the caller of forceCache, and read by isLoadedAt,
         * so it has to be a concurrent map.
         */
        final Map<Integer, List<String>> records = new ConcurrentHashMap<>();

        Book(String id, File dir, DictionaryHeader header, List<String> words) {
            this.id = id;
            this.dir = dir;
            this.header = header;
            this.words = words;
            // record_size is 20 when HEADER does not give it; the entry count is the number of
            // lines in REC_0.
            this.config = new DictionaryConfig(header.getInt("record_size", 20), words.size());
        }
    }

    public final Context context;
    public DictionaryListener listener;
    public EngineListener engineListener;

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so requests, openIndex work and the version checks run one at a time in
     * the order they were queued. As a daemon thread it does not keep the JVM alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DictionaryEngine");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Book> books = new ConcurrentHashMap<>();
    private final AtomicInteger fetching = new AtomicInteger();

    /**
     * These fields are read and written on both the main thread and the worker thread.
     */
    private volatile String root;
    private volatile int location = -1;
    private volatile Book current;
    private volatile boolean available;
    private volatile boolean dirty;
    private volatile boolean pending;
    private volatile int generation;
    private Map<String, DictionaryHeader> shipped;

    public DictionaryEngine(Context context, DictionaryListener listener, EngineListener engineListener) {
        this.context = context;
        this.listener = listener;
        this.engineListener = engineListener;
    }

    /** The engine of the app's DictionaryManager. */
    public static DictionaryEngine of(Context context) {
        return DictionaryManager.getInstance(context).engine;
    }

    public Context getContext() {
        return context;
    }

    // ---------------------------------------------------------------------------------------
    // Storage

    /** Location 0: the app's folder on external storage; 1: its internal files folder. */
    public void setStorageLocation(Context context, int location) {
        File base = null;
        if (location == 0) {
            base = context.getExternalFilesDir(null);
        }
        // When external storage is unavailable the internal folder is used and recorded as
        // location 1, so location matches where the files really are.
        if (base == null) {
            base = context.getFilesDir();
            location = 1;
        }
        setRoot(new File(base, "dictionaries").getPath());
        this.location = location;
    }

    /** A folder chosen by the user (storage location 2). */
    public void setCachePath(String path) {
        setRoot(path);
        location = 2;
    }

    private void setRoot(String path) {
        // The root always ends with '/', so the temp and backup paths are formed by appending.
        String r = path.endsWith("/") ? path : path + "/";
        new File(r).mkdirs();
        root = r;
        synchronized (this) {
            // Makes shippedHeaders list the assets again on its next call; uses the same lock as
            // that method.
            shipped = null;
        }
    }

    /**
     * 0 while the files are on mounted external storage, 1 on internal storage (no SD card, or
     * external storage went away), 2 in a folder of the user's choice.
     */
    public int getStorageLocation(Context context) {
        // The root is not moved; only the reported location changes while external storage is
        // unmounted.
        if (location == 0 && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return 1;
        }
        return location;
    }

    /** The folder of all dictionaries; ends with '/'. */
    public String getFilePath() {
        return root;
    }

    /** Where files being fetched are written before they are moved into place. */
    public String getTempPath() {
        return root == null ? null : root + ".tmp/";
    }

    /** Where the files replaced by an update of a dictionary are kept. */
    public String getBackupPath() {
        return root == null ? null : root + ".backup/";
    }

    private File folderOf(String id) {
        return new File(root, FolderNameEncoder.encode(id));
    }

    // ---------------------------------------------------------------------------------------
    // The list of dictionaries

    /** The HEADERs of the dictionaries shipped in assets, by id, sorted by id. */
    private synchronized Map<String, DictionaryHeader> shippedHeaders() {
        if (shipped == null) {
            // Sorted by id: getDictionaries returns them in this order, and loadAll falls back to
            // the first id.
            Map<String, DictionaryHeader> map = new java.util.TreeMap<>();
            String folder = context.getString(R.string.assets_cache_folder);
            try {
                String[] names = context.getAssets().list(folder);
                if (names != null) {
                    for (String name : names) {
                        try {
                            DictionaryHeader h = DictionaryHeader.read(
                                    context.getAssets().open(folder + "/" + name + "/HEADER"));
                            // A HEADER without an id is skipped; an unreadable one is logged and
                            // skipped.
                            if (h.getId() != null) {
                                map.put(h.getId(), h);
                            }
                        } catch (IOException e) {
                            Log.w(TAG, "no HEADER in assets " + folder + "/" + name);
                        }
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "cannot list assets " + folder, e);
            }
            shipped = map;
        }
        return shipped;
    }

    /**
     * The dictionaries shipped with the app, sorted by id. The version is the one of the copy on
     * the device (the shipped one before it is copied); the latest version the one the content
     * server last reported.
     */
    public Dictionary[] getDictionaries() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        List<Dictionary> list = new ArrayList<>();
        for (DictionaryHeader h : shippedHeaders().values()) {
            String id = h.getId();
            // The version shown comes from the loaded book, else from the HEADER on the device,
            // else from the shipped HEADER.
            DictionaryHeader installed = h;
            Book b = books.get(id);
            if (b != null) {
                installed = b.header;
            } else if (root != null) {
                File f = new File(folderOf(id), "HEADER");
                if (f.exists()) {
                    try {
                        installed = DictionaryHeader.read(f);
                    } catch (IOException e) {
                        Log.w(TAG, "cannot read " + f, e);
                    }
                }
            }
            list.add(new Dictionary(id, h.getName(), h.getLanguage(), installed.getVersionName(),
                    prefs.getString(PREF_LATEST_VERSION + id, null), h.isPaid(), h.getEmbeddedId()));
        }
        return list.toArray(new Dictionary[0]);
    }

    /** The dictionary from language first to language second (any target when second is null). */
    public Dictionary findDictionary(String first, String second) {
        Map<String, DictionaryHeader> headers = shippedHeaders();
        for (Dictionary d : getDictionaries()) {
            DictionaryHeader h = headers.get(d.getId());
            if (h != null && first != null && first.equalsIgnoreCase(h.getLanguage())
                    && (second == null || second.equalsIgnoreCase(h.get("target")))) {
                return d;
            }
        }
        return null;
    }

    /**
     * True when dictionary id is one of the app's and some of its record files are still only on
     * the content server (it needs the network for some articles).
     */
    public boolean hasDictionary(String id) {
        if (id == null || !shippedHeaders().containsKey(id)) {
            return false;
        }
        Book b = book(id);
        // Also true when the folder cannot be read at all.
        return b == null || !missingRecords(b).isEmpty();
    }

    // ---------------------------------------------------------------------------------------
    // Opening

    /** The loaded dictionary id, reading its folder when it is not loaded yet; null if unreadable. */
    private Book book(String id) {
        Book b = books.get(id);
        if (b == null) {
            try {
                b = readBook(id, folderOf(id));
                // Only a book that was read is kept; a failed read is tried again on the next
                // call.
                books.put(id, b);
            } catch (LoadException e) {
                Log.w(TAG, e.getMessage());
                return null;
            }
        }
        return b;
    }

    private Book readBook(String id, File dir) throws LoadException {
        File header = new File(dir, "HEADER");
        File index = new File(dir, "REC_0");
        File first = new File(dir, "REC_1");
        // REC_1 must exist as well as HEADER and REC_0, although later record files may still be
        // fetched on demand.
        if (!header.exists() || !index.exists() || !first.exists()) {
            throw new LoadException("dictionary " + id + " is incomplete in " + dir);
        }
        try {
            return new Book(id, dir, DictionaryHeader.read(header), readLines(index));
        } catch (IOException e) {
            throw new LoadException("cannot read dictionary " + id, e);
        }
    }

    private static List<String> readLines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = r.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            r.close();
        }
        return lines;
    }

    /** Opens the dictionary at once (reading its folder) and then runs callback, if any. */
    public void open(Dictionary dictionary, Runnable callback) {
        // Runs on the caller's thread. If the dictionary cannot be read, the open one stays and
        // the callback still runs.
        Book b = book(dictionary.getId());
        if (b != null) {
            current = b;
            available = true;
            dirty = true;
        }
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * Brings the record of entry index of the open dictionary into memory, fetching it from the
     * content server first when it is not on the device, then runs callback on the main looper.
     */
    public void openIndex(final int index, final Runnable callback) {
        final Book b = current;
        // With nothing open or the index out of range, the callback runs at once on the caller's
        // thread instead of being posted.
        if (b == null || index < 0 || index >= b.words.size()) {
            if (callback != null) {
                callback.run();
            }
            return;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    record(b, index, false);
                } catch (IOException e) {
                    Log.w(TAG, "entry " + index + " of " + b.id + " is unavailable", e);
                }
                if (callback != null) {
                    main.post(callback);
                }
            }
        });
    }

    /** Closes the open dictionary and forgets everything read; the files stay. */
    public void resetState() {
        // Requests already queued or running still run to the end, but then also report
        // onCancelled, because their captured generation no longer matches.
        generation++;
        current = null;
        books.clear();
        available = false;
        dirty = false;
        synchronized (this) {
            shipped = null;
        }
    }

    /** Reads every record file of the open dictionary that is on the device into memory. */
    public void forceCache() {
        Book b = current;
        if (b == null) {
            return;
        }
        for (int r = 1; r <= b.config.getRecordCount(); r++) {
            File f = new File(b.dir, "REC_" + r);
            // Only files already on the device are read; missing ones are not fetched.
            if (f.exists() && !b.records.containsKey(r)) {
                try {
                    b.records.put(r, readLines(f));
                } catch (IOException e) {
                    Log.w(TAG, "cannot read " + f, e);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // State

    /** Dictionaries are loaded (by a load request or by opening one). */
    public boolean isAvailable() {
        return available;
    }

    /** A record file or sound is being fetched from the content server. */
    public boolean isUpdating() {
        return fetching.get() > 0;
    }

    /** Loaded, with a dictionary open. */
    public boolean isReady() {
        return available && current != null;
    }

    /** A dictionary was opened since the last reset. */
    public boolean isDirty() {
        return dirty;
    }

    /** A request is running. */
    public boolean isPending() {
        return pending;
    }

    /** The share of the open dictionary's record files on the device in percent, -1 with none open. */
    public int getUpdateState() {
        Book b = current;
        if (b == null) {
            return -1;
        }
        int total = b.config.getRecordCount();
        // Avoids division by zero. Integer division rounds down: 3 records with 1 missing gives
        // 66.
        if (total == 0) {
            return 100;
        }
        return 100 * (total - missingRecords(b).size()) / total;
    }

    public PageSize getDictionaryStatus() {
        Book b = current;
        if (b == null) {
            return PageSize.NONE;
        }
        return missingRecords(b).isEmpty() ? PageSize.FULL : PageSize.PARTIAL;
    }

    /** Every record file of the open dictionary is on the device. */
    public boolean isCached() {
        Book b = current;
        return b != null && missingRecords(b).isEmpty();
    }

    /** The open dictionary is a limited edition (HEADER edition=limited) of a paid one. */
    public boolean needsUpgrade() {
        Book b = current;
        return b != null && "limited".equalsIgnoreCase(b.header.get("edition"));
    }

    // ---------------------------------------------------------------------------------------
    // The open dictionary

    /** The id of the open dictionary, or "" when none is open. */
    public String getSearchText() {
        Book b = current;
        return b == null ? "" : b.id;
    }

    /** The id of the open dictionary, or null. */
    public String getCurrentKey() {
        Book b = current;
        return b == null ? null : b.id;
    }

    /** The position of the open dictionary in getDictionaries(), or -1. */
    public int getIndex() {
        Book b = current;
        if (b == null) {
            return -1;
        }
        // Each call rebuilds the list, which may read HEADER files from disk.
        Dictionary[] all = getDictionaries();
        for (int i = 0; i < all.length; i++) {
            if (all[i].getId().equals(b.id)) {
                return i;
            }
        }
        return -1;
    }

    private String headerValue(String key) {
        Book b = current;
        return b == null ? null : b.header.get(key);
    }

    /** The title of the open dictionary ("English → Spanish"), or null. */
    public String getName() {
        return headerValue("title");
    }

    public int getVersion() {
        Book b = current;
        return b == null ? -1 : b.header.getVersion();
    }

    public int getRevision() {
        Book b = current;
        return b == null ? -1 : b.header.getRevision();
    }

    /** "version.revision" of the open dictionary, or null. */
    public String getCurrentRevision() {
        Book b = current;
        return b == null ? null : b.header.getVersionName();
    }

    /** The version the content server reported for the open dictionary, or null. */
    public String getLatestTag() {
        Book b = current;
        return b == null ? null : PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_LATEST_VERSION + b.id, null);
    }

    public String getPrimaryLanguage() {
        return headerValue("language");
    }

    /** The locale of the open dictionary as a language tag ("en-US"). */
    public String getNewFormatLanguage() {
        return headerValue("locale");
    }

    public String getAlternate1() { return headerValue("alternate1"); }

    public String getAlternate2() { return headerValue("alternate2"); }

    public String getAlternate3() { return headerValue("alternate3"); }

    public String getAlternate4() { return headerValue("alternate4"); }

    public String getAlternate5() { return headerValue("alternate5"); }

    public String getAlternate6() { return headerValue("alternate6"); }

    public String getAlternate7() { return headerValue("alternate7"); }

    public String getAlternate8() { return headerValue("alternate8"); }

    public String getAlternate9() { return headerValue("alternate9"); }

    public String getAlternate10() { return headerValue("alternate10"); }

    /** The id of the dictionary to try when a word is not in the open one (the reverse one). */
    public String getFallback() {
        return headerValue("fallback");
    }

    /** The description of the open dictionary. */
    public String getMeta() {
        return headerValue("description");
    }

    public DictionaryConfig getConfig() {
        Book b = current;
        return b == null ? null : b.config;
    }

    public DictionaryHeader getIndexHeader() throws DictionaryException {
        Book b = current;
        if (b == null) {
            throw new DictionaryException("no dictionary is open");
        }
        return b.header;
    }

    /** The state of the open dictionary's record files: records, entries, downloaded, bytes. */
    public DictionaryHeader getDataHeader() throws DictionaryException {
        Book b = current;
        if (b == null) {
            throw new DictionaryException("no dictionary is open");
        }
        DictionaryHeader h = new DictionaryHeader();
        h.put("id", b.id);
        h.put("records", String.valueOf(b.config.getRecordCount()));
        h.put("entries", String.valueOf(b.config.getEntryCount()));
        long bytes = 0;
        int present = 0;
        for (String name : b.config.getRecordFiles()) {
            File f = new File(b.dir, name);
            if (f.exists()) {
                present++;
                bytes += f.length();
            }
        }
        h.put("downloaded", String.valueOf(present));
        h.put("bytes", String.valueOf(bytes));
        return h;
    }

    /** The CRC-32 of the open dictionary's index (REC_0) in hex, or null. */
    public String getChecksum() {
        Book b = current;
        if (b == null) {
            return null;
        }
        CRC32 crc = new CRC32();
        for (String w : b.words) {
            crc.update(w.getBytes(StandardCharsets.UTF_8));
            // Each headword is followed by '\n', so the value equals the CRC of a REC_0 whose
            // every line ends in '\n'. Hex without leading zeros.
            crc.update('\n');
        }
        return Long.toHexString(crc.getValue());
    }

    /** The name of the open dictionary, which the payment page is told, or null. */
    public String getSourceUrl() {
        Book b = current;
        return b == null ? null : b.header.getName();
    }

    /** The folder of the open dictionary (ends with '/'), or null. */
    public String getCurrentPath() {
        Book b = current;
        return b == null ? null : b.dir.getPath() + "/";
    }

    /** The folder name of the open dictionary, or null. */
    public String getFileName() {
        Book b = current;
        return b == null ? null : b.dir.getName();
    }

    /** The HEADER file of the open dictionary, or null. */
    public String getDictionaryPath() {
        Book b = current;
        return b == null ? null : new File(b.dir, "HEADER").getPath();
    }

    /** The index file (REC_0) of the open dictionary, or null. */
    public String getIndexPath() {
        Book b = current;
        return b == null ? null : new File(b.dir, "REC_0").getPath();
    }

    /** The first record file (REC_1) of the open dictionary, or null. */
    public String getDataPath() {
        Book b = current;
        return b == null ? null : new File(b.dir, "REC_1").getPath();
    }

    /** The number of entries of the open dictionary. */
    public int getCount() {
        Book b = current;
        return b == null ? 0 : b.words.size();
    }

    /** The largest number of entries among the loaded dictionaries. */
    public int getMaxCount() {
        int max = 0;
        for (Book b : books.values()) {
            max = Math.max(max, b.words.size());
        }
        return max;
    }

    /** The headword of entry index of the open dictionary, or null. */
    public String getWordAt(int index) {
        Book b = current;
        if (b == null || index < 0 || index >= b.words.size()) {
            return null;
        }
        return b.words.get(index);
    }

    /** The headword of entry position (as a list shows it), or null. */
    public String getName(int position) {
        return getWordAt(position);
    }

    /** The section label of entry position: the upper-case first letter of its headword. */
    public String getLabel(int position) {
        String w = getWordAt(position);
        if (w == null || w.isEmpty()) {
            return null;
        }
        // Takes the first code point, so a surrogate pair stays whole; it is upper-cased in the
        // default locale.
        return w.substring(0, w.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());
    }

    /** The record of entry index of the open dictionary is in memory. */
    public boolean isLoadedAt(int index) {
        Book b = current;
        return b != null && index >= 0 && b.records.containsKey(b.config.recordOf(index));
    }

    /** The record file of entry index of the open dictionary is on the device. */
    public boolean isDownloadedAt(int index) {
        Book b = current;
        return b != null && index >= 0 && new File(b.dir, b.config.fileOf(index)).exists();
    }

    /** The open dictionary has the word (type 2 lookup: exact, else a headword starting with it). */
    public boolean isValidQuery(String text) {
        Book b = current;
        return b != null && find(b, text, 2) >= 0;
    }

    /**
     * The entry of text in b, ignoring case and surrounding blanks: the exact headword, or for
     * any type but 1 the first headword that starts with text. -1 when there is none.
     */
    private static int find(Book b, String text, int type) {
        if (text == null) {
            return -1;
        }
        String t = text.trim();
        if (t.isEmpty()) {
            return -1;
        }
        // Every headword is tried for an exact match before any prefix match, so "cat" finds "cat"
        // even when "catalog" comes earlier in the index.
        for (int i = 0; i < b.words.size(); i++) {
            if (b.words.get(i).trim().equalsIgnoreCase(t)) {
                return i;
            }
        }
        if (type != 1) {
            for (int i = 0; i < b.words.size(); i++) {
                String w = b.words.get(i).trim();
                // Compares case-insensitively from the start; a headword shorter than the text
                // never matches.
                if (w.regionMatches(true, 0, t, 0, t.length())) {
                    return i;
                }
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    /** Runs the request for url on the background thread; its events come on the main looper. */
    public void execute(final String url) {
        pending = true;
        // Captured at submit time; runRequest compares it after the work to detect a reset in
        // between.
        final int gen = generation;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                runRequest(url, gen);
            }
        });
    }

    private void runRequest(final String url, int gen) {
        post(new Event() {
            public void deliver(DictionaryListener l) {
                l.onStarted();
            }
        });
        try {
            if (url == null) {
                failed(null);
            } else if (url.startsWith(LOAD_PREFIX)) {
                loadAll(url.substring(LOAD_PREFIX.length()));
            } else if (isResource(url)) {
                loadResource(url);
            } else {
                loadEntry(url);
            }
        } catch (RuntimeException e) {
            error(e);
        }
        // Events already posted are not withdrawn; onCancelled comes after them and before
        // onFinished.
        if (gen != generation) {
            post(new Event() {
                public void deliver(DictionaryListener l) {
                    l.onCancelled();
                }
            });
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before onFinished, so the listener sees isPending() false. The flag is
                // shared by all requests, so the first to finish clears it.
                pending = false;
                DictionaryListener l = listener;
                if (l != null) {
                    l.onFinished();
                }
            }
        });
    }

    private interface Event {
        void deliver(DictionaryListener l);
    }

    private void post(final Event e) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read at delivery time: one set meanwhile receives the event, and
                // with none set the event is dropped.
                DictionaryListener l = listener;
                if (l != null) {
                    e.deliver(l);
                }
            }
        });
    }

    private void failed(final String url) {
        post(new Event() {
            public void deliver(DictionaryListener l) {
                l.onUrlFailed(url);
            }
        });
    }

    private void error(final Throwable t) {
        post(new Event() {
            public void deliver(DictionaryListener l) {
                l.onError(t);
            }
        });
    }

    /** Loads every shipped dictionary from folder dir (the storage folder when empty). */
    private void loadAll(String dir) {
        // "load:" with nothing after it reads from the storage folder.
        File base = dir.isEmpty() ? null : new File(dir);
        boolean any = false;
        for (DictionaryHeader h : shippedHeaders().values()) {
            String id = h.getId();
            File folder = base != null ? new File(base, FolderNameEncoder.encode(id)) : folderOf(id);
            try {
                books.put(id, readBook(id, folder));
                any = true;
            } catch (LoadException e) {
                // A dictionary that fails is reported but does not stop the others.
                error(e);
            }
        }
        if (!any) {
            error(new LoadException("no dictionary could be loaded from " + (base != null ? base : root)));
            return;
        }
        Book open = current;
        // Keeps the open dictionary if it loaded again; otherwise picks the last opened one
        // (setting LastOpenDict), else the lowest id, else any loaded one.
        if (open == null || !books.containsKey(open.id)) {
            String last = PreferenceManager.getDefaultSharedPreferences(context).getString("LastOpenDict", null);
            open = last != null ? books.get(last) : null;
            if (open == null) {
                // There is at least one shipped header here, since some dictionary loaded.
                open = books.get(shippedHeaders().keySet().iterator().next());
            }
            if (open == null) {
                open = books.values().iterator().next();
            }
            current = open;
        }
        dirty = true;
        available = true;
        // Asks the content server for the versions it has, once the load has been reported.
        final List<String> ids = new ArrayList<>(books.keySet());
        // Queued on the same single worker, so this runs only after the current request has ended.
        // The first server failure stops the checks for the remaining ids.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                for (String id : ids) {
                    try {
                        fetchRemoteHeader(id);
                    } catch (IOException e) {
                        Log.i(TAG, "content server not reached for " + id + ": " + e.getMessage());
                        return;
                    }
                }
            }
        });
    }

    private void loadEntry(String url) {
        QueryUrl q = QueryUrl.parse(url);
        // An empty path means the open dictionary.
        String id = q.getPath().isEmpty() ? getCurrentKey() : q.getPath();
        Book b = id == null ? null : book(id);
        if (b == null) {
            failed(url);
            return;
        }
        if (q.getQuery() == null) {
            // "<id>" alone opens the dictionary.
            current = b;
            available = true;
            dirty = true;
            final String opened = b.id;
            post(new Event() {
                public void deliver(DictionaryListener l) {
                    l.onUrlLoaded(opened);
                }
            });
            return;
        }
        QueryParams p = QueryParams.parse(q.getQuery());
        int index = p.getIndex();
        // An idx in the address wins over txt; only a negative index leads to a lookup by text.
        if (index < 0) {
            index = find(b, p.getText(), p.getType());
        }
        // An idx past the last entry fails the same way as a word that is not found.
        if (index < 0 || index >= b.words.size()) {
            failed(url);
            return;
        }
        final int found = index;
        // Posted before the record is read, so the listener hears the index even when the article
        // then fails.
        post(new Event() {
            public void deliver(DictionaryListener l) {
                l.onIndexFound(found);
            }
        });
        String article;
        try {
            article = record(b, index, true);
        } catch (IOException e) {
            // A failed fetch is reported twice, as onError and then as onUrlFailed.
            error(e);
            failed(url);
            return;
        }
        if (article == null || article.trim().isEmpty()) {
            failed(url);
            return;
        }
        // The address names the entry by index, so reopening it needs no lookup: a typ=1 lookup
        // that lands on entry 42 gives "<id>?typ=1&idx=42"; a negative type is written as 2.
        final String address = b.id + "?typ=" + (p.getType() < 0 ? 2 : p.getType()) + "&idx=" + index;
        final String data = article;
        final DictionaryHeader header = b.header;
        final String file = b.config.fileOf(index);
        // Posted before onLoaded, so a DictionaryCallback already holds this address when the
        // article arrives.
        post(new Event() {
            public void deliver(DictionaryListener l) {
                l.onUrlLoaded(address);
            }
        });
        post(new Event() {
            public void deliver(DictionaryListener l) {
                // Counted on the main thread at delivery, and only while a listener is set.
                SessionStats.getInstance(context).addArticle();
                l.onLoaded(data, header, file);
            }
        });
    }

    /** The article of entry index, reading (and if needed fetching) its record file. */
    private String record(Book b, int index, boolean events) throws IOException {
        int r = b.config.recordOf(index);
        List<String> lines = b.records.get(r);
        if (lines == null) {
            String name = b.config.fileOf(index);
            File f = new File(b.dir, name);
            if (!f.exists()) {
                fetch(b.id, name, events);
            }
            lines = readLines(f);
            // The whole record file stays in memory until resetState clears the books.
            b.records.put(r, lines);
        }
        int line = b.config.lineOf(index);
        // A line past the end of the record file gives null, which loadEntry reports as not found.
        return line < lines.size() ? lines.get(line) : null;
    }

    /** A resource address: its query has the token "data", or it names a sound file. */
    private static boolean isResource(String url) {
        QueryUrl q = QueryUrl.parse(url);
        if (q.getQuery() != null) {
            // Only a whole query token "data" counts, in any case; "data=1" does not.
            for (String tok : q.getQuery().split("&")) {
                if (tok.equalsIgnoreCase("data")) {
                    return true;
                }
            }
        }
        // A path ending in .wav, .mp3 or .ogg counts as a resource even without "?data".
        return DictionaryCallback.soundType(q.getPath()) != DictionaryCallback.SOUND_UNKNOWN;
    }

    private void loadResource(String url) {
        String path = QueryUrl.parse(url).getPath();
        String id;
        String name;
        int slash = path.indexOf('/');
        if (slash >= 0) {
            id = path.substring(0, slash);
            // Only the part after the last '/' names the file: "en/sounds/cat.mp3" reads "cat.mp3"
            // from the folder of "en".
            name = path.substring(path.lastIndexOf('/') + 1);
        } else {
            id = getCurrentKey();
            name = path;
        }
        if (id == null || name.isEmpty() || book(id) == null) {
            failed(url);
            return;
        }
        File f = new File(folderOf(id), name);
        try {
            if (!f.exists()) {
                fetch(id, name, true);
            }
            final byte[] bytes = readBytes(f);
            final String resource = name;
            post(new Event() {
                public void deliver(DictionaryListener l) {
                    l.onResourceLoaded(resource, bytes.length, new ByteArrayInputStream(bytes));
                }
            });
        } catch (IOException e) {
            error(e);
            failed(url);
        }
    }

    private static byte[] readBytes(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            // Sized from the file length (an int, so at most 2 GiB); a shorter read is trimmed by
            // the copy below.
            byte[] bytes = new byte[(int) f.length()];
            int off = 0;
            int n;
            while (off < bytes.length && (n = in.read(bytes, off, bytes.length - off)) > 0) {
                off += n;
            }
            return off == bytes.length ? bytes : Arrays.copyOf(bytes, off);
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------------------------------
    // The content server

    /** The base address of the content server (setting {@link #PREF_SERVER_URL}); ends with '/'. */
    public String getServerUrl() {
        String base = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_SERVER_URL, DEFAULT_SERVER_URL);
        // A blank setting also falls back to the default.
        if (base == null || base.trim().isEmpty()) {
            base = DEFAULT_SERVER_URL;
        }
        return base.endsWith("/") ? base : base + "/";
    }

    /**
     * Asks the content server for one file of dictionary id with method (GET or HEAD); the
     * connection answered 200, else it is closed and an IOException thrown.
     */
    private HttpURLConnection connect(String id, String file, String method) throws IOException {
        // The id is encoded the same way as the local folder name.
        URL url = new URL(getServerUrl() + FolderNameEncoder.encode(id) + "/" + file);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(CONNECT_TIMEOUT);
            c.setReadTimeout(READ_TIMEOUT);
            // getResponseCode sends the request; any answer other than 200 closes the connection
            // and becomes an IOException.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
            }
            return c;
        } catch (IOException e) {
            c.disconnect();
            throw e;
        }
    }

    /** The files of names that are not in dir. */
    private static List<String> missing(File dir, List<String> names) {
        List<String> missing = new ArrayList<>();
        for (String name : names) {
            if (!new File(dir, name).exists()) {
                missing.add(name);
            }
        }
        return missing;
    }

    /** The record files of b that are not on the device. */
    private static List<String> missingRecords(Book b) {
        return missing(b.dir, b.config.getRecordFiles());
    }

    /**
     * The files of dictionary id: its record files REC_1 ... REC_n, then the sounds its HEADER
     * lists (key sounds, comma-separated). Empty when the dictionary cannot be read.
     */
    public List<String> getFiles(String id) {
        Book b = book(id);
        if (b == null) {
            return Collections.emptyList();
        }
        List<String> files = b.config.getRecordFiles();
        String sounds = b.header.get("sounds");
        if (sounds != null) {
            for (String s : sounds.split(",")) {
                if (!s.trim().isEmpty()) {
                    files.add(s.trim());
                }
            }
        }
        return files;
    }

    /** The files of getFiles(id) that are not on the device. */
    public List<String> getMissingFiles(String id) {
        return missing(folderOf(id), getFiles(id));
    }

    /** The size the content server gives for a file of dictionary id (HEAD), -1 when unknown. */
    public long getRemoteSize(String id, String file) throws IOException {
        HttpURLConnection c = connect(id, file, "HEAD");
        try {
            // -1 when the server sends no length.
            return c.getContentLengthLong();
        } finally {
            c.disconnect();
        }
    }

    /**
     * Reads the HEADER of dictionary id on the content server and records its version as the
     * dictionary's latest version.
     */
    public DictionaryHeader fetchRemoteHeader(String id) throws IOException {
        HttpURLConnection c = connect(id, "HEADER", "GET");
        try {
            DictionaryHeader h = DictionaryHeader.read(c.getInputStream());
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString(PREF_LATEST_VERSION + id, h.getVersionName()).apply();
            return h;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Fetches one file of dictionary id from the content server into its folder (a file it
     * replaces is moved to the backup folder). With events, the running request hears
     * onDownloadStarted, onProgress and onDownloadFinished. A fetched HEADER or REC_0 makes the
     * engine read the dictionary again.
     */
    public void fetch(String id, String file, boolean events) throws IOException {
        File dir = folderOf(id);
        dir.mkdirs();
        File tmpDir = new File(getTempPath());
        tmpDir.mkdirs();
        // Prefixed with the encoded id so the same file name from two dictionaries does not
        // collide.
        File tmp = new File(tmpDir, FolderNameEncoder.encode(id) + "_" + file + ".part");
        // Raised before connecting and lowered in finally, so isUpdating covers failed fetches too
        // and counts fetches running at once.
        fetching.incrementAndGet();
        HttpURLConnection c = null;
        try {
            c = connect(id, file, "GET");
            final long length = c.getContentLengthLong();
            if (events) {
                postEngine(new EngineEvent() {
                    public void deliver(EngineListener l) {
                        l.onDownloadStarted();
                    }
                });
            }
            InputStream in = c.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            long done = 0;
            try {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    if (events) {
                        final long soFar = done;
                        // One progress event for each read, of at most 16 KiB.
                        postEngine(new EngineEvent() {
                            public void deliver(EngineListener l) {
                                l.onProgress(soFar, length);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // With an unknown length (-1) no check is made. A short body throws before the
            // destination is touched.
            if (length >= 0 && done != length) {
                throw new IOException("incomplete " + file + " of " + id + ": " + done + " of " + length);
            }
            File dest = new File(dir, file);
            if (dest.exists()) {
                File backup = new File(getBackupPath(), FolderNameEncoder.encode(id));
                backup.mkdirs();
                File old = new File(backup, file);
                old.delete();
                if (!dest.renameTo(old)) {
                    dest.delete();
                }
            }
            if (!tmp.renameTo(dest)) {
                throw new IOException("cannot move " + tmp + " to " + dest);
            }
            com.fenlerel.msdict.viewer.CacheManager.getInstance(context).add(dest.getPath());
            // Only HEADER and REC_0 change what a book holds; record files are read on demand.
            if (file.equals("HEADER") || file.equals("REC_0")) {
                reload(id);
            }
            // onDownloadFinished comes only after a success; a failed fetch posts no finish.
            if (events) {
                postEngine(new EngineEvent() {
                    public void deliver(EngineListener l) {
                        l.onDownloadFinished();
                    }
                });
            }
        } finally {
            // Always runs; after a successful move the temp file no longer exists.
            tmp.delete();
            if (c != null) {
                c.disconnect();
            }
            fetching.decrementAndGet();
        }
    }

    /** Reads dictionary id again after its HEADER or index changed, keeping it open if it was. */
    private void reload(String id) {
        Book old = books.get(id);
        try {
            Book b = readBook(id, folderOf(id));
            books.put(id, b);
            // Compared by identity, so current changes only if it was this very book.
            if (old != null && current == old) {
                current = b;
            }
        } catch (LoadException e) {
            // Incomplete while an update is being fetched; read on next use.
            books.remove(id);
            if (old != null && current == old) {
                current = null;
            }
        }
    }

    private interface EngineEvent {
        void deliver(EngineListener l);
    }

    private void postEngine(final EngineEvent e) {
        main.post(new Runnable() {
            @Override
            public void run() {
                EngineListener l = engineListener;
                if (l != null) {
                    e.deliver(l);
                }
            }
        });
    }
}
