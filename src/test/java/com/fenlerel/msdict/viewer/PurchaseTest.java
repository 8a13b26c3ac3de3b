/*
 * Robolectric tests that drive the main activity through the purchase flows: the premium sheet and
 * its payment-method chooser, promotion intents, the offer page activity, the card-payment web
 * page and its result codes, the trial licence with key redemption, and the popup queue. Each test
 * starts the app with storage granted and the licence agreement accepted, then calls activity
 * methods directly and runs StartApp.idle after each step, so posted work and dialogs settle
 * before the assertions. Static state of the listed classes and the StoreStub purchases are reset
 * before and after every test, so no test depends on the ones run before it.
 */
package com.fenlerel.msdict.viewer;

import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.PopupManager;
import com.fenlerel.PopupManager.PopupType;
import com.fenlerel.billing.Billing;
import com.fenlerel.dialog.OneTimeDialog;
import com.fenlerel.msdict.licensing.KeyActivator;
import com.fenlerel.msdict.licensing.LicenseManager;
import com.fenlerel.msdict.viewer.dialogs.PremiumDialog;
import com.fenlerel.msdict.viewer.manager.SessionStats;
import com.fenlerel.stubs.store.StoreStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Go premium, pay by card, licence, popups. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * The application shared by all steps; permissions, preferences and started activities are
     * read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test.
     */
    @Before
    @After
    public void resetStatics() throws Exception {
        // Each static non-final field of these classes is set by reflection, booleans to false and
        // the rest to null, clearing cached instances and flags.
        for (Class<?> c : new Class<?>[] {PopupManager.class, PermissionAwareActivity.class, Billing.class, LicenseManager.class, SessionStats.class}) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? (Object) false : null);
                }
            }
        }
        // Store purchases are cleared too, so an inventory query starts with nothing owned.
        StoreStub.clearPurchases();
    }

    /** Starts the app; accepts the licence agreement when asked to. */
    private MainActivity start(Intent intent, boolean accept) throws Exception {
        // Permission and storage state are set before the activity is built, because setup runs
        // its creation, start and resume at once.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        StartApp.idle();
        if (accept) {
            // The agreement must be the latest dialog; its positive button accepts it, which the
            // first test checks through the show_license_agreement preference.
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(StartApp.texts(d.getWindow().getDecorView()).contains("License agreement"));
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            StartApp.idle();
        }
        return a;
    }

    /**
     * The fragment must exist under the tag and hold a dialog, otherwise this throws a
     * NullPointerException.
     */
    private List<String> dialogTexts(MainActivity a, String tag) {
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        return StartApp.texts(f.getDialog().getWindow().getDecorView());
    }

    @Test
    public void goPremiumFromDrawerAndIntentsStaysUnpaid() throws Exception {
        MainActivity a = start(new Intent(app, MainActivity.class), true);
        assertFalse(a.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show_license_agreement", true));

        ListView drawer = a.findViewById(R.id.left_drawer);
        // The drawer click goes straight to the activity's item listener with id 104; the
        // assertions below show it opens the premium sheet.
        a.onItemClick(drawer, null, 0, 104);
        StartApp.idle();
        DialogFragment premium = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(PremiumDialog.TAG);
        assertTrue(premium instanceof PremiumDialog);
        assertTrue(dialogTexts(a, PremiumDialog.TAG).contains("Premium \u2013 $9.99"));

        // buy: choose the store; the stand-in cancels and the app stays free
        ((ViewGroup) premium.getView().findViewById(R.id.purchase_options)).getChildAt(0).performClick();
        StartApp.idle();
        // The payment chooser is the latest dialog; picking its first item, the app store, ends
        // with no purchase, so both premium checks stay false.
        androidx.appcompat.app.AlertDialog methods = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("How do you want to pay?", "App store", "Bank card", "Cancel"),
                StartApp.texts(methods.getWindow().getDecorView()));
        Shadows.shadowOf(methods.getListView()).performItemClick(0);
        StartApp.idle();
        assertFalse(Billing.isPremium(a));
        assertFalse(MSDictApp.isPremium(a));

        // a promotion shows the one-time sheet with its own product
        a.onNewIntent(new Intent("com.fenlerel.msdict.intent.action.PERSONAL_PROMO"));
        StartApp.idle();
        // The personal promotion puts a one-time dialog under the same tag as the premium sheet,
        // with its own product and price.
        assertTrue(a.getSupportFragmentManager().findFragmentByTag(PremiumDialog.TAG) instanceof OneTimeDialog);
        assertTrue(dialogTexts(a, PremiumDialog.TAG).contains("Premium (personal offer) \u2013 $4.99"));

        // A bulk promotion aimed at the premium screen shows no dialog in the main activity but
        // starts BulkNotificationActivity, which is then built from that started intent.
        Intent bulk = new Intent("com.fenlerel.msdict.intent.action.BULK_PROMO");
        bulk.putExtra("bulk_notification_target_screen", "premium");
        a.onNewIntent(bulk);
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(BulkNotificationActivity.class.getName(), next.getComponent().getClassName());
        BulkNotificationActivity b = Robolectric.buildActivity(BulkNotificationActivity.class, next).setup().get();
        StartApp.idle();
        assertEquals("http://127.0.0.1:8765/offer.html",
                Shadows.shadowOf((WebView) b.findViewById(R.id.webView)).getLastLoadedUrl());
        // The buy button on the offer page opens the dialog tagged NotificationDialog in that
        // activity.
        View buy = b.findViewById(R.id.buttonBuy);
        assertEquals(View.VISIBLE, buy.getVisibility());
        buy.performClick();
        StartApp.idle();
        assertNotNull(b.getSupportFragmentManager().findFragmentByTag("NotificationDialog"));

        // offline, a failed page shows the message; the blank page that clears it keeps it
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved here and restored after the check, so later steps see a
        // connection again.
        NetworkInfo online = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        WebView web = b.findViewById(R.id.webView);
        WebViewClient client = Shadows.shadowOf(web).getWebViewClient();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; the about:blank page that starts next must not
        // hide the error text.
        client.onReceivedError(web, -2, "offline", "http://127.0.0.1:8765/offer.html");
        client.onPageStarted(web, "about:blank", null);
        assertEquals(View.VISIBLE, b.findViewById(R.id.webview_error_text).getVisibility());
        Shadows.shadowOf(cm).setActiveNetworkInfo(online);

        // inventory: only what the store reports as owned counts, and only while it does
        StoreStub.markPurchased(Billing.PRODUCT_NORMAL);
        // The activity serves as both context and listener; premium follows what the store reports
        // each time, true after marking and false again after clearing.
        Billing.queryInventory(a, a);
        StartApp.idle();
        assertTrue(Billing.isPremium(a));
        StoreStub.clearPurchases();
        Billing.queryInventory(a, a);
        StartApp.idle();
        assertFalse(Billing.isPremium(a));
    }

    /**
     * Builds a fresh card-payment activity from the given intent; a non-null page is reported as
     * loaded, as the WebView would on finishing it.
     */
    private PayWithCardWebActivity payPage(Intent intent, String page) throws Exception {
        PayWithCardWebActivity p = Robolectric.buildActivity(PayWithCardWebActivity.class, intent).setup().get();
        StartApp.idle();
        if (page != null) p.onPageLoaded(page);
        return p;
    }

    @Test
    public void payByCardEndsWithItsResult() throws Exception {
        MainActivity a = start(new Intent(app, MainActivity.class), true);
        a.payWithCard();
        Intent pay = Shadows.shadowOf(app).getNextStartedActivity();
        PayWithCardWebActivity p = payPage(pay, null);
        String url = Shadows.shadowOf((WebView) p.findViewById(R.id.webView)).getLastLoadedUrl();
        // The card page address carries amount, currency, language, licence serial and product id
        // as query parameters; the value after name= is not checked.
        assertTrue(url, url.startsWith(app.getString(R.string.payment_url_card) + "?amount=9.99&currency=USD&lang=en&id="
                + LicenseManager.getInstance().getSerial() + "&inapp=INAPP_ID_NORMAL&name="));

        // The result parameters follow "#result?" in the fragment, after the page's own query.
        String base = "https://pay.example.com/card?inapp=INAPP_ID_NORMAL#result?";
        // An error result leaves the page open; a transaction id with a createTime finishes it
        // with response code 0 and the purchase data.
        p.onPageLoaded(base + "error=payment");
        assertFalse(p.isFinishing());
        p.onPageLoaded(base + "transactionId=T1&createTime=2024-01-02%2003%3A04%3A05");
        assertTrue(p.isFinishing());
        Intent result = Shadows.shadowOf(p).getResultIntent();
        assertEquals(0, result.getIntExtra("RESPONSE_CODE", -1));
        PayWithCardWebActivity.PurchaseData data =
                (PayWithCardWebActivity.PurchaseData) result.getSerializableExtra("INAPP_PURCHASE_DATA");
        assertEquals("T1", data.transactionId);
        assertEquals("INAPP_ID_NORMAL", data.inAppPurchaseData);
        assertNotNull(data.createTime);

        // A status=done page finishes with code 6, and pressing back on a page with no result
        // gives code 1.
        assertEquals(6, Shadows.shadowOf(payPage(pay, base + "status=done")).getResultIntent().getIntExtra("RESPONSE_CODE", -1));
        PayWithCardWebActivity back = payPage(pay, null);
        back.onBackPressed();
        assertEquals(1, Shadows.shadowOf(back).getResultIntent().getIntExtra("RESPONSE_CODE", -1));

        // the card result is kept for the licence server, and buys nothing by itself
        Shadows.shadowOf(a).receiveResult(pay, Activity.RESULT_OK, result);
        StartApp.idle();
        // Once the result reaches the main activity, the transaction id is kept as the licence's
        // extra id while premium stays false.
        assertEquals("T1", LicenseManager.getInstance().getExtraId());
        assertFalse(Billing.isPremium(a));
    }

    @Test
    public void trialExpiresAndKeysAreRefused() throws Exception {
        MainActivity a = start(new Intent(app, MainActivity.class), true);
        LicenseManager lm = LicenseManager.getInstance();
        // A fresh install starts with 7 trial days; moving first_day 8 days back and checking
        // again expires it, and the remaining days then read 0, not -1.
        assertEquals(7, lm.getDaysRemaining());
        app.getSharedPreferences("license", Context.MODE_PRIVATE).edit()
                .putInt("first_day", LicenseManager.today() - 8).commit();
        LicenseManager.checkLicense(app);
        assertTrue(lm.isExpired());
        assertEquals(0, lm.getDaysRemaining());

        // A refused key shows the refusal text and stores no key; closing the dialog with its
        // negative button while the trial is expired finishes the activity.
        a.showRedeemDialog(true);
        StartApp.idle();
        DialogFragment redeem = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("RedeemDialog");
        androidx.appcompat.app.AlertDialog d = (androidx.appcompat.app.AlertDialog) redeem.getDialog();
        ((EditText) d.findViewById(R.id.redeem_key)).setText("ABCD-1234");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.idle();
        assertTrue(StartApp.texts(d.getWindow().getDecorView()).contains(app.getString(R.string.redeem_refused)));
        assertFalse(lm.hasKey());
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartApp.idle();
        assertTrue(a.isFinishing());

        // The bonus turns 0 remaining days into 6 and clears the expiry.
        lm.grantBonus();
        assertEquals(6, lm.getDaysRemaining());
        assertFalse(lm.isExpired());

        // a predefined key is tried once: the refusal marks it checked
        new KeyActivator(a).activate("PREDEFINED-KEY");
        // The refusal of the predefined key sets predefined-key-checked, after which
        // maybeStartKeyActivation returns false.
        StartApp.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("predefined-key-checked", false));
        assertFalse(lm.hasKey());
        assertFalse(a.maybeStartKeyActivation(com.fenlerel.msdict.viewer.manager.DictionaryManager.getInstance(a)));
    }

    /**
     * Sets the private SessionStats count to 1 by reflection, then calls getPopupToShow once for
     * each step from `from` to `to`; the step number only labels the result, e.g. "[5:GoPremium]",
     * which lists the steps that gave a popup other than None.
     */
    private String popups(MainActivity a, int from, int to) throws Exception {
        Field count = SessionStats.class.getDeclaredField("count");
        count.setAccessible(true);
        count.set(SessionStats.getInstance(a), 1);
        List<String> shown = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            PopupType t = PopupManager.getPopupToShow(a);
            if (t != PopupType.None) shown.add(i + ":" + t);
        }
        return shown.toString();
    }

    @Test
    public void popupQueueAndDueRules() throws Exception {
        MainActivity a = start(new Intent(app, MainActivity.class), true);
        // order GoPremium-RemoveAds-Interstitial-...: the first is due after first_popup_interval
        // (5) articles, each next one its own interval after the last; the licence agreement shown
        // at start uses up the first due slot
        assertEquals("[17:RemoveAds, 23:Interstitial]", popups(a, 0, 30));
        // With the statics reset and the saved popup state cleared, the same walk gives GoPremium
        // at step 5 as well.
        resetStatics();
        app.getSharedPreferences("popup_on_article", Context.MODE_PRIVATE).edit().clear().commit();
        assertEquals("[5:GoPremium, 17:RemoveAds, 23:Interstitial]", popups(a, 0, 30));

        // Online the download prompt is chosen, offline the no-connection popup; once the prompt
        // is suppressed, even online gives NoInternetConnection.
        assertEquals(PopupType.Download, PopupManager.getDownloadPopup(a, true));
        assertEquals(PopupType.NoInternetConnection, PopupManager.getDownloadPopup(a, false));
        PopupManager.setDownloadPromptSuppressed(a, true);
        assertEquals(PopupType.NoInternetConnection, PopupManager.getDownloadPopup(a, true));
        // handlePopup shows each popup, which is checked by its text: a plain dialog for the
        // missing connection and the AdsPurchased fragment for removing ads.
        a.handlePopup(PopupType.NoInternetConnection, null);
        StartApp.idle();
        assertTrue(StartApp.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No internet connection"));
        a.handlePopup(PopupType.RemoveAds, null);
        StartApp.idle();
        assertTrue(dialogTexts(a, "AdsPurchased").contains("Remove ads"));
    }
}
