package com.fenlerel.msdict.viewer;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.licensing.LicenseManager;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;
import com.fenlerel.msdict.viewer.taptotranslate.TTTService;
import com.fenlerel.msdict.viewer.taptotranslate.TapToTranslateLauncher;
import com.fenlerel.msdict.viewer.taptotranslate.TttSettings;

import java.lang.ref.WeakReference;

/**
 * The application. Holds the app-wide state, most of it kept in the default SharedPreferences:
 * the edition flags (plain settings, the ordinary free edition unless set), the purchase state
 * saved by setPremium/setSubscribed, the chosen storage path and the foreground state.
 */
public class MSDictApp extends Application {

    /** Told when the remote/app configuration has been loaded. */
    public interface AppConfiguredListener {
        void onAppConfigured();
    }

    /** A fragment that wants to hear that the configuration was loaded (see MainActivity). */
    public interface ConfigListener {
        void onAppConfigured();
    }

    /**
     * The main activity's part in the purchase state: it hears when the set of usable
     * dictionaries changed (premium or subscription gained or lost), and it starts the card
     * payment that the purchase dialogs offer.
     */
    public interface StateListener {
        void onDictionariesChanged();

        void payWithCard();
    }

    private static final String KEY_EDITION = "app_edition";
    private static final String KEY_PREMIUM = "premium";
    private static final String KEY_SUBSCRIBED = "subscribed";
    private static final String KEY_STORAGE_PATH = "custom_storage_path";
    private static final String KEY_CONFIG_TIME = "configuration_loaded_at";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, kept as a long so it compares directly with
     * currentTimeMillis.
     */
    private static final long CONFIG_LIFETIME = 24L * 60 * 60 * 1000;

    private static final String TRANSLATOR_PACKAGE = "com.fenlerel.msdict.embedded.wireless.svcon.tlen.full";

    /** Developer setting "strict_mode": MainActivity turns StrictMode on when it is set. */
    public static boolean strictMode = false;

    private static MSDictApp instance;
    private static boolean inForeground = false;
    /**
     * Weak, so holding the listener statically does not keep a paused or destroyed activity in
     * memory.
     */
    private static WeakReference<StateListener> stateListener;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getCustomStoragePath returns null and isRatingSupported returns false.
        instance = this;
        strictMode = prefs(this).getBoolean("strict_mode", false);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    // region Editions (plain settings; default is the ordinary free edition)

    private static String getEdition(Context context) {
        // An unset edition reads as "free". A value not listed below matches no edition, so
        // requiresPurchase is true for it.
        return prefs(context).getString(KEY_EDITION, "free");
    }

    public static boolean isFullVersion(Context context) {
        return "full".equals(getEdition(context));
    }

    public static boolean isProVersion(Context context) {
        return "pro".equals(getEdition(context));
    }

    public static boolean isBundledEdition(Context context) {
        return "bundled".equals(getEdition(context));
    }

    public static boolean isBundled(Context context) {
        return isBundledEdition(context);
    }

    public static boolean isOemEdition(Context context) {
        return "oem".equals(getEdition(context));
    }

    public static boolean isSubscriptionEdition(Context context) {
        return "subscription".equals(getEdition(context));
    }

    /** The free edition sells its content; the full and pro editions come with it. */
    public static boolean requiresPurchase(Context context) {
        // Every edition other than full and pro requires a purchase here, including bundled, oem
        // and subscription.
        return !isFullVersion(context) && !isProVersion(context);
    }

    // endregion

    // region Purchases (saved only by a completed purchase or licence)

    public static boolean isPremium(Context context) {
        return prefs(context).getBoolean(KEY_PREMIUM, false);
    }

    public static void setPremium(boolean premium, Context context) {
        // The old value is read before the write so listeners hear only a real change. Writing the
        // same value again is silent.
        boolean changed = isPremium(context) != premium;
        prefs(context).edit().putBoolean(KEY_PREMIUM, premium).apply();
        if (changed) {
            notifyDictionariesChanged();
        }
    }

    public static boolean isSubscribed(Context context) {
        return prefs(context).getBoolean(KEY_SUBSCRIBED, false);
    }

    public static void setSubscribed(boolean subscribed, Context context) {
        boolean changed = isSubscribed(context) != subscribed;
        prefs(context).edit().putBoolean(KEY_SUBSCRIBED, subscribed).apply();
        if (changed) {
            notifyDictionariesChanged();
        }
    }

    public static boolean hasSubscription(Context context) {
        return isSubscribed(context);
    }

    /**
     * A licence that LicenseManager holds and that has not expired. Nothing here grants one: it
     * comes only from LicenseManager's own activation and expiry rules.
     */
    public static boolean hasTemporaryLicense(Context context) {
        LicenseManager lm = LicenseManager.getInstance();
        return lm != null && lm.isLicensed() && !lm.isExpired();
    }

    /** Paid dictionaries became usable or not: the foreground activity refreshes. */
    private static void notifyDictionariesChanged() {
        // A listener is present only while an activity implementing StateListener is resumed.
        // Otherwise the change is stored and nobody is told.
        StateListener listener = stateListener != null ? stateListener.get() : null;
        if (listener != null) {
            listener.onDictionariesChanged();
        }
    }

    // endregion

    // region Dictionaries and storage

