package com.fenlerel.config;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The app's remote-style configuration: popup intervals and order, ad network orders, feature
 * flags. There is no configuration server; the values come from app_config.properties, shipped
 * with the app beside this class and read from the class path (no Context needed). The getters
 * read it on first use; {@link #load} reads it again and answers on the main looper.
 * A key that is missing or unreadable gives the neutral value named at each getter.
 */
public final class AppConfig {

    private static final String TAG = "AppConfig";
    private static final String FILE = "app_config.properties";

    /**
     * Null until the first read.
     */
    private static Properties values;

    private AppConfig() {
    }

    /**
     * Reads the shipped configuration and calls back on the main looper: onLoaded, or onFailed
     * when the file cannot be read (the values read before, if any, are kept).
     */
    public static void load(final AppConfigCallback callback) {
        // The file is read on the calling thread and only the callback is posted, so the callback
        // comes later even when load is called on the main thread.
        final boolean ok = reload();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok)
                    callback.onLoaded();
                else
                    callback.onFailed();
            }
        });
    }

    /**
     * Shares its lock with get, so a first read from a getter and a reload never run at once.
     */
    private static synchronized boolean reload() {
        Properties read = new Properties();
        // A name without a leading '/' is looked up in the package of AppConfig.
        InputStream in = AppConfig.class.getResourceAsStream(FILE);
        if (in == null) {
            Log.w(TAG, FILE + " not found");
            return false;
        }
        try {
            // Read as UTF-8; Properties.load on a plain stream would take ISO-8859-1.
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            read.load(reader);
            reader.close();
        } catch (IOException e) {
            Log.w(TAG, "cannot read " + FILE, e);
            return false;
        }
        // Replaced only after a full read, so a failed reload keeps the earlier values.
        values = read;
        return true;
    }

    private static synchronized String get(String key) {
        // When the first read fails, an empty set is kept, so the file is not read again on every
        // getter. All getters then give their fallbacks until load succeeds.
        if (values == null && !reload())
            values = new Properties();
        String value = values.getProperty(key);
        // Values are trimmed, so " true " still counts as true.
        return value != null ? value.trim() : null;
    }

    /** Empty values count as not set. */
    private static String getString(String key) {
        String value = get(key);
        // An empty value takes the fallback, just like a missing one.
        return TextUtils.isEmpty(value) ? null : value;
    }

    private static String getString(String key, String fallback) {
        String value = getString(key);
        return value != null ? value : fallback;
    }

    private static int getInt(String key, int fallback) {
        String value = getString(key);
        if (value == null)
            return fallback;
        try {
            // A value such as "60s" is logged and gives the fallback.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Log.w(TAG, key + " is not a number: " + value);
            return fallback;
        }
    }

    private static boolean getBoolean(String key) {
        // Only "true", in any case, turns a flag on; any other value, or none, leaves it off.
        return "true".equalsIgnoreCase(getString(key));
    }

    // ad networks

    /** Banner networks in order, "-" separated: admob, admob_n, facebook, facebook_n, huawei, ms. */
    public static String getAdNetworkOrder() {
        return getString("ad_network_order");
    }

    /** Native (article) ad networks in order, "-" separated: admob, facebook. */
    public static String getNativeAdNetworkOrder() {
        return getString("native_ad_network_order");
    }

    public static boolean areAdsEnabled() {
        return getBoolean("ads_enabled");
    }

    public static boolean isAdMobEnabled() {
        return getBoolean("admob_enabled");
    }

    public static boolean isAdMobNativeEnabled() {
        return getBoolean("admob_native_enabled");
    }

    public static boolean isFacebookEnabled() {
        return getBoolean("facebook_enabled");
    }

    public static boolean isFacebookNativeEnabled() {
        return getBoolean("facebook_native_enabled");
    }

    public static boolean isHouseAdEnabled() {
        return getBoolean("house_ads_enabled");
    }

    /** AdMob unit of the interstitial; null when none is configured. */
    public static String getInterstitialUnitId() {
        return getString("interstitial_unit_id");
    }

    // popups (intervals are counted in articles; 0 turns a popup off unless it is first in order)

    /** Popup types in order, "-" separated, named as PopupManager.PopupType constants. */
    public static String getPopupOrder() {
        // Empty rather than null, so callers can split it without a check.
        return getString("popup_order", "");
    }

    public static int getFirstPopupInterval() {
        return getInt("first_popup_interval", 0);
    }

    public static int getDownloadInterval() {
        return getInt("download_interval", 0);
    }

    public static int getGoPremiumInterval() {
        return getInt("go_premium_interval", 0);
    }

    public static int getInterstitialInterval() {
        return getInt("interstitial_interval", 0);
    }

    public static int getLicenseAgreementInterval() {
        return getInt("license_agreement_interval", 0);
    }

    public static int getOfferAppInterval() {
        return getInt("offer_app_interval", 0);
    }

    public static int getRateInterval() {
        return getInt("rate_interval", 0);
    }

    public static int getRemoveAdsInterval() {
        return getInt("remove_ads_interval", 0);
    }

    /** The popup forced at start: "buy", "offerApp", "removeAds", or "none". */
    public static String getStartupAction() {
        return getString("startup_action", "none");
    }

    /** Who sees the remove-ads prompt at start: "all", "freemium", or "none". */
    public static String getRemoveAdsAudience() {
        return getString("remove_ads_audience", "none");
    }

    public static boolean isGoPremiumPromptEnabled() {
        return getBoolean("go_premium_prompt_enabled");
    }

    public static boolean isRemoveAdsPromptEnabled() {
        return getBoolean("remove_ads_prompt_enabled");
    }

    public static boolean isOfferAppPromptEnabled() {
        return getBoolean("offer_app_prompt_enabled");
    }

    public static boolean isRatePromptEnabled() {
        return getBoolean("rate_prompt_enabled");
    }

    public static boolean isInterstitialInsteadOfPremium() {
        return getBoolean("interstitial_instead_of_premium");
    }

    public static boolean isRateDialogEnabled() {
        return getBoolean("rate_dialog_enabled");
    }

    // home screen

    public static boolean isHomeMenuEnabled() {
        return getBoolean("home_menu_enabled");
    }

    public static boolean isRateCardEnabled() {
        return getBoolean("rate_card_enabled");
    }

    public static boolean isTranslatorCardEnabled() {
        return getBoolean("translator_card_enabled");
    }

    public static boolean isHindiCardEnabled() {
        return getBoolean("hindi_card_enabled");
    }

    public static boolean isMoreDictsEnabled() {
        return getBoolean("more_dicts_enabled");
    }

    /** The invite-friends message; null hides the invite card. */
    public static String getInviteFriends() {
        return getString("invite_friends");
    }

    /** Percentage saved by the no-ads offer, shown on its card. */
    public static int getNoAdsSavings() {
        return getInt("no_ads_savings", 0);
    }

    // other

    /** Dictionary language for notifications: a language code, "auto" (device language) or null. */
    public static String getDefaultLanguage() {
        return getString("default_language");
    }

    /** Address of the bulk-offer page; null when none is configured. */
    public static String getBulkNotificationUrl() {
        return getString("bulk_notification_url");
    }

    /** Inactivity after which the card payment page gives up. */
    public static int getCardPaymentTimeoutMillis() {
        // Falls back to 60000 ms, one minute.
        return getInt("card_payment_timeout_millis", 60000);
    }

    /**
     * The activity the search view's camera button opens; null when none is configured or the
     * configured class is not an Activity of this app.
     */
    public static Class<? extends Activity> getCameraActivityClass() {
        String name = getString("camera_activity_class");
        if (name == null)
            return null;
        try {
            // The class must exist and extend Activity; otherwise asSubclass throws
            // ClassCastException.
            return Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            Log.w(TAG, "no camera activity " + name);
            return null;
        }
    }
}
