/*
 * Checks the word of the day on the home card, on its full screen, in the home-screen widget and
 * in the notification channels, and the offline-mode download of both dictionaries from a local
 * ContentServer. Each test builds MainActivity through start, which grants storage, marks it
 * mounted, sets the activity up and clicks the licence dialog's positive button. tearDown runs
 * before and after every test: it resets the process, stops any server, clears CacheManager and
 * turns premium off, so a premium grant from one test does not reach the next. The download test
 * points the app at its server by writing the server's base URL under
 * DictionaryEngine.PREF_SERVER_URL before start.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.fenlerel.msdict.viewer.manager.DictionaryEngine;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;
import com.fenlerel.stubs.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The word of the day (card, screen, widget, channels) and the offline download. */
@RunWith(RobolectricTestRunner.class)
public class WotdTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the download test, and nulled again once that test stops it, so tearDown stops a
     * server only while one is running.
     */
    private ContentServer server;

    /** Each test is a fresh process: no loaded dictionaries, no configuration. */
    @Before
    @After
    public void tearDown() throws Exception {
        StartApp.freshProcess();
        if (server != null) server.stop();
        com.fenlerel.msdict.viewer.CacheManager.getInstance(app).clear();
        // Premium is turned off here because offlineSwitchDownloadsTheWholeDictionary turns it on.
        MSDictApp.setPremium(false, app);
    }

    private MainActivity start(Intent intent) throws Exception {
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        StartApp.idle();
        click(DialogInterface.BUTTON_POSITIVE); // the licence agreement
        return a;
    }

    /**
     * Clicks nothing when no dialog is showing, but it always idles afterwards.
     */
    private static void click(int button) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) ((AlertDialog) d).getButton(button).performClick();
        StartApp.idle();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns "" when no dialog is showing, so assertEquals("", dialogText()) means that no
        // dialog is open. The text is the list's toString, so contains can match a substring of
        // any entry.
        return d != null && d.isShowing() ? StartApp.texts(d.getWindow().getDecorView()).toString() : "";
    }

    /**
     * Counts every dialog shown during the test, not only the one on top, so a second download
     * prompt is caught even after it has been dismissed.
     */
    private static int downloadPrompts() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (StartApp.texts(d.getWindow().getDecorView()).toString().contains("Download the whole dictionary")) n++;
        }
        return n;
    }

    /**
     * A null active network makes ConnectivityManager report the device as offline.
     */
    private void networkOff() {
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
    }

    @Test
    public void wordOfTheDayCardScreenWidgetAndChannels() throws Exception {
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
        // The widget is placed before the activity starts, so it is already there when the app
        // fills in its views at launch.
        int widget = widgets.createWidget(FeaturedWordsWidget.class, R.layout.widget_featured_words);
        MainActivity a = start(new Intent(app, MainActivity.class));
        String word = text(a, R.id.textWotdTitle), date = text(a, R.id.textWotdDate);
        assertTrue(DictionaryManager.getInstance(a).isValidQuery(word));

        // channels made and the placed widget shows the same word once configured
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification channels must exist after the launch.
        assertFalse(Shadows.shadowOf(nm).getNotificationChannels().isEmpty());
        TextView w = widgets.getViewFor(widget).findViewById(R.id.widget_word);
        assertTrue(w.getText().toString().contains(word));

        // The left arrow moves back one day, so both the date and the word change.
        a.findViewById(R.id.imageWotdLeft).performClick();
        StartApp.idle();
        String before = text(a, R.id.textWotdTitle);
        assertNotEquals(date, text(a, R.id.textWotdDate));
        assertNotEquals(word, before);
        // The right arrow returns to today and is then disabled, so no later day can be shown.
        a.findViewById(R.id.imageWotdRight).performClick();
        StartApp.idle();
        assertEquals(date, text(a, R.id.textWotdDate));
        assertEquals(word, text(a, R.id.textWotdTitle));
        assertFalse(a.findViewById(R.id.imageWotdRight).isEnabled());

        a.findViewById(R.id.imageWotdInfo).performClick();
        assertTrue(dialogText().contains("word of the day"));
        ShadowDialog.getLatestDialog().dismiss();

        ListView drawer = a.findViewById(R.id.left_drawer);
        // Finds the drawer position whose item id is WORD_OF_DAY and clicks it, instead of
        // assuming a fixed position.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (drawer.getAdapter().getItemId(i) == DrawerItem.WORD_OF_DAY) drawer.performItemClick(null, i, DrawerItem.WORD_OF_DAY);
        }
        StartApp.idle();
        assertEquals(word, text(a, R.id.textWordOfDayTitle));
        // Prev on the full screen must show the same word the home card showed for the day before.
        a.findViewById(R.id.buttonWordOfDayPrev).performClick();
        StartApp.idle();
        assertEquals(before, text(a, R.id.textWordOfDayTitle));

        // The WOTD action brings the screen back to today's word.
        a.onNewIntent(new Intent("com.fenlerel.msdict.intent.action.WOTD"));
        StartApp.idle();
        assertEquals(word, text(a, R.id.textWordOfDayTitle));
    }

    @Test
    public void offlineSwitchDownloadsTheWholeDictionary() throws Exception {
        server = new ContentServer(new File("stubs/content"), 0);
        server.start();
        // The server's base URL is read back after it starts and stored before launch, so the app
        // fetches from this server.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(DictionaryEngine.PREF_SERVER_URL, server.getBaseUrl()).commit();
        MainActivity a = start(new Intent(app, MainActivity.class));
        // Premium is granted after the launch and idled, so the switch below is used with premium
        // on.
        MSDictApp.setPremium(true, app); // bought, as only a test may say
        StartApp.idle();
        Switch offline = a.findViewById(R.id.switchOfflineMode);
        offline.setChecked(true);
        StartApp.idle();
        assertTrue(dialogText().contains("Download the whole dictionary"));
        // Accepting the prompt queues the download service, which is read back below.
        click(DialogInterface.BUTTON_POSITIVE);
        // The switch left on (as after an earlier start) is turned off when the dictionaries
        // change, without asking again.
        offline.setOnCheckedChangeListener(null);
        // The listener is removed first, so this setChecked does not open the download prompt
        // again.
        offline.setChecked(true);
        a.onDictionariesChanged();
        StartApp.idle();
        assertFalse(offline.isChecked());
        // Across the whole test, only one download prompt has appeared.
        assertEquals(1, downloadPrompts());

        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.ACTION_START, started.getAction());
        // The service is run by hand with the queued intent. The download runs off the main
        // thread, so the loop polls isDownloading up to 100 times at 50 ms, about five seconds.
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 100 && DownloadService.isDownloading(); i++) Thread.sleep(50);
        StartApp.idle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("kB")); // DB_SIZE
        assertTrue(dialogText().contains("Download finished")); // DOWNLOAD_COMPLETED
        // Once the download has finished, offline_switch is stored as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("offline_switch", false));
        String dir = DictionaryManager.getInstance(a).getFilePath();
        // Both dictionaries' records and sounds must be on disk, not only the shipped files.
        for (String f : new String[]{"english/REC_2", "english/cat.wav", "spanish/REC_2", "spanish/gato.wav"}) {
            assertTrue(f, new File(dir, f).exists());
        }

        // The server is stopped and the network is off, so the next lookup can be served only from
        // the downloaded files.
        server.stop();
        server = null;
        networkOff();
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("english?typ=2&idx=25")));
        StartApp.idle();
        // Entry 25 is on disk after the download, so its article text shows without a connection.
        assertTrue(StartApp.texts(a.findViewById(R.id.details_pane)).contains("sky"));
    }

    @Test
    public void missingRecordOfflineShowsNoConnection() throws Exception {
        // No server is started here, so entries that are not shipped cannot be fetched.
        MainActivity a = start(new Intent(app, MainActivity.class));
        networkOff();
        a.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("english?typ=2&idx=19")));
        StartApp.idle();
        assertEquals("", dialogText()); // entry 19 is shipped
        // Moving to the next result asks for an entry that is not on disk.
        a.findViewById(R.id.results_next).performClick(); // entry 20 is on the server only
        StartApp.idle();
        assertTrue(dialogText().contains("No internet connection"));
    }
}