    /**
     * The id of the dictionary in use: the last one opened, else the first one. Null when there
     * are no dictionaries.
     */
    public static String getCurrentDictionary(Context context) {
        Dictionary[] dictionaries = DictionaryManager.getInstance(context).getDictionaries();
        String last = prefs(context).getString("LastOpenDict", null);
        if (dictionaries != null) {
            for (Dictionary d : dictionaries) {
                // If "LastOpenDict" is unset or names a dictionary that is no longer installed, it
                // matches nothing and the first dictionary is used.
                if (d.getId().equals(last)) {
                    return last;
                }
            }
            if (dictionaries.length > 0) {
                return dictionaries[0].getId();
            }
        }
        return null;
    }

    /** The folder that holds the dictionary folders. */
    public static String getDictionaryDir(Context context) {
        return DictionaryManager.getInstance(context).getFilePath();
    }

    /** The storage root chosen in settings, or null for the default location. */
    public static String getCustomStoragePath() {
        if (instance == null) {
            return null;
        }
        String path = prefs(instance).getString(KEY_STORAGE_PATH, null);
        // An empty saved path counts as the default location, so saving "" resets the choice.
        return TextUtils.isEmpty(path) ? null : path;
    }

    public static void setCustomStoragePath(Context context, String path) {
        prefs(context).edit().putString(KEY_STORAGE_PATH, path).apply();
    }

    /** Setting "new_format": the dictionaries on the device are in the new record format. */
    public static boolean supportsNewFormat(Context context) {
        return prefs(context).getBoolean("new_format", false);
    }

    public static boolean isDownloadSkipped(Context context) {
        return prefs(context).getBoolean("suppres-download-prompt", false);
    }

    /**
     * True when the configuration loaded in this process is more than a day old. The time is
     * taken the first time this is asked after a load, and again when it is found expired
     * (the caller then loads the configuration anew).
     */
    public static boolean isConfigurationExpired(Context context) {
        SharedPreferences sp = prefs(context);
        long now = System.currentTimeMillis();
        long loadedAt = sp.getLong(KEY_CONFIG_TIME, 0);
        // Example: nothing recorded yet → record now and return false. Recorded 86,401,000 ms ago
        // → expired, return true and record now. A clock set back gives a negative gap, which is
        // never expired.
        boolean expired = loadedAt != 0 && now - loadedAt > CONFIG_LIFETIME;
        if (loadedAt == 0 || expired) {
            sp.edit().putLong(KEY_CONFIG_TIME, now).apply();
        }
        return expired;
    }

    // endregion

    // region Home cards and look

    public static String getAppTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    public static Context getThemedContext(Context context) {
        return new ContextThemeWrapper(context, R.style.AppTheme);
    }

    /** Campaign source for store links: the saved install referrer, else the package name. */
    public static String getUtmSource(Context context) {
        // The package name is the fallback when no referrer has been saved.
        return prefs(context).getString("utm_source", context.getPackageName());
    }

    /** A Hindi dictionary is among the installed ones. */
    public static boolean hasHindiSupport(Context context) {
        Dictionary[] dictionaries = DictionaryManager.getInstance(context).getDictionaries();
        if (dictionaries != null) {
            for (Dictionary d : dictionaries) {
                // Matches any language code beginning with "hi", whatever its case.
                if (d.getLanguage() != null && d.getLanguage().toLowerCase().startsWith("hi")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasHindiDisabled(Context context) {
        return prefs(context).getBoolean("hindi_disabled", false);
    }

    /** The translator app is installed. */
    public static boolean hasTranslatorSupport(Context context) {
        return DeviceUtils.isPackageInstalled(context, TRANSLATOR_PACKAGE);
    }

    /** Setting "translator_offer": the translator app is offered on the home screen. */
    public static boolean hasTranslatorOffer(Context context) {
        return prefs(context).getBoolean("translator_offer", true);
    }

    public static boolean isOxfordBannerEnabled(Context context) {
        return prefs(context).getBoolean("publisher_banner", true);
    }

    public static boolean isPromoEnabled(Context context) {
        return prefs(context).getBoolean("promo_enabled", false);
    }

    /** Rating needs an app that opens store listings. */
    public static boolean isRatingSupported() {
        if (instance == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + instance.getPackageName()));
        // resolveActivity returns null when no installed app handles the market: scheme.
        return intent.resolveActivity(instance.getPackageManager()) != null;
    }

    // endregion

    // region Foreground state

    public static void onActivityResumed() {
        // A single flag: the last call wins, so a pause followed by another activity's resume
        // leaves it true.
        inForeground = true;
    }

    public static void onActivityPaused() {
        inForeground = false;
    }

    /** The resumed activity hears dictionary changes while it is in front. */
    public static void onActivityResumed(Context activity) {
        if (activity instanceof StateListener) {
            stateListener = new WeakReference<>((StateListener) activity);
        }
    }

    public static void onActivityPaused(Context activity) {
        // Only the registered activity clears the listener. A late pause from an older activity
        // after the next one resumed keeps the new listener.
        if (stateListener != null && stateListener.get() == activity) {
            stateListener = null;
        }
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    // endregion

    /**
     * Starts the tap-to-translate service when the feature is on, and stops it when it is off.
     */
    public static void onTapToTranslateChanged(Context context) {
        // If getInstance still returns null after initialize, the feature counts as off and the
        // service is stopped.
        TttSettings.initialize(context);
        TttSettings settings = TttSettings.getInstance();
        if (settings != null && settings.isTranslateEnabled()) {
            TapToTranslateLauncher.start(context);
        } else {
            context.stopService(new Intent(context, TTTService.class));
        }
    }
}
