package com.fenlerel.msdict.licensing;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.viewer.R;

import java.util.TimeZone;
import java.util.UUID;

/**
 * The licence: a trial counted in days from installation (plus a one-time bonus), and a licence
 * key. The only keys that count are "inapp", which holds while the store reports a one-time
 * premium purchase, and a key the licence server accepted (see KeyActivator). No key is made here.
 */
public class LicenseManager {

    public interface ReadyListener {
        void onReady();
    }

    /** The key of a licence bought in the app. */
    public static final String KEY_INAPP = "inapp";

    private static final String PREFS = "license";
    private static final String KEY_FIRST_DAY = "first_day";
    private static final String KEY_LAST_DAY = "last_day";
    private static final String KEY_KEY = "key";
    private static final String KEY_SERIAL = "serial";
    private static final String KEY_EXTRA_ID = "extra_id";
    private static final String KEY_BONUS = "bonus_granted";
    /**
     * Days are counted as whole 24-hour blocks of local time.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private static LicenseManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private int installDay;
    private int lastDay;
    private String key;
    private boolean bonusGranted;

    private LicenseManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        load();
    }

    /** Creates the instance once; getInstance returns null before. */
    public static synchronized void init(Context context) {
        // Only the first context is used; later calls change nothing.
        if (instance == null) {
            instance = new LicenseManager(context);
        }
    }

    public static synchronized LicenseManager getInstance() {
        return instance;
    }

    /** Reads the licence state again; the listener hears onReady next on the main thread. */
    public static void checkLicense(Context context, final ReadyListener listener) {
        // The reload is synchronous; only the listener is posted.
        checkLicense(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onReady();
            }
        });
    }

    /** Reads the licence state again: install day, days seen, key and bonus. */
    public static void checkLicense(Context context) {
        init(context);
        getInstance().load();
    }

    /** Today as a day number: whole days since 1970-01-01 in local time. */
    public static int today() {
        long now = System.currentTimeMillis();
        // The offset is added before dividing, so the day turns at local midnight. At UTC+2, 23:30
        // UTC is 01:30 local and already the next day. The offset includes daylight time at that
        // instant.
        return (int) ((now + TimeZone.getDefault().getOffset(now)) / DAY_MILLIS);
    }

    private static int dayOf(long millis) {
        return (int) ((millis + TimeZone.getDefault().getOffset(millis)) / DAY_MILLIS);
    }

    /**
     * The install day is the earlier of the first day this app saw and the package's install
     * time. The latest day seen is kept, so turning the clock back gives no trial days back.
     */
    private synchronized void load() {
        int today = today();
        // On the first run the first day seen is today.
        int firstDay = prefs.getInt(KEY_FIRST_DAY, today);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (info.firstInstallTime > 0) {
                // The earlier day wins, so a stored first day later than the package's install
                // time is moved back to it.
                firstDay = Math.min(firstDay, dayOf(info.firstInstallTime));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the first day seen stands
        }
        installDay = firstDay;
        // lastDay never decreases.
        lastDay = Math.max(today, prefs.getInt(KEY_LAST_DAY, today));
        key = prefs.getString(KEY_KEY, null);
        bonusGranted = prefs.getBoolean(KEY_BONUS, false);
        // Writes back, so the first day is recorded on the first run. apply saves asynchronously.
        prefs.edit()
                .putInt(KEY_FIRST_DAY, installDay)
                .putInt(KEY_LAST_DAY, lastDay)
                .apply();
    }

    public synchronized int getDaysSinceInstall() {
        // With the clock set back, the latest day seen still counts. Install day 100, last day 110
        // and clock at day 105 give 10 days.
        int day = Math.max(today(), lastDay);
        // A clock before the install day gives 0, not a negative count.
        return Math.max(0, day - installDay);
    }

    /** Trial days left, bonus included; 0 once the trial is over. */
    public synchronized int getDaysRemaining() {
        // The trial length comes from resources. For example, a 14-day trial after 20 days gives
        // 0, not -6.
        int days = context.getResources().getInteger(R.integer.license_trial_days);
        if (bonusGranted) {
            days += context.getResources().getInteger(R.integer.license_bonus_days);
        }
        return Math.max(0, days - getDaysSinceInstall());
    }

    /** The trial is over and there is no licence. */
    public boolean isExpired() {
        return !isLicensed() && getDaysRemaining() <= 0;
    }

    /** A key that counts: "inapp" with the purchase still reported, or an activated key. */
    public synchronized boolean isLicensed() {
        if (key == null) {
            return false;
        }
        // Any other stored key counts as it is. "inapp" asks the store on every call, so it stops
        // counting when the purchase is no longer reported.
        return !KEY_INAPP.equals(key) || Billing.hasPurchase(context);
    }

    /** The licence goes beyond the trial. */
    public boolean isExtended() {
        return isLicensed();
    }

    public synchronized boolean hasKey() {
        // True for "inapp" even when the purchase is no longer reported; isLicensed tells the
        // difference.
        return key != null;
    }

    /** Adds the bonus days to the trial, once per installation. */
    public synchronized void grantBonus() {
        if (!bonusGranted) {
            bonusGranted = true;
            // Stored, so the bonus survives restarts; getDaysRemaining counts it from the next
            // call on.
            prefs.edit().putBoolean(KEY_BONUS, true).apply();
        }
    }

    /**
     * Records a licence bought in the app; only "inapp" is taken, and it holds only while the
     * store reports the purchase. Other keys become a licence only through KeyActivator.
     */
    public void setLicenseKey(String licenseKey) {
        if (!KEY_INAPP.equals(licenseKey)) {
            // Anything else, null included, is refused.
            throw new IllegalArgumentException("Only a key the licence server accepted is taken");
        }
        storeKey(licenseKey);
    }

    /** A key the licence server accepted (KeyActivator). */
    synchronized void storeKey(String licenseKey) {
        // Memory and preferences change together; the preferences are saved asynchronously.
        key = licenseKey;
        prefs.edit().putString(KEY_KEY, licenseKey).apply();
    }

    /** The key built into this edition (string predefined_license_key), or null when empty. */
    public String getPredefinedKey() {
        // A blank resource counts as no key.
        String predefined = context.getString(R.string.predefined_license_key).trim();
        return predefined.isEmpty() ? null : predefined;
    }

    /** This installation's id, made once at random; payment and activation requests carry it. */
    public synchronized String getSerial() {
        // Synchronized so two first callers cannot make two different serials.
        String serial = prefs.getString(KEY_SERIAL, null);
        if (serial == null) {
            serial = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_SERIAL, serial).apply();
        }
        return serial;
    }

    /** The card payment's transaction id, sent with the next key activation. */
    public void setExtraId(String extraId) {
        // With null, SharedPreferences removes the stored id.
        prefs.edit().putString(KEY_EXTRA_ID, extraId).apply();
    }

    public String getExtraId() {
        return prefs.getString(KEY_EXTRA_ID, null);
    }
}
