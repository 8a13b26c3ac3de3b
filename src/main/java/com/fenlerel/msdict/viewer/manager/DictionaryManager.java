/*
 * Wraps one DictionaryEngine in a process-wide singleton. Most methods pass straight through to
 * it, and a small queue runs CacheManager requests one at a time on the main looper. enqueue links
 * a manager onto the pending list through its next field, and QueueRunner moves the list head into
 * current and calls engine.execute with its URL. Engine callbacks reach ListenerForwarder, which
 * relays them to current; on onFinished it clears current and posts the runner again for the next
 * pending manager. Static helpers read the idx and txt parts of lookup URLs, and lookup chooses
 * between one or two dictionaries before starting MainActivity with either a dictionary search
 * intent or a plain search intent.
 */
package com.fenlerel.msdict.viewer.manager;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fenlerel.PopupManager;
import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.format.DictionaryHeader;
import com.fenlerel.msdict.engine.DictionaryException;
import com.fenlerel.msdict.engine.format.DictionaryConfig;
import com.fenlerel.msdict.engine.format.io.FileUtils;
import com.fenlerel.msdict.engine.format.query.QueryBuilder;
import com.fenlerel.msdict.engine.format.query.QueryParams;
import com.fenlerel.msdict.engine.format.query.QueryUrl;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.licensing.LicenseManager;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.util.LanguageUtils;
import com.fenlerel.msdict.util.VersionUtils;
import com.fenlerel.msdict.viewer.Dictionary;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DictionaryManager {



    /**
     * Returns the engine's array as is; pickDictionary, tryLookup and lookup index straight into
     * it, so they assume it holds at least one entry.
     */
    public Dictionary[] getDictionaries() {
        return engine.getDictionaries();
    }

    public DictionaryEngine.PageSize getDictionaryStatus() {
       return engine.getDictionaryStatus();
    }

    public boolean hasDictionary(String dictionary) {
        return engine.hasDictionary(dictionary);
    }

    public interface Callback {
        void onFinished();
    }

    /**
     * Created lazily by getInstance without synchronization; the first caller's Context is the one
     * whose application context the engine keeps.
     */
    static DictionaryManager instance;

    /**
     * current is the manager whose URL the engine is running, or null when idle; pending heads a
     * singly linked list chained through next, newest first.
     */
    protected CacheManager current, pending;

    /**
     * The same object is passed to the engine as both of its listeners, and QueueRunner reinstalls
     * it before every execute.
     */
    final ListenerForwarder forwarder = new ListenerForwarder();

    /**
     * Every callback goes to current alone; when no request is current, callbacks are dropped,
     * except onError, which prints the stack trace instead.
     */
    class ListenerForwarder implements DictionaryListener, DictionaryEngine.EngineListener {

        @Override
        public void onStarted() {
            if (current != null) {
                current.onStarted();
            }
        }

        @Override
        public void onIndexFound(int index) {
            if (current != null) {
                current.onIndexFound(index);
            }
        }

        @Override
        public void onCancelled() {
            if (current != null) {
                current.onCancelled();
            }
        }

        @Override
        public void onLoaded(String data, DictionaryHeader config, String filename) {
            if (current != null) {
                current.onLoaded(data, config, filename);
            }
        }

        @Override
        public void onUrlLoaded(String url) {
            if (current != null) {
                current.onUrlLoaded(url);
            }
        }

        @Override
        public void onResourceLoaded(String name, int length, InputStream contentStream) {
            if (current != null) {
                current.onResourceLoaded(name, length, contentStream);
            }
        }

        @Override
        public void onUrlFailed(String url) {
            if (current != null) {
                current.onUrlFailed(url);
            }
        }

        /**
         * current is cleared only after it has been notified, so QueueRunner's check sees an idle
         * queue. The next pending manager starts on a later main-loop turn through the posted
         * runner, not inside this engine callback.
         */
        @Override
        public void onFinished() {
            if (current != null) {
                current.onFinished();
                current = null;
            }
            if (pending != null) {
                handler.removeCallbacks(dispatcher);
                handler.post(dispatcher);
            }
        }

        @Override
        public void onDownloadStarted() {
            if (current != null) {
                current.onDownloadStarted();
            }
        }

        @Override
        public void onDownloadFinished() {
            if (current != null) {
                current.onDownloadFinished();
            }
        }

        @Override
        public void onError(Throwable e) {
            if (current != null) {
                current.onError(e);
            }
            else {
                e.printStackTrace();
            }
        }

        @Override
        public void onProgress(long bytesDownloaded, long contentLength) {
            if (current != null) {
                current.onProgress(bytesDownloaded, contentLength);
            }
        }
    }

    /**
     * initCachePath calls getInstance again; because instance is assigned first, that nested call
     * returns the new object instead of constructing another one.
     */
    public static DictionaryManager getInstance(Context context) {
        if (instance == null) {
            instance = new DictionaryManager(context);
            initCachePath(context);
        }
        return instance;
    }

    /**
     * Bound to the main looper, so the dispatcher always runs on the main thread whichever thread
     * posted it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    Runnable dispatcher = new QueueRunner();
    DictionaryEngine engine;

    DictionaryManager(Context context) {
        // The engine is given the application context rather than the caller's context.
        engine =  new DictionaryEngine(context.getApplicationContext(), forwarder, forwarder);
    }

    /**
     * Takes the head of pending and makes it the running request; requires that no request is
     * current.
     */
    class QueueRunner implements Runnable {

        @Override
        public void run() {
            if (current != null) {
                // Guards against two requests running in the engine at once; a second run of the
                // dispatcher posted while a request is active ends here.
                throw new RuntimeException("OPS");
            }
            current = pending;
            if (current != null) {
                // pending moves past the started manager before execute, so managers enqueued
                // during the run go in front of the remaining ones.
                pending = current.next;
                Log.d("DictionaryManager", "exec: " + current.getUrl());
                // engine.listener is an accessible field; restoring it makes sure this request's
                // callbacks reach current through the forwarder.
                if (engine.listener != forwarder) {
                    engine.listener = forwarder;
                }
                engine.execute(current.getUrl());
            }

        }
    }


    /**
     * Re-enqueueing the running manager does nothing. Any earlier link for the same manager is
     * removed first so the list never holds it twice or forms a cycle. Example: pending A then B,
     * enqueue B gives A alone, then B in front of A.
     */
    public void enqueue(CacheManager manager) {
        if (manager == current) {
            return;
        }
        dequeue(manager);

        // Pushing onto the front means the most recently enqueued manager is served first.
        manager.next = pending;
        pending = manager;

        // While a request runs, onFinished in the forwarder posts the runner later, so nothing is
        // posted here.
        if (current != null) {
            return;
        }


        // Removing any runner already posted keeps only one in the handler queue; a second run
        // arriving while the first request is current would reach the exception in QueueRunner.
        handler.removeCallbacks(dispatcher);
        handler.post(dispatcher);
    }


    /**
     * For the running manager this only drops the reference; the engine is not told. Its later
     * callbacks then find current null and are discarded. Otherwise the list is walked with p
     * trailing c, and the head case updates pending directly.
     */
    public void dequeue(CacheManager manager) {
        if (manager == current) {
            current = null;
            return;
        }
        CacheManager c = pending, p = null;

        while (c != null) {
            if (manager == c) {
                if (p != null) {
                    p.next = c.next;
                } else {
                    pending = c.next;
                }
                break;

            }
            p = c;
            c = c.next;
        }
    }


    public Dictionary findDictionary(String first, String second) {
        return engine.findDictionary(first, second);
    }

    public void forceCache() {
        engine.forceCache();
    }

    /**
     * While needsUpgrade holds, a fixed 366 is returned instead of the engine's count.
     */
    public int getMaxCount() {
        if (needsUpgrade()) {
            return 366;
        }
        return engine.getMaxCount();
    }

    public boolean isAvailable() { return engine.isAvailable(); }

    public boolean isUpdating() { return engine.isUpdating(); }

    public boolean isReady() { return engine.isReady();  }

    public int getUpdateState() { return engine.getUpdateState(); }

    public String getSearchText() { return engine.getSearchText(); }


    public int getIndex() { return engine.getIndex(); }

    public int getVersion() { return engine.getVersion(); }


    public int getRevision() { return engine.getRevision(); }


    public DictionaryHeader getIndexHeader() throws DictionaryException { return engine.getIndexHeader(); }

    public DictionaryHeader getDataHeader() throws DictionaryException { return engine.getDataHeader(); }

    public boolean isDirty() { return engine.isDirty();  }

    public String getLatestTag() { return engine.getLatestTag(); }

    public String getChecksum() { return engine.getChecksum();  }

    public String getSourceUrl() { return engine.getSourceUrl();  }

    public boolean isCached() { return  engine.isCached();   }

    public void resetState() {  engine.resetState();  }

    public void openFirst() { openDictionary(0);  }

    public String getName(int position) {  return engine.getName(position);  }

    public String getLabel(int position) {  return engine.getLabel(position); }

    public int getCount() {  return engine.getCount(); }

    public DictionaryConfig getConfig() {  return engine.getConfig(); }

    public String getMeta() {  return engine.getMeta();  }

    public String getFilePath() {  return engine.getFilePath(); }

    public int getStorageLocation(Context context) { return engine.getStorageLocation(context); }

    public String getWordAt(int index) { return engine.getWordAt(index);  }

    /**
     * Looks up the singleton again through the engine's context and asks it whether the new format
     * applies, choosing the engine's new-format language in that case.
     */
    public String getPrimaryLanguage() {
        if (getInstance(engine.context).isNewFormat()) {
            return engine.getNewFormatLanguage();
        }
        else {
            return engine.getPrimaryLanguage();
        }
    }

    public String getAlternate1() {  return engine.getAlternate1(); }

    public String getAlternate2() {  return engine.getAlternate2();  }

    public String getAlternate3() {  return engine.getAlternate3(); }

    public String getAlternate4() {  return engine.getAlternate4(); }

    public String getAlternate5() {  return engine.getAlternate5();  }

    public String getAlternate6() {  return engine.getAlternate6();  }

    public String getAlternate7() {  return engine.getAlternate7(); }

    public String getAlternate8() {  return engine.getAlternate8(); }

    public String getAlternate9() {  return engine.getAlternate9();  }

    public String getAlternate10() {  return engine.getAlternate10(); }

    /**
     * True when any of the ten alternate slots is non-null; each check is a separate engine call,
     * stopping at the first non-null one.
     */
    public boolean hasAlternates() {
        return (getAlternate1() != null || getAlternate2() != null || getAlternate3() != null || getAlternate4() != null ||
            getAlternate5() != null || getAlternate6() != null || getAlternate7() != null || getAlternate8() != null ||
            getAlternate9() != null || getAlternate10() != null);
    }

    public String getFallback() {  return engine.getFallback(); }

    /**
     * A new-format install never needs an upgrade, whatever the engine reports.
     */
    public boolean needsUpgrade() {return engine.needsUpgrade() && !this.isNewFormat();}

    /**
     * Compares the version code stored by saveCacheVersion (default -1) with the running app's
     * code. Example: stored 120 with app 120 gives true; after an update to 121 it gives false
     * until saved again. With nothing stored, -1 stays below the version code, so it is false.
     */
    public static boolean isCacheVersionDirty(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        return settings.getInt("PREFKEY_DIRTY_CACHE_VERSION", -1) >= DeviceUtils.getVersionCode(context);
    }

    public boolean isUpToDate() {   return !needsUpgrade();  }

    /**
     * Both conditions are needed: the app must report new-format support and the installed version
     * must be at least 17980.
     */
    public boolean isNewFormat() {
        Context context = engine.getContext();

        int versionCode = VersionUtils.getInstalledVersion(context);

        return MSDictApp.supportsNewFormat(context) && versionCode >= 17980;
    }


    public boolean isLoadedAt(int index) { return engine.isLoadedAt(index); }


    /**
     * Returns false for null. It matches only "&idx=", so an idx that opens the query after "?" is
     * not counted.
     */
    private static boolean hasIndexParam(String url) {
        return url != null && url.contains("&idx=");
    }

    /**
     * The file path is read after resetState, so it is whatever path the reset engine reports. The
     * download prompt is enabled again and the cache path recomputed only when a context is given.
     */
    public static void clearData(Context context) {
        DictionaryEngine engine = getInstance(context).engine;
        engine.resetState();

        String path = engine.getFilePath();
        if (path != null) {
            FileUtils.delete(path);
        }
        if (context != null) {
            PopupManager.setDownloadPromptSuppressed(context, false);
            initCachePath(context);
        }
    }

    /**
     * Stores the running version code, which makes isCacheVersionDirty true until the app's
     * version code grows; apply writes the preference in the background.
     */
    public static void saveCacheVersion(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();

        editor.putInt("PREFKEY_DIRTY_CACHE_VERSION", DeviceUtils.getVersionCode(context));
        editor.apply();
    }

    /**
     * A custom storage path gets "/Mobile Systems/" and the package name appended; for example
     * "/sdcard/x" and package "a.b" give "/sdcard/x/Mobile Systems/a.b". Without one, storage
     * location 0 is chosen when external storage is mounted and 1 otherwise.
     */
    private static void initCachePath(Context context) {

        DictionaryEngine engine = getInstance(context).engine;

        String customPath = MSDictApp.getCustomStoragePath();

        if (customPath != null) {
            engine.setCachePath(customPath + "/Mobile Systems/" + context.getPackageName());
        }
        else {
            engine.setStorageLocation(context, Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? 0 : 1);
        }
    }

    /**
     * Returns true at the first dictionary whose latest version is known and differs from its
     * version, ignoring case; each dictionary's getVersion must be non-null for the comparison.
     */
    public boolean hasPendingUpdate() {
        for (Dictionary dict : getDictionaries()) {
            if (dict.getLatestVersion() != null && !dict.getVersion().equalsIgnoreCase(dict.getLatestVersion())) {
                return true;
            }
        }
        return false;
    }

    public boolean isDownloadedAt(int index) { return engine.isDownloadedAt(index);}

    public String getName() {
        return engine.getName();
    }


    public String getCurrentPath() {
       return engine.getCurrentPath();
    }

    public String getCurrentKey() {
        return engine.getCurrentKey();
    }

    public String getCurrentRevision() {
        return engine.getCurrentRevision();
    }

    public boolean isPending() {
        return engine.isPending();
    }

    public String getIndexPath() {
        return engine.getIndexPath();
    }

    public String getDataPath() {
        return engine.getDataPath();
    }

    public String getFileName() {
        return engine.getFileName();
    }

    public String getDictionaryPath() {
        return engine.getDictionaryPath();
    }



    public String getTempPath() {
        return engine.getTempPath();
    }

    public String getBackupPath() {
        return engine.getBackupPath();
    }

    /**
     * Everything after the first "idx=" is parsed as an integer, so idx must be the last
     * parameter. Example: "d?txt=a&idx=12" gives 12, while "d?idx=12&x=1" makes Integer.valueOf
     * throw NumberFormatException. It returns -1 when idx is absent.
     */
    public static int parseIndex(String url) {
        String key = "idx=";
        int idx = url.indexOf(key);
        if (idx != -1) {
            String part = url.substring(idx + key.length());
            return Integer.valueOf(part);
        }
        return -1;
    }


    /**
     * Splits the URL with QueryUrl, parses its query with QueryParams and asks the engine about
     * the index found there.
     */
    public static boolean isWordDownloaded(Context context, String url) {
        QueryUrl parsed = QueryUrl.parse(url);
        QueryParams params = QueryParams.parse(parsed.getQuery());
        return getInstance(context).isDownloadedAt(params.getIndex());
    }

    public static boolean isWordLoaded(Context context, String url) {
        QueryUrl parsed = QueryUrl.parse(url);
        QueryParams params = QueryParams.parse(parsed.getQuery());
        return getInstance(context).isLoadedAt(params.getIndex());
    }

    /**
     * Three cases. A null URL runs the callback at once. A URL carrying &idx= is checked directly
     * and runs the callback only if that index is not downloaded. Any other URL is queued so the
     * engine can find the index first.
     */
    public static void openWordIfAvailable(final Context context, final String url, final Runnable callback) {
        if (url != null) {
            if (!hasIndexParam(url)) {
                CacheManager manager = new CacheManager(url) {
                    @Override
                    protected Context getContext() {
                        return context;
                    }

                    @Override
                    public void onIndexFound(int index) {
                        recordIndexResult(context, url, index);
                    }

                    // Replaces everything from the last "&txt=" with "&idx=" plus the found index.
                    // Example: "d?x=1&txt=cat" with index 42 becomes "d?x=1&idx=42". With no
                    // "&txt=", joinedUrl stays null and the callback is skipped.
                    private void recordIndexResult(Context context, String url, int index) {
                        if (url != null) {
                            String markerStart = "&txt=";
                            String joinedUrl = null;
                            int pos = url.lastIndexOf(markerStart);
                            if (pos != -1) {
                                String base = url.substring(0, pos);
                                joinedUrl = base + "&idx=" + index;
                            }
                            if (callback != null && joinedUrl != null && !DictionaryManager.isWordDownloaded(context, joinedUrl)) {
                                callback.run();
                            }
                        }
                    }
                };
                DictionaryManager.getInstance(context).enqueue(manager);
            }
            else {
                if (callback != null && !DictionaryManager.isWordDownloaded(context, url)) {
                    callback.run();
                }
            }
        }
        else {
            if (callback != null) {
                callback.run();
            }
        }
    }

    public void openDictionary(int index) {
        this.openAt(index, null);
    }

    /**
     * A null array or an index past the end is ignored silently, and the callback is then never
     * passed to the engine.
     */
    public void openAt(int index, Runnable callback) {

        Dictionary[] map = this.getDictionaries();

        if (map != null && map.length > index) {
            engine.open(map[index], callback);
        }
    }

    public void openIndex(int index, Runnable callback) {
        engine.openIndex(index, callback);
    }

    /**
     * Unlike openWordIfAvailable, this always goes through the queue, with a CacheLookup that
     * reports the caller's context.
     */
    public void openWord(final Context context, final String url, final Runnable callback) {
        this.enqueue(new CacheLookup(url, callback) {
            @Override
            protected Context getContext() {
                return context;
            }
        });
    }

    /**
     * Returns the part before the first "?", or null when there is none, not the whole URL;
     * "d?a=1" gives "d".
     */
    public static String stripQuery(String url) {
        String marker = "?";
        int pos = url.indexOf(marker);
        return pos != -1 ? url.substring(0, pos) : null;    }

    /**
     * Keeps the "?" itself: "d?a=1" gives "?a=1", and a URL without "?" gives null.
     */
    public static String queryPart(String url) {
        String marker = "?";
        int pos = url.indexOf(marker);
        return pos != -1 ? url.substring(pos) : null;
    }

    public boolean isDifferent(String url) {
        return !getSearchText().equals(url);
    }

    public boolean isEnabled() {
        return true;
    }

    public boolean isValidQuery(String url) {
        return engine.isValidQuery(url);
    }

    /**
     * True when the user may use dict: it is free, or the user has premium or a subscription.
     */
    public boolean isPremiumLocked(Context context, Dictionary dict) {
        return (!dict.isPaid() || MSDictApp.isPremium(context) || MSDictApp.hasSubscription(context));
    }

    /**
     * Defaults to the first dictionary. Only with exactly two, and the second usable by this user,
     * is the second chosen, when the saved LastOpenDict is non-empty and differs from the first
     * dictionary's URL.
     */
    private Dictionary pickDictionary(Context context) {
        Dictionary[] dicts = getDictionaries();
        int selectedIdx = 0;
        if (dicts.length == 2 && isPremiumLocked(context, dicts[1])) {
            // Last open.
            String last = PreferenceManager.getDefaultSharedPreferences(context).getString("LastOpenDict", null);
            if (!TextUtils.isEmpty(last) && !last.equals(dicts[0].getUrl())) {
                selectedIdx = 1;
            }
        }
        return dicts[selectedIdx];
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the context may not be an Activity; the two
     * boolean extras are read by MainActivity.
     */
    private void launchMainSearch(Context context, String text) {
        Intent launch = new Intent(context, MainActivity.class);
        launch.setAction(Intent.ACTION_SEARCH);
        launch.putExtra(SearchManager.QUERY, text);
        launch.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        launch.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launch);
    }

    /**
     * Side effect: dictionary i is opened, after a reset, unless the engine's search text already
     * equals its URL, and it stays open. The query is checked only when the engine is both
     * available and dirty; otherwise the result is false.
     */
    private boolean tryLookup(int i, String search) {
        Dictionary[] dicts = getDictionaries();

        if (!dicts[i].getUrl().equals(getSearchText())) {
            resetState();
            openDictionary(i);
        }
        return isAvailable() && isDirty() ? isValidQuery(search) : false;
    }

    /**
     * Builds a data URI of the form "dictionary?query", where the query carries the word and type
     * 2, and sends it to MainActivity with the dictionary search action.
     */
    private void launchSearchActivity(Context context, String dictionary, String word) {

        QueryBuilder query = new QueryBuilder();
        query.setText(word);
        query.setType((byte)2);

        String intentString = dictionary + "?" + query.toString();

        Intent i = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", Uri.parse(intentString),
                context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", true);
        context.startActivity(i);
    }

    /**
     * Starts from the primary language. When notifications are enabled and active today, a
     * non-empty configured language wins, with "auto" meaning the device language. When they are
     * enabled but inactive, a saved language wins if present.
     */
    public String getDefaultDictionary(Context context) {
        String selected = getPrimaryLanguage();
        if (Notificator.isEnabled(context)) {
            if (Notificator.isActive(context, LicenseManager.today())) {
                String key = AppConfig.getDefaultLanguage();
                if (!TextUtils.isEmpty(key)) {
                    if (key.equals("auto")) {
                        selected = LanguageUtils.getDeviceLanguage(context);
                    }
                    else {
                        selected = key;
                    }
                }
            }
            else {
                String saved = LanguageUtils.getSavedLanguage(context);
                if (saved != null) {
                    selected = saved;
                }
            }
        }
        return selected;
    }


    /**
     * With one dictionary, a valid lookup goes to the dictionary search and anything else to the
     * main search. With more, only the first two are tried, and the picked dictionary is kept only
     * where its own lookup succeeded. Otherwise the first successful one is used, the first
     * preferred, and with no success the main search runs.
     */
    public void lookup(Context context, String word) {
        Dictionary dict = pickDictionary(context);
        String dictName = null;
        if (dict != null) {
            dictName = dict.getUrl();
        }
        else {
            dictName = getDictionaries()[0].getUrl();
        }

        if (getDictionaries().length == 1) {
            if (tryLookup(0, word)) {
                launchSearchActivity(context, dictName, word);
            } else {
                launchMainSearch(context, word);
            }
        }
        else {
            // differentDict means the second dictionary was picked. Both lookups always run, so
            // the second dictionary is the one left open. Example: picked second, otherOk false
            // and firstOk true switch to the first.
            boolean differentDict = !getDictionaries()[0].getUrl().equals(dictName);
            boolean firstOk = tryLookup(0, word);
            boolean otherOk = tryLookup(1, word);

            // Keep the picked dictionary only if the lookup succeeded in it.
            if ((differentDict || !firstOk) && (!differentDict || !otherOk)) {
                if (firstOk) {
                    dictName = getDictionaries()[0].getUrl();
                }
                else if (otherOk) {
                    dictName = getDictionaries()[1].getUrl();
                }
                else {
                    dictName = null;
                }
            }

            if (dictName != null) {
                launchSearchActivity(context, dictName, word);
            }
            else {
                launchMainSearch(context, word);
            }
        }
    }

    /**
     * True if any one condition holds: a promo is due for this version and revision while the
     * engine is available; the license has expired; the data is up to date with fewer than 4
     * license days left (3 qualifies); promo is enabled; or a purchase is recorded.
     */
    public boolean shouldShowPromo(@NonNull Context context) {
        SessionStats stats = SessionStats.getInstance(context);
        LicenseManager manager = LicenseManager.getInstance();
        return ((isAvailable() && stats.isPromoDue(getVersion(), getRevision())) ||
                (manager != null && manager.isExpired()) ||
                (manager != null && isUpToDate() && manager.getDaysRemaining() < 4) ||
                MSDictApp.isPromoEnabled(context) ||
                Billing.isPurchased(context));
    }

    /**
     * Downloading the dictionaries for offline use is a premium feature: allowed with premium or
     * a subscription.
     */
    public boolean isDownloadAllowed(Context context) {
        return MSDictApp.isPremium(context) || MSDictApp.hasSubscription(context);
    }

    /**
     * The app's dictionaries mix free and paid ones: the free ones are usable, the paid ones
     * wait for premium.
     */
    public boolean isFreemium() {
        // An empty array or an array of one kind gives false; at least one paid and one free
        // dictionary are needed.
        boolean free = false;
        boolean paid = false;
        for (Dictionary d : getDictionaries()) {
            if (d.isPaid()) {
                paid = true;
            } else {
                free = true;
            }
        }
        return free && paid;
    }

    /**
     * Going premium would unlock something: a dictionary is paid and locked for this user, or
     * the open dictionary is a limited edition.
     */
    public boolean isPremiumPromptDue() {
        // Returns true at the first dictionary that isPremiumLocked rejects, meaning it is paid
        // and the user has neither premium nor a subscription; otherwise the result of
        // needsUpgrade decides.
        Context context = engine.getContext();
        for (Dictionary d : getDictionaries()) {
            if (!isPremiumLocked(context, d)) {
                return true;
            }
        }
        return needsUpgrade();
    }

    /**
     * Dictionary key has to be read into the engine (opened) before its entries can be listed:
     * it is not the open one.
     */
    public boolean needsDownload(String key) {
        // A null key never needs opening.
        return key != null && !key.equals(getCurrentKey());
    }

    /** The ad unit of the open dictionary (HEADER key ad_unit), or null. */
    public String getAdUnitId() {
        // Header read errors are turned into a null result rather than passed on.
        try {
            return getIndexHeader().get("ad_unit");
        } catch (DictionaryException e) {
            return null;
        }
    }

    /**
     * Order is primary language, then the saved language if non-empty, then the device language
     * only if not yet listed, then each non-null alternate from 1 to 10. Only the device language
     * is deduplicated. Example: primary "en", saved "en" and device "de" start the list "en",
     * "en", "de".
     */
    public List<String> getDictionaryList(Context context) {
        List<String> items = new ArrayList<>();
        items.add(getPrimaryLanguage());
        String defaultDic = LanguageUtils.getSavedLanguage(context);
        if (!TextUtils.isEmpty(defaultDic)) {
            items.add(defaultDic);
        }

        String selected = LanguageUtils.getDeviceLanguage(context);

        if (!items.contains(selected)) {
            items.add(selected);
        }

        if (getAlternate1() != null) {
            items.add(getAlternate1());
        }
        if (getAlternate2() != null) {
            items.add(getAlternate2());
        }
        if (getAlternate3() != null) {
            items.add(getAlternate3());
        }
        if (getAlternate4() != null) {
            items.add(getAlternate4());
        }
        if (getAlternate5() != null) {
            items.add(getAlternate5());
        }
        if (getAlternate6() != null) {
            items.add(getAlternate6());
        }
        if (getAlternate7() != null) {
            items.add(getAlternate7());
        }
        if (getAlternate8() != null) {
            items.add(getAlternate8());
        }
        if (getAlternate9() != null) {
            items.add(getAlternate9());
        }
        if (getAlternate10() != null) {
            items.add(getAlternate10());
        }

        return items;
    }

}
