/*
 * Builds one intent from system properties and starts either TTTService or MainActivity with it.
 * For the service it prints the posted notifications and any activity it started. For the activity
 * it prints the screen's texts, each drawer row and the text of a dialog that is showing. Its
 * static helpers are shared with SearchTest: resetting static state, setting a static field,
 * accepting the licence, idling the looper and collecting visible texts.
 */
package com.fenlerel.msdict.viewer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;


import com.fenlerel.msdict.viewer.manager.DictionaryEngine;
import com.fenlerel.msdict.viewer.taptotranslate.TTTService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/**
 * The README's start command: starts the app under Robolectric from an intent given with system
 * properties and prints the text the screen then shows. Run only on request (-Dtest=StartApp).
 * Properties: start.component (main or ttt), start.action, start.data, start.extras
 * (name=value pairs separated by ';'), start.clipboard (clipboard text before the start),
 * start.server (the content server's base address). External storage is mounted, as on a device.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String server = System.getProperty("start.server");
        if (server != null) {
            // commit writes the server address before anything is built, so the app reads it when
            // it starts.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(DictionaryEngine.PREF_SERVER_URL, server).commit();
        }
        String clip = System.getProperty("start.clipboard");
        if (clip != null) {
            ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
            // Set before the start so a component that reads the clipboard on start finds it
            // there.
            cm.setPrimaryClip(ClipData.newPlainText("text", clip));
        }
        // Any value other than "ttt", or none, starts MainActivity.
        boolean ttt = "ttt".equals(System.getProperty("start.component"));
        Intent intent = new Intent(app, ttt ? TTTService.class : MainActivity.class);
        String action = System.getProperty("start.action");
        if (action != null && !action.isEmpty()) intent.setAction(action);
        String data = System.getProperty("start.data");
        if (data != null && !data.isEmpty()) intent.setData(Uri.parse(data));
        String extras = System.getProperty("start.extras");
        if (extras != null && !extras.isEmpty()) {
            // "a=1;b=x=y" gives a="1" and b="x=y": only the first '=' splits, and pairs with no
            // '=' or an empty name are skipped.
            for (String pair : extras.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) intent.putExtra(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (ttt) {
            // Flags 0 and start id 1 deliver the intent as a first start of the service.
            TTTService service = Robolectric.buildService(TTTService.class, intent).create().startCommand(0, 1).get();
            idle();
            ShadowNotificationManager nm = Shadows.shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
            for (Notification n : nm.getAllNotifications()) {
                System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            // The service's started activity is recorded on the application, not on the service.
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            if (next != null) System.out.println("started: " + next);
            return;
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        System.out.println("== screen");
        for (String line : texts(activity.getWindow().getDecorView())) System.out.println(line);
        ListView drawer = activity.findViewById(R.id.left_drawer);
        System.out.println("== drawer");
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // getView with no recycled view builds every row, including rows the drawer has not
            // laid out.
            View row = drawer.getAdapter().getView(i, null, drawer);
            System.out.println(String.join(" ", texts(row)));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is printed, such as the licence dialog on a first
        // start.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            for (String line : texts(dialog.getWindow().getDecorView())) System.out.println(line);
        }
    }

    /** Clears the app's static state, as a new process starts without it. */
    public static void freshProcess() throws Exception {
        // All three fields are static, so they outlive a test unless set back to their start
        // values.
        setStatic(com.fenlerel.msdict.viewer.manager.DictionaryManager.class, "instance", null);
        setStatic(DownloadTracker.class, "instance", null);
        setStatic(PermissionAwareActivity.class, "configurationLoaded", false);
    }

    public static void setStatic(Class<?> c, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on c itself, not inherited ones; the null
        // target works because the field is static.
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Accepts the licence agreement, shown on the JVM's first start, as a user would. */
    public static void acceptLicence() throws InterruptedException {
        Dialog d = ShadowDialog.getLatestDialog();
        // Otherwise nothing is done, as when the licence was accepted earlier in the same JVM.
        if (d instanceof AlertDialog && d.isShowing()) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    /**
     * Twenty rounds of idling and 50 ms sleeps, about one second, give work running off the main
     * thread time to post back; the last idle runs whatever the final sleep let in.
     */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof WebView) {
            ShadowWebView.LoadDataWithBaseURL page = Shadows.shadowOf((WebView) v).getLastLoadDataWithBaseURL();
            // Removes style blocks, across lines thanks to (?s), then turns the remaining HTML
            // into trimmed plain text.
            if (page != null) out.add(Html.fromHtml(page.data.replaceAll("(?s)<style.*?</style>", ""),
                    Html.FROM_HTML_MODE_COMPACT).toString().trim());
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Texts are trimmed, and blank ones are dropped.
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Depth-first, children in order, so the list follows the layout from top to bottom.
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
