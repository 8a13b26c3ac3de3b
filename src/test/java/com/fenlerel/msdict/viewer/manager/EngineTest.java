/*
 * Exercises DictionaryManager directly against a local ContentServer: the date-to-word mapping of
 * WotdProvider, and fetching records and sounds through the manager's request queue, including
 * after the server goes down. startApp clears the singleton, grants storage, starts the server,
 * stores its URL, builds MainActivity and then calls settle up to 100 times until the manager
 * reports it is available. settle idles the main looper around a short sleep, so background work
 * has a chance to post its results back. stop undoes the server, the cache and the singleton.
 */
package com.fenlerel.msdict.viewer.manager;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.fenlerel.article.ArticleNode;
import com.fenlerel.msdict.data.audio.url.AudioUrl;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.wotd.WordOfTheDay;
import com.fenlerel.msdict.viewer.wotd.WotdListener;
import com.fenlerel.msdict.viewer.wotd.WotdProvider;
import com.fenlerel.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

/** The rules the word of the day and the download rest on: date to word, fetches from the server. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;
    private DictionaryManager dm;

    @Before
    public void startApp() throws Exception {
        // Nulled so that getInstance below returns a manager created in this test, with this
        // test's preferences.
        DictionaryManager.instance = null;
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new ContentServer(new File("stubs/content"), 0);
        server.start();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(DictionaryEngine.PREF_SERVER_URL, server.getBaseUrl()).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        dm = DictionaryManager.getInstance(app);
        // Gives up after 100 settles of at least 50 ms each; the assertions that follow then fail
        // if the manager is still unavailable.
        for (int i = 0; i < 100 && !dm.isAvailable(); i++) settle();
    }

    @After
    public void stop() {
        server.stop();
        com.fenlerel.msdict.viewer.CacheManager.getInstance(app).clear();
        DictionaryManager.instance = null;
    }

    private static void settle() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        Thread.sleep(50);
        ShadowLooper.idleMainLooper();
    }

    /**
     * out[0] receives the title and out[1] the URL. load must return true, and the title must
     * equal the trimmed word at the index parsed from the URL, so the title and the link agree.
     */
    private String wordOf(Calendar day) {
        final String[] out = new String[2];
        assertTrue(WotdProvider.load(new WotdListener() {
            public void onWordLoaded(WordOfTheDay w) { out[0] = w.title; }
            public void onUrlLoaded(String url) { out[1] = url; }
        }, app, day));
        assertEquals(out[0], dm.getWordAt(DictionaryManager.parseIndex(out[1])).trim());
        return out[0];
    }

    @Test
    public void sameWordForSameDateAnotherOnAnotherDate() {
        Calendar morning = Calendar.getInstance();
        morning.set(2024, Calendar.FEBRUARY, 28, 8, 0);
        // A clone, so changing the evening hour leaves morning untouched; both times fall on the
        // same calendar day.
        Calendar evening = (Calendar) morning.clone();
        evening.set(Calendar.HOUR_OF_DAY, 23);
        assertEquals(wordOf(morning), wordOf(evening));
        // every day of a run as long as the word list has its own word
        Set<String> seen = new HashSet<>();
        // Runs dm.getCount() consecutive days. seen.add returns false on a repeat, so any word
        // that comes back within that many days fails the test.
        for (int i = 0; i < dm.getCount(); i++) {
            assertTrue(seen.add(wordOf(morning)));
            morning.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /** Runs a request through the manager's queue and waits for onFinished. */
    private Probe run(String url) throws Exception {
        Probe p = new Probe(url);
        dm.enqueue(p);
        // Waits up to 200 settles for onFinished; the assertion that follows fails if it never
        // comes.
        for (int i = 0; i < 200 && !p.finished; i++) settle();
        assertTrue(p.finished);
        return p;
    }

    private class Probe extends DictionaryCallback {
        boolean finished, notFound;
        String article;
        /**
         * Stays -1 while onSound is never called, and becomes 0 when available() throws.
         */
        int soundBytes = -1;

        Probe(String url) { super(url); }
        protected Context getContext() { return app; }
        public void onResult(String q, ArticleNode node, String dictionary) { article = node.toString(); }
        public void onNotFound(String q) { notFound = true; }
        public void onSound(String source, int type, InputStream in) {
            try { soundBytes = in.available(); } catch (Exception e) { soundBytes = 0; }
        }
        /**
         * super.onFinished runs before the flag is set, so the base class's own handling is kept.
         */
        public void onFinished() { super.onFinished(); finished = true; }
    }

    @Test
    public void recordAndSoundFetchedFromServerAndFailWhenItIsDown() throws Exception {
        String dir = dm.getFilePath();
        // Record file 2 is not shipped, so reading it needs the server.
        assertFalse(new File(dir, "english/REC_2").exists());
        // Taken off the queue once started: the events of its download are dropped.
        Probe gone = new Probe("english?typ=2&idx=25");
        dm.enqueue(gone);
        // runOneTask runs exactly one main-looper task, enough to start the request without
        // letting it finish.
        Shadows.shadowOf(Looper.getMainLooper()).runOneTask(); // starts it
        dm.dequeue(gone);
        // Waits until the started download writes its file, then settles once more, so any dropped
        // events would have had their chance to arrive.
        for (int i = 0; i < 100 && !new File(dir, "english/REC_2").exists(); i++) settle();
        settle();
        assertFalse(gone.finished);
        Probe p = run("english?typ=2&idx=25");
        assertTrue(p.article, p.article.contains("sky"));
        assertTrue(new File(dir, "english/REC_2").exists());
        // The sound URL is resolved against record 3's URL, and the bytes received must equal the
        // size of the stub file.
        String sound = AudioUrl.resolve(AudioUrl.parse("english?typ=2&idx=3"), "cat.wav?data").toString();
        assertEquals(new File("stubs/content/english/cat.wav").length(), run(sound).soundBytes);

        server.stop();
        // With the server down, a record not on disk reports notFound and no file is written.
        assertTrue(run("spanish?typ=2&idx=25").notFound);
        assertFalse(new File(dir, "spanish/REC_2").exists());
        // The missing sound never reaches onSound, so soundBytes keeps its -1.
        assertEquals(-1, run(sound.replace("cat", "dog")).soundBytes);
    }
}
