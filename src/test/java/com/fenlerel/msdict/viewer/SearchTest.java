/*
 * Drives MainActivity end to end under Robolectric, as a user would, and checks what the screen
 * shows. Each test first clears the app's static singletons with StartApp.freshProcess. It then
 * calls start, which sets controller and activity, so start must run before any other helper. The
 * test acts through the search view, the drawer, list taps, new intents and the article WebView's
 * client, calling StartApp.idle after each step. Results are read from the visible texts and from
 * the last HTML loaded into the article WebView.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.fenlerel.article.ArticleNode;
import com.fenlerel.msdict.viewer.manager.DictionaryCallback;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;
import com.fenlerel.stubs.ocr.TextRecognizerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Search, articles, recent words, favourites and special topics, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The Robolectric application, used to build intents, grant permissions and reach singletons.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that send can hand later intents to the same running activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void resetStatics() throws Exception {
        // Without this, a DictionaryManager or DownloadTracker instance, or the
        // configuration-loaded flag, left by an earlier test would change how the next start
        // behaves.
        StartApp.freshProcess();
    }

    /** Starts MainActivity as the launcher does and accepts the licence agreement. */
    private void start(Intent intent) throws Exception {
        // Granted before setup() because the activity is created inside setup() and checks storage
        // while starting.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A null intent means a plain start of MainActivity with no action or data.
        if (intent == null) intent = new Intent(app, MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Idling first lets the licence dialog appear, so acceptLicence can find and accept it.
        StartApp.idle();
        StartApp.acceptLicence();
    }

    private void send(String action, String data) throws Exception {
        // newIntent delivers the intent to the activity that is already running instead of
        // building a new one, as a second link or search would.
        controller.newIntent(new Intent(action, Uri.parse(data)));
        StartApp.idle();
    }

    /**
     * Visible texts in layout order, including the article WebView's page as plain text.
     */
    private List<String> screen() {
        return StartApp.texts(activity.getWindow().getDecorView());
    }

    private Fragment pane() {
        // The details pane holds whichever screen is current, so tests check its class to see
        // where navigation went.
        return activity.getSupportFragmentManager().findFragmentById(R.id.details_pane);
    }

    private ListView list() {
        return pane().getView().findViewById(R.id.screens_list);
    }

    private void tap(int row) throws Exception {
        ListView l = list();
        // getChildAt counts laid-out children, so row matches the adapter position only while the
        // list is scrolled to its top.
        l.performItemClick(l.getChildAt(row), row, l.getAdapter().getItemId(row));
        StartApp.idle();
    }

    /**
     * Drawer rows are chosen by item id, not position, so a test names a destination (100 home,
     * 102 topics, 201 recent, 202 favourites) whatever the row order.
     */
    private void drawer(long id) throws Exception {
        ListView d = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < d.getAdapter().getCount(); i++) {
            // Calls the activity's click handler directly, with a null row view, for every row
            // whose id matches.
            if (d.getAdapter().getItemId(i) == id) activity.onItemClick(d, null, i, id);
        }
        StartApp.idle();
    }

    private WebView web() {
        Fragment f = pane();
        // The article WebView belongs to a child fragment tagged "results-article" inside the
        // pane, so this only works while a results screen is shown.
        return f.getChildFragmentManager().findFragmentByTag("results-article").getView()
                .findViewById(R.id.article_web);
    }

    private String article() {
        // The HTML most recently passed to loadDataWithBaseURL, that is, the article now on
        // screen.
        return Shadows.shadowOf(web()).getLastLoadDataWithBaseURL().data;
    }

    private void back() throws Exception {
        activity.onBackPressed();
        StartApp.idle();
    }

    /** A SEARCH intent, then typing, filter the word list; no match shows the message. */
    @Test
    public void searchFiltersWordList() throws Exception {
        // A SEARCH intent carrying its text in the "query" extra, as a search launched from
        // outside the app delivers it.
        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.setClass(app, MainActivity.class);
        intent.putExtra("query", "ca");
        start(intent);
        assertTrue(pane() instanceof SearchFragment);
        List<String> s = screen();
        // "ca" lists the words beginning with it, car and cat, and leaves dog out.
        assertTrue(s.toString(), s.contains("car") && s.contains("cat") && !s.contains("dog"));

        // submit=false only changes the text, so the list filters as the user types.
        activity.getSearchView().setQuery("D", false);
        StartApp.idle();
        s = screen();
        assertTrue(s.toString(), s.contains("day") && s.contains("dog") && s.contains("door") && !s.contains("cat"));
        EntryAdapter rows = ((SearchFragment) pane()).getEntryAdapter();
        // getIndexCount counts only word rows; the capital "D" still matches day, dog and door,
        // three rows.
        assertEquals(3, rows.getIndexCount());

        activity.getSearchView().setQuery("", false);
        StartApp.idle();
        // An empty query lists every word in the dictionary.
        assertEquals(DictionaryManager.getInstance(app).getCount(), rows.getIndexCount());

        activity.getSearchView().setQuery("qqq", false);
        StartApp.idle();
        // With no match the adapter is empty and the message text is shown in its place.
        assertEquals(0, list().getAdapter().getCount());
        assertTrue(screen().contains("No matching words"));
    }

    /** A tapped word opens its article among its neighbours; links, paging and Back. */
    @Test
    public void articleLinksPagingAndBack() throws Exception {
        start(null);
        // "d" lists day, dog and door; tap(1) opens the second of them, dog.
        activity.getSearchView().setQuery("d", false);
        StartApp.idle();
        tap(1);
        assertTrue(pane() instanceof SearchResultsFragment);
        // The page indicator shows position and count among the listed neighbours: dog is 2 of 3.
        assertTrue(screen().contains("2 / 3"));
        assertTrue(article(), article().contains("perro"));

        ((SearchResultsFragment) pane()).showPage(2);
        StartApp.idle();
        // showPage takes a zero-based page, so 2 is the third word, door, shown as "3 / 3".
        assertTrue(screen().contains("3 / 3"));
        assertTrue(article(), article().contains("puerta"));

        // A link of the article, as the WebView hands it over, into the other dictionary.
        Shadows.shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(),
                "file:///android_asset/article/spanish?typ=2&txt=gato");
        // The link names the other dictionary by its path, and its txt word is looked up there.
        StartApp.idle();
        assertTrue(article(), article().contains("duerme"));

        // Back first returns to the article shown before the link was followed.
        back();
        assertTrue(article(), article().contains("puerta"));
        // Back again leaves the results screen for the word list.
        back();
        assertTrue(pane() instanceof SearchFragment);

        // The drawer takes Back first.
        DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        // animate=false opens the drawer at once, so no animation has to run out.
        layout.openDrawer(Gravity.LEFT, false);
        StartApp.idle();
        assertTrue(layout.isDrawerOpen(Gravity.LEFT));
        Fragment before = pane();
        back();
        // The same fragment instance afterwards shows that Back only closed the drawer and
        // navigated nowhere.
        assertTrue(pane() + " " + before, pane() == before);
    }

    /** VIEW and DICTIONARY_SEARCH intents with "D?..." and "msdict:?..."; unknown words. */
    @Test
    public void viewIntentsOpenWords() throws Exception {
        // The data names the dictionary and carries the word in txt; typ=2 is kept as the links
        // use it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("english?typ=2&txt=dog"));
        intent.setClass(app, MainActivity.class);
        start(intent);
        assertTrue(article(), article().contains("perro"));

        // The app's own action with an msdict: link opens the word the same way as VIEW.
        send("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", "msdict:?typ=2&txt=house");
        assertTrue(article(), article().contains("casa"));

        // A word missing from the dictionary gives a message screen rather than an article.
        send(Intent.ACTION_VIEW, "english?typ=2&txt=zzzq");
        assertTrue(screen().contains("Word not found in the dictionary."));
        // That message screen sits on the back stack, so Back returns to the last article, casa.
        back();
        assertTrue(article(), article().contains("casa"));
    }

    /** Opened words are listed newest first, each once; the list and home card open them. */
    @Test
    public void recentWords() throws Exception {
        start(null);
        // "nothere" is not in the dictionary and is not recorded; the second "dog" moves to the
        // front instead of being listed twice, giving dog, cat.
        for (String w : new String[] {"dog", "cat", "nothere", "dog"}) {
            activity.openUri(null, "english?typ=2&txt=" + w);
            StartApp.idle();
        }

        drawer(201);
        assertTrue(pane() instanceof RecentFragment);
        ListView l = pane().getView().findViewById(R.id.listRecent);
        assertEquals(2, l.getAdapter().getCount());
        assertEquals("dog", l.getAdapter().getItem(0));
        assertEquals("cat", l.getAdapter().getItem(1));
        // Position 1 is cat, opened among the two recent words, hence "2 / 2".
        l.performItemClick(null, 1, 1);
        StartApp.idle();
        assertTrue(screen().contains("2 / 2"));
        assertTrue(article(), article().contains("gato"));

        // Kept across a restart, and shown on the home card.
        StartApp.setStatic(DownloadTracker.class, "instance", null);
        drawer(100);
        List<String> home = screen();
        // Opening cat at position 1 made it the newest, so the home card reads "cat," followed by
        // "dog".
        assertEquals("dog", home.get(home.indexOf("cat,") + 1));
    }

    /** A word added from its article is listed, opens again, and bookmark links show it. */
    @Test
    public void favourites() throws Exception {
        start(null);
        activity.openUri(null, "english?typ=2&txt=house");
        StartApp.idle();
        // The star toggles the word's favourite state, and its label changes to offer removal.
        activity.findViewById(R.id.article_favorite).performClick();
        StartApp.idle();
        assertTrue(screen().contains("Remove from favourites"));

        drawer(202);
        assertTrue(pane() instanceof FavoritesFragment);
        // The favourites list holds the single word just added.
        assertEquals("house", list().getAdapter().getItem(0));
        tap(0);
        assertTrue(article(), article().contains("casa"));

        // A bookmarks link opens the favourites screen.
        activity.openUri(null, "//bookmarks/0");
        StartApp.idle();
        assertTrue(pane() instanceof FavoritesFragment);
        // A long press on row 0 removes that favourite, leaving the list empty.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 0, 0);
        StartApp.idle();
        assertEquals(0, list().getAdapter().getCount());
        // A position that is not a number parses to -1.
        assertEquals(-1, FavoritesFragment.parsePosition("//bookmarks/x"));
    }

    /** The topics of the dictionary, a topic's words as articles; topic links. */
    @Test
    public void specialTopics() throws Exception {
        start(null);
        drawer(102);
        assertTrue(pane() instanceof SpecialTopicsFragment);
        assertEquals("Animals", list().getAdapter().getItem(0));
        tap(0);
        // The first topic, Animals, opens its four words as articles, starting with gato.
        assertTrue(screen().contains("1 / 4"));
        assertTrue(article(), article().contains("gato"));

        // A topics link opens the topic list for the named dictionary.
        activity.openUri(null, "msdict:english/topics");
        StartApp.idle();
        assertTrue(pane() instanceof SpecialTopicsFragment);
        assertTrue(screen().contains("Weather"));
    }

    /** The search bar's camera: Look up searches the text the camera sees; none, or no camera, says so. */
    @Test
    public void cameraLooksUpWhatItSees() throws Exception {
        start(null);
        activity.findViewById(R.id.search_camera).performClick();
        // The search bar's camera button starts CameraActivity rather than opening a camera
        // itself.
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        // The screen width travels to the camera screen in the "width" extra.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, next.getIntExtra("width", 0));

        // Permission and a back-facing camera at id 0 must exist before the build, or
        // CameraActivity finishes at once, as the last part of this test shows.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, next).setup().get();
        // The Camera opened by the activity sits in a private field; reaching it lets the test
        // call its preview callback.
        java.lang.reflect.Field open = CameraActivity.class.getDeclaredField("camera");
        open.setAccessible(true);
        try {
            // Two rounds: the recogniser first sees nothing, then " house " with spaces around it.
            for (String seen : new String[] {null, " house "}) {
                TextRecognizerStub.setSeenText(seen);
                cam.findViewById(R.id.buttonLookUp).performClick();
                // TextRecognizerStub supplies the recognised text, so the frame only has to be
                // present: 64 zero bytes.
                Shadows.shadowOf((Camera) open.get(cam)).invokePreviewCallback(new byte[64]);
            }
        } finally {
            // Reset in finally so the stub's text cannot leak into later tests.
            TextRecognizerStub.setSeenText(null);
        }
        // The empty round showed this toast, and the later round showed no newer one.
        assertEquals(app.getString(R.string.camera_no_text), ShadowToast.getTextOfLatestToast());
        Intent search = Shadows.shadowOf(cam).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        // The seen text is trimmed before it becomes the search query.
        assertEquals("house", search.getStringExtra(SearchManager.QUERY));
        // Only one activity was started: the empty round started none.
        assertNull(Shadows.shadowOf(cam).getNextStartedActivity());
        assertTrue(cam.isFinishing());

        // A refused permission, and a device without a back camera, close the screen.
        cam = Robolectric.buildActivity(CameraActivity.class, next).setup().get();
        // Request code 1 with the camera permission refused.
        cam.onRequestPermissionsResult(1, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(cam.isFinishing());
        assertEquals(app.getString(R.string.camera_permission_denied), ShadowToast.getTextOfLatestToast());
        // With no camera info left there is no back camera, so a fresh screen finishes during
        // setup.
        ShadowCamera.clearCameraInfo();
        assertTrue(Robolectric.buildActivity(CameraActivity.class, next).setup().get().isFinishing());
        assertEquals(app.getString(R.string.camera_not_available), ShadowToast.getTextOfLatestToast());
    }

    /** MainActivity's result window of 35 rows either side, found by binary search on idx. */
    @Test
    public void resultWindow() throws Exception {
        start(null);
        // 500 word rows in idx order (idx = 2 * row) and an ad row after them.
        EntryAdapter rows = new EntryAdapter() {
            @Override public int getCount() { return 501; }
            @Override public int getIndexCount() { return 500; }
            @Override public Object getItem(int p) { return p < 500 ? "D?typ=2&idx=" + 2 * p : null; }
            @Override public int getItemViewType(int p) { return p < 500 ? 0 : 1; }
        };
        ArrayList<String> words = new ArrayList<>();
        // idx 200 is row 100, so the window runs from row 65 (idx 130) to row 135: 71 words, with
        // the found word at position 35.
        assertEquals(35, activity.indexOfWord(rows, "D?typ=2&idx=200", words));
        assertEquals(71, words.size());
        assertEquals("D?typ=2&idx=130", words.get(0));

        words.clear();
        // idx 6 is row 3, so the window is cut at row 0 and runs to row 38: 39 words, with the
        // word at position 3.
        assertEquals(3, activity.indexOfWord(rows, "D?typ=2&idx=6", words));
        assertEquals(39, words.size());

        words.clear();
        assertEquals(35, activity.indexOfWord(rows, "D?typ=2&idx=998", words));
        // idx 998 is row 499, the last word, so the window is rows 464 to 499: 36 words, and the
        // ad row is left out.
        assertEquals(36, words.size());

        // An idx between rows is not found: the window falls back to rows 0 to 34.
        words.clear();
        // idx 7 falls between rows 3 and 4 and is not found, so -1 is returned.
        assertEquals(-1, activity.indexOfWord(rows, "D?typ=2&idx=7", words));
        assertEquals(35, words.size());
    }

    /** The binary search by word (openFromIndex) and the lookups by text and index. */
    @Test
    public void lookupByWordTextAndIndex() throws Exception {
        start(null);
        DictionaryManager dm = DictionaryManager.getInstance(app);
        int dog = -1;
        // A plain scan finds dog's index to check the binary search against.
        for (int i = 0; i < dm.getCount(); i++) if ("dog".equals(dm.getWordAt(i))) dog = i;

        // "DOG" in capitals still resolves to dog, so the search by word ignores case.
        activity.openFromIndex("DOG", "english", "english?typ=2&txt=DOG");
        StartApp.idle();
        Bundle r = pane().getArguments();
        // On a hit the results hold every dictionary word as an idx link, with current pointing at
        // dog.
        assertEquals("english?typ=2&idx=" + dog, r.getStringArrayList("uris").get(r.getInt("current")));
        assertEquals(dm.getCount(), r.getStringArrayList("uris").size());

        // A word missing from the dictionary falls back to a single result holding the link as
        // given.
        activity.openFromIndex("zebra", "english", "english?typ=2&txt=zebra");
        StartApp.idle();
        assertEquals("[english?typ=2&txt=zebra]", pane().getArguments().getStringArrayList("uris").toString());

        assertEquals("found dog", lookup("english?typ=2&idx=" + dog));
        assertEquals("found dog", lookup("english?typ=2&txt=dog"));
        assertEquals("not found nope", lookup("english?typ=2&txt=nope"));

        // parseIndex reads the idx value and returns -1 for a link that has only txt.
        assertEquals(12, DictionaryManager.parseIndex("english?typ=2&idx=12"));
        assertEquals(-1, DictionaryManager.parseIndex("english?typ=2&txt=dog"));
    }

    /**
     * Runs one lookup through the dictionary queue and reports which callback ran; it returns null
     * if neither ran during the idle.
     */
    private String lookup(String uri) throws Exception {
        // A one-element array because the anonymous callback may only capture effectively final
        // locals.
        final String[] out = {null};
        DictionaryManager.getInstance(app).enqueue(new DictionaryCallback(uri) {
            @Override public void onResult(String q, ArticleNode n, String d) { out[0] = "found " + q; }
            @Override public void onNotFound(String q) { out[0] = "not found " + q; }
            @Override protected Context getContext() { return app; }
        });
        // The callback is only reached once the looper has been idled.
        StartApp.idle();
        return out[0];
    }
}
