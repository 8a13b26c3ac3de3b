/*
 * Covers tap-to-translate: TTTService watching the clipboard and its foreground notification, the
 * clipboard action that searches copied text in MainActivity, and the settings screen that turns
 * the feature on and off and picks the translating app. setUp nulls the TttSettings singleton
 * through StartApp.setStatic, resets the process and grants storage, so each test reads fresh
 * settings. Services are driven by Robolectric controllers with intents whose action is P plus a
 * suffix, and started activities and services are popped one at a time from the shadow
 * application's queues. Real one-second sleeps are used to step past the service's window for
 * ignoring quick clipboard changes.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.PermissionAwareActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.StartApp;
import com.fenlerel.msdict.viewer.TTTCircleActivity;
import com.fenlerel.msdict.viewer.TTTSettingsFragment;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;


@RunWith(RobolectricTestRunner.class)
public class TapToTranslateTest {
    /**
     * The shared prefix of every intent action used in these tests.
     */
    private static final String P = "com.fenlerel.msdict.intent.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = Shadows.shadowOf(app);
    /**
     * The system clipboard, shared with the services under test; clip writes to it to trigger
     * their listeners.
     */
    private final ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

    @Before
    public void setUp() throws Exception {
        // Nulled so that TttSettings.getInstance builds a new instance for each test.
        StartApp.setStatic(TttSettings.class, "sInstance", null);
        StartApp.freshProcess();
        shadowApp.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void clip(String text) {
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * Each call builds a new service instance, runs create and one startCommand, and returns that
     * instance.
     */
    private TTTService service(String action) {
        ServiceController<TTTService> c = Robolectric.buildService(TTTService.class, new Intent(P + action));
        return c.create().startCommand(0, 1).get();
    }

    /**
     * Pops the next started activity; it returns null when nothing was started, which is how the
     * tests assert that nothing was shown.
     */
    private Intent nextActivity() {
        return shadowApp.getNextStartedActivity();
    }

    private MainActivity startMain(ActivityController<MainActivity> c) throws Exception {
        c.setup();
        StartApp.idle();
        // The licence dialog is accepted here, so the tests start from the screen the intent asked
        // for.
        StartApp.acceptLicence();
        return c.get();
    }

    /** TTT_START, a clip in each prompt type, the one-second rule, an empty clip, TTT_STOP. */
    @Test
    public void serviceWatchesTheClipboardUntilStopped() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // Turning the feature on starts the service with TTT_START, which is read back on the next
        // line.
        TTTSettingsFragment.setTranslateEnabled(app, true);
        assertEquals(P + "TTT_START", shadowApp.getNextStartedService().getAction());

        TTTService svc = service("TTT_START");
        Notification n = Shadows.shadowOf(svc).getLastForegroundNotification();
        assertEquals("Tap to translate is on", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Stop", n.actions[0].title.toString());
        assertEquals("Translate", n.actions[1].title.toString());
        // getSavedIntent returns the intent inside the notification's PendingIntent, so its action
        // and target can be checked.
        Intent translate = Shadows.shadowOf(n.actions[1].actionIntent).getSavedIntent();
        assertEquals(P + "ACTION_TTT_CLIPBOARD", translate.getAction());
        assertEquals(MainActivity.class.getName(), translate.getComponent().getClassName());

        // Prompt type "icon" (the default): the circle activity gets the copied text.
        clip(" cat ");
        // The surrounding spaces are trimmed, so the circle receives "cat".
        Intent circle = nextActivity();
        assertEquals(TTTCircleActivity.class.getName(), circle.getComponent().getClassName());
        assertEquals("cat", circle.getStringExtra("ttt-text"));
        // Within a second of the last change: ignored.
        clip("dog");
        assertNull(nextActivity());

        // Prompt type "immediate": the text is looked up in MainActivity at once.
        Thread.sleep(1000);
        TttSettings.getInstance().setEntryType(app.getString(R.string.settings_ttt_prompt_immediate), true, app);
        clip("dog");
        Intent lookup = nextActivity();
        assertEquals(MainActivity.class.getName(), lookup.getComponent().getClassName());
        assertEquals("dog", lookup.getStringExtra("query"));
        // An unknown prompt type shows nothing.
        Thread.sleep(1000);
        TttSettings.getInstance().setEntryType("other", true, app);
        clip("house");
        assertNull(nextActivity());
        // The first service stops listening here, so only the services started below react to
        // later clips.
        clipboard.removePrimaryClipChangedListener(svc);

        // An empty clip shows nothing; once destroyed, the service no longer hears the clipboard.
        TttSettings.getInstance().setEntryType(app.getString(R.string.settings_ttt_prompt_icon), true, app);
        // A second service is started with TTT_HIDE, and its listener hears the whitespace-only
        // clip.
        ServiceController<TTTService> hidden = Robolectric.buildService(TTTService.class, new Intent(P + "TTT_HIDE"));
        hidden.create().startCommand(0, 1);
        clip("   ");
        assertNull(nextActivity());
        // After destroy, this service no longer listens, so "tree" starts nothing even past the
        // one-second window.
        hidden.destroy();
        Thread.sleep(1000);
        clip("tree");
        assertNull(nextActivity());

        // TTT_STOP turns the feature off and stops the service; later clips show nothing.
        svc = service("TTT_STOP");
        assertFalse(TttSettings.getInstance().isTranslateEnabled());
        assertTrue(Shadows.shadowOf(svc).isStoppedBySelf());
        // With the feature off, TTTProvider reports that it is bypassed.
        assertTrue(TTTProvider.isBypassed(app));
        clip("water");
        assertNull(nextActivity());
        // Removes the stopping instance's listener, so it cannot react in later tests.
        clipboard.removePrimaryClipChangedListener(svc);
    }

    /** ACTION_TTT_CLIPBOARD (the notification's Translate) searches the copied text; a lookup opens the word. */
    @Test
    public void clipboardActionLooksUpTheCopiedText() throws Exception {
        // Marks the lookup help as shown, so it does not pop up over the search.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("lookup_help_shown", true).commit();
        clip("cat");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(P + "ACTION_TTT_CLIPBOARD"));
        MainActivity a = startMain(c);
        // The clipboard is read once the window has the focus.
        c.windowFocusChanged(true);
        // The activity starts an intent to itself, and it is delivered back to the same activity
        // as a new intent.
        c.newIntent(nextActivity());
        StartApp.idle();
        assertEquals("cat", a.getSearchView().getQuery().toString());
        assertTrue(StartApp.texts(a.getWindow().getDecorView()).contains("cat"));

        // A lookup through the manager starts MainActivity again; that intent is delivered to the
        // same activity.
        DictionaryManager.getInstance(app).lookup(app, "dog");
        c.newIntent(nextActivity());
        StartApp.idle();
        // "1 / 1" is the result counter for a single match.
        assertTrue(StartApp.texts(a.getWindow().getDecorView()).contains("1 / 1"));
    }

    /** CLIPBOARD_SETTINGS: the switch turns the feature on (after the overlay permission) and off; the app is picked. */
    @Test
    public void settingsScreenTurnsTheFeatureOnAndOffAndPicksTheApp() throws Exception {
        // The overlay permission is denied at first, so enabling the feature must wait.
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(P + "CLIPBOARD_SETTINGS"));
        MainActivity a = startMain(c);
        TTTSettingsFragment f = (TTTSettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        ListView list = f.getPreferenceListView();
        // Entries 4 and 5 of the list's texts are the app picker's title and its current value.
        assertEquals("Translate with", StartApp.texts(list).get(4));
        assertEquals("Dictionary Viewer", StartApp.texts(list).get(5));

        // Without the overlay permission: the lookup help is opened instead, nothing is stored.
        list.performItemClick(null, 0, 0);
        // Without the overlay permission, the switch opens the lookup help through SHOW_LOOKUP
        // instead.
        assertEquals(P + "SHOW_LOOKUP", nextActivity().getAction());
        assertFalse(TttSettings.getInstance().isTranslateEnabled());
        // Back with the permission: turned on, the service started.
        ShadowSettings.setCanDrawOverlays(true);
        // Pause and resume stand for returning from the permission screen; the pending enable is
        // then stored.
        c.pause().resume();
        StartApp.idle();
        assertTrue(TttSettings.getInstance().isTranslateEnabled());
        assertFalse(TTTProvider.isBypassed(app));
        assertEquals(P + "TTT_START", shadowApp.getNextStartedService().getAction());
        // The circle switch is enabled only while the feature is on.
        assertTrue(f.findPreferenceByKey("ttt_circle_switch").isEnabled());
        list.performItemClick(null, 1, 1);
        assertTrue(TttSettings.getInstance().isCircleEnabled());

        // The dictionary app: "get more" goes to the store and keeps the choice; the app is picked.
        list.performItemClick(null, 2, 2);
        StartApp.idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker offers exactly two entries: this app, and the entry that leads to the store.
        assertEquals(2, d.getListView().getCount());
        d.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        StartApp.idle();
        Intent store = nextActivity();
        // Entry 1 opens a store search and leaves the stored choice unchanged.
        assertEquals(android.net.Uri.parse("market://search?q=publisher:fenlerel"), store.getData());
        list.performItemClick(null, 2, 2);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry 0 picks this app, so its package name becomes the stored app package.
        d.getListView().performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(StartApp.texts(list).contains("Dictionary Viewer"));
        assertEquals(app.getPackageName(), TttSettings.getInstance().getAppPackage());

        // Off: stored, the service stopped, the circle switch disabled.
        list.performItemClick(null, 0, 0);
        assertFalse(TttSettings.getInstance().isTranslateEnabled());
        assertTrue(TTTProvider.isBypassed(app));
        // Turning the feature off stops TTTService, as the shadow's stopped-service queue shows.
        assertEquals(TTTService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertFalse(f.findPreferenceByKey("ttt_circle_switch").isEnabled());

        // The TTT action opens the screen once; coming back to the app does not open it again.
        ActivityController<MainActivity> t = Robolectric.buildActivity(MainActivity.class, new Intent(P + "TTT"));
        MainActivity b = startMain(t);
        assertTrue(b.getSupportFragmentManager().findFragmentById(R.id.details_pane) instanceof TTTSettingsFragment);
        // The back-stack depth is recorded, so the resume below can be shown not to push the
        // screen again.
        int depth = b.getSupportFragmentManager().getBackStackEntryCount();
        t.pause().resume();
        StartApp.idle();
        assertEquals(depth, b.getSupportFragmentManager().getBackStackEntryCount());
    }
}
