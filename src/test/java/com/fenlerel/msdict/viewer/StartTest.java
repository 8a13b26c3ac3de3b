/*
 * Drives MainActivity under Robolectric through its launch, home screen, language swap, drawer,
 * settings and the dialogs that some intent actions open, and asserts what each step shows. Every
 * test goes through start, which sets up storage and the permission, builds the activity, calls
 * StartApp.idle and then accepts the licence dialog when it is on top, so dictionary checks only
 * run after that point. The ctl field keeps the last controller, so a test can deliver a second
 * intent to the same running activity. StartApp.freshProcess runs before and after every test, so
 * no dictionaries or configuration carry over between tests.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.viewer.manager.DictionaryManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/** The start, the language swap, the drawer, settings, help cards and the intent-started dialogs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The Robolectric application, used for granting permissions, reading strings and building
     * intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start; cacheIndexThenPromo uses it to send a second intent to the activity that is
     * already running.
     */
    private ActivityController<MainActivity> ctl;

    /** Each test is a fresh process: no loaded dictionaries, no configuration. */
    @Before
    @After
    public void freshProcess() throws Exception {
        // The method is annotated both @Before and @After, so the reset happens at both ends of
        // each test.
        StartApp.freshProcess();
    }

    /**
     * With granted false, the write-storage permission is left off so that
     * permissionGrantedThroughDialog can grant it later; external storage is marked mounted in
     * both cases.
     */
    private MainActivity start(Intent intent, boolean granted) throws Exception {
        if (granted) Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup takes the activity through create, start and resume before the pending work is
        // idled.
        ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
        StartApp.idle();
        // The licence dialog sits between the launch and any check of the dictionaries, so start
        // accepts it here.
        acceptLicence();
        return ctl.get();
    }

    /**
     * Clicks the positive button only when the latest dialog is a showing AlertDialog whose window
     * contains the licence title; in any other case it does nothing, so it can be called when no
     * licence dialog is present.
     */
    private void acceptLicence() throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof android.app.AlertDialog && d.isShowing()
                && shows(d, app.getString(R.string.license_agreement_title))) {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartApp.idle();
        }
    }

    /**
     * The check uses contains on a list, so the text must equal one collected string exactly; a
     * substring is not enough.
     */
    private static boolean shows(Dialog d, String text) {
        return StartApp.texts(d.getWindow().getDecorView()).contains(text);
    }

    /**
     * Reads the home card's title; it is the empty string while no dictionary has loaded.
     */
    private static String wotd(MainActivity a) {
        return ((TextView) a.findViewById(R.id.textWotdTitle)).getText().toString();
    }

    /**
     * The \A delimiter makes the scanner return the whole asset as one token, which is then split
     * on newlines into one word per line.
     */
    private static List<String> englishWords() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("dictionaries/english/REC_0");
        return Arrays.asList(new Scanner(in, "UTF-8").useDelimiter("\\A").next().split("\n"));
    }

    /**
     * Looks only at the fragments currently attached to the support fragment manager, so dialog
     * fragments count while they are added.
     */
    private static boolean has(MainActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return true;
        return false;
    }

    /** Started as StartApp starts it, the home screen shows today's word of the day. */
    @Test
    public void startShowsWordOfTheDay() throws Exception {
        MainActivity a = start(new Intent(app, MainActivity.class), true);
        assertTrue(DictionaryManager.getInstance(a).isAvailable());
        // Passing the word as the assertion message shows which word was missing from the list
        // when the check fails.
        assertTrue(wotd(a), englishWords().contains(wotd(a)));
        // The expected date comes from today in the default locale's date format, so this check
        // depends on the day the test runs.
        assertEquals(SimpleDateFormat.getDateInstance().format(new Date()),
                ((TextView) a.findViewById(R.id.textWotdDate)).getText().toString());
        List<String> screen = StartApp.texts(a.getWindow().getDecorView());
        assertTrue(screen.contains(a.getString(R.string.home_recent_label)));
        assertTrue(screen.contains("English"));
        // Pins the drawer to twelve entries; adding or removing a drawer item breaks this
        // assertion.
        assertEquals(12, ((ListView) a.findViewById(R.id.left_drawer)).getAdapter().getCount());
    }

    /** Without the permission nothing loads; granted through the request dialog, the dictionaries load. */
    @Test
    public void permissionGrantedThroughDialog() throws Exception {
        // With false, no permission is granted, so the dictionaries must stay unloaded.
        MainActivity a = start(new Intent(app, MainActivity.class), false);
        assertFalse(DictionaryManager.getInstance(a).isAvailable());
        assertEquals("", wotd(a));
        // The permission is granted before the result is delivered, so the granted state and the
        // reported result agree.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        StartApp.idle();
        // The licence dialog comes up only once loading goes ahead after the grant, so it is
        // accepted again here.
        acceptLicence();
        assertTrue(DictionaryManager.getInstance(a).isAvailable());
        assertTrue(wotd(a), englishWords().contains(wotd(a)));
    }

    @Test
    public void swapButtonSwapsThePair() throws Exception {
        MainActivity a = start(new Intent(app, MainActivity.class), true);
        TextView first = a.findViewById(R.id.textLanguageFirst);
        assertEquals("English", first.getText().toString());
        // Two clicks: the first moves the pair to Spanish and the second moves it back. The stored
        // dictionary name is lowercase, while the label is capitalised.
        for (String expected : new String[] {"spanish", "english"}) {
            a.findViewById(R.id.buttonSwitchlanguage).performClick();
            // Advances the foreground scheduler by one second before idling, so work the swap
            // schedules with a delay has run before the assertions.
            Robolectric.getForegroundThreadScheduler().advanceBy(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
            StartApp.idle();
            assertEquals(expected, MSDictApp.getCurrentDictionary(a));
            assertEquals(expected.equals("spanish") ? "Spanish" : "English", first.getText().toString());
        }
    }

    /** Every drawer item opens its screen or dialog; help goes to the browser, or offline to a popup. */
    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        MainActivity a = start(new Intent(app, MainActivity.class), true);
        // Each row pairs a drawer item id with the fragment or dialog class it must add. 100L is
        // last, so the loop ends back on the home screen.
        Object[][] expected = {
                {101L, SearchFragment.class}, {102L, SpecialTopicsFragment.class},
                {104L, com.fenlerel.msdict.viewer.dialogs.PremiumDialog.class},
                {201L, RecentFragment.class}, {202L, FavoritesFragment.class},
                {301L, WordOfDayFragment.class}, {401L, RateDialog.class},
                {402L, com.fenlerel.msdict.viewer.dialogs.ShareDialog.class},
                {501L, SettingsFragment.class}, {503L, AboutDictionaryFragment.class},
                {100L, HomeFragment.class}};
        for (Object[] e : expected) {
            // Only the id argument drives onItemClick here; the parent and view are null and the
            // position is 0.
            a.onItemClick(null, null, 0, (Long) e[0]);
            StartApp.idle();
            assertTrue(e[0] + " " + e[1], has(a, (Class<?>) e[1]));
        }
        // The about screen is opened again to read its text, because the loop above ended on home.
        a.onItemClick(null, null, 0, 503L);
        StartApp.idle();
        assertTrue(StartApp.texts(a.getWindow().getDecorView()).contains("Language: English"));

        // With a network, the help item starts an ACTION_VIEW intent for an http address.
        a.onItemClick(null, null, 0, 502L);
        Intent help = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().startsWith("http"));
        // A null active network makes the device look offline to the connectivity shadow.
        Shadows.shadowOf((ConnectivityManager) a.getSystemService(ConnectivityManager.class))
                .setActiveNetworkInfo(null);
        a.onItemClick(null, null, 0, 502L);
        StartApp.idle();
        // Offline, the help item starts no activity.
        assertNull(Shadows.shadowOf(a).getNextStartedActivity());
    }

    /** Settings: offline use without premium goes to the premium dialog and stays off. */
    @Test
    public void settingsOfflineNeedsPremium() throws Exception {
        MainActivity a = start(new Intent(app, MainActivity.class), true);
        a.onItemClick(null, null, 0, 501L);
        StartApp.idle();
        SettingsFragment s = (SettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.details_pane);
        SwitchPreference offline = (SwitchPreference) s.findPreferenceByKey("offline_switch");
        // Calls the change listener directly, as a user toggle would. The false return refuses the
        // change, so the switch stays unchecked and no preference is written.
        assertFalse(offline.getOnPreferenceChangeListener().onPreferenceChange(offline, true));
        StartApp.idle();
        assertFalse(offline.isChecked());
        assertTrue(has(a, com.fenlerel.msdict.viewer.dialogs.PremiumDialog.class));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("offline_switch", false));
    }

    /** SHOW_LOOKUP and the lookup card show the lookup help; the other home cards and the banner. */
    @Test
    public void homeCardsAndLookupIntent() throws Exception {
        // An action-only intent with no component; buildActivity supplies the MainActivity
        // component.
        MainActivity a = start(new Intent("com.fenlerel.msdict.intent.action.SHOW_LOOKUP"), true);
        assertTrue(has(a, LookupHelpFragment.class));
        // The lookup help is both an added fragment and a showing dialog that carries its first
        // title.
        assertTrue(shows(ShadowDialog.getLatestDialog(), a.getString(R.string.lookup_help_title_first)));
        // Dismissing the dialog also removes the fragment, so the card click below is checked from
        // a clean state.
        ShadowDialog.getLatestDialog().dismiss();
        StartApp.idle();
        assertFalse(has(a, LookupHelpFragment.class));
        // cards and shown are parallel arrays: the card at index i must add the class at index i.
        int[] cards = {R.id.cardLookup, R.id.cardRate, R.id.cardInviteFriends};
        Class<?>[] shown = {LookupHelpFragment.class, RateDialog.class,
                com.fenlerel.msdict.viewer.dialogs.ShareDialog.class};
        for (int i = 0; i < cards.length; i++) {
            a.findViewById(cards[i]).performClick();
            StartApp.idle();
            assertTrue(shown[i].getSimpleName(), has(a, shown[i]));
        }

        // The translator card opens the translator's store listing, as it is not installed; the
        // Hindi card waits for a Hindi dictionary; the banner's box opens the first address.
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.cardTranslator).getVisibility());
        // The click starts a store intent for the translator app, which is checked through its
        // data string.
        a.findViewById(R.id.cardTranslator).performClick();
        assertTrue(Shadows.shadowOf(a).getNextStartedActivity().getDataString()
                .startsWith("market://details?id=com.fenlerel.msdict.embedded.wireless.svcon.tlen.full&"));
        // No Hindi dictionary is loaded, so the Hindi card's title is absent from the screen
        // texts.
        assertFalse(StartApp.texts(a.getWindow().getDecorView()).contains(a.getString(R.string.card_hindi_title)));
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.oxford_banner).getVisibility());
        a.findViewById(R.id.more_dicts_box).performClick();
        // The box opens the first entry of UrlList.urls exactly.
        assertEquals(UrlList.urls[0], Shadows.shadowOf(a).getNextStartedActivity().getDataString());
    }

    /** CACHE_INDEX_DIALOG: the cache-index dialog, then the promo dialog only when one is due. */
    @Test
    public void cacheIndexThenPromo() throws Exception {
        // The same intent is delivered again later through ctl.newIntent.
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.CACHE_INDEX_DIALOG");
        MainActivity a = start(intent, true);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(shows(d, a.getString(R.string.cache_index_title)));
        ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The negative button is used here with promo_enabled unset, so no promo dialog may
        // follow.
        StartApp.idle();
        assertFalse(has(a, com.fenlerel.msdict.viewer.dialogs.PromoDialog.class));

        // commit writes the preference synchronously, so it is in place before the next intent
        // arrives.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean("promo_enabled", true).commit();
        // Sends the same action to the running activity, which brings the cache-index dialog up
        // again.
        ctl.newIntent(intent);
        StartApp.idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle();
        // This time the positive button is used and promo_enabled is true, so the promo dialog
        // fragment is added.
        assertTrue(has(a, com.fenlerel.msdict.viewer.dialogs.PromoDialog.class));
        assertTrue(shows(ShadowDialog.getLatestDialog(), a.getString(R.string.promo_dialog_offer)));
    }
}
