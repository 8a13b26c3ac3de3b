package com.fenlerel.msdict.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.viewer.R;

/**
 * The offers: other apps offered to the user (string arrays offer_app_ids, offer_app_names,
 * offer_app_packages, in the same order), each shown once, and the remove-ads offer.
 */
public class OfferChecker {
    /**
     * Holds the "shown" flags, keyed by offer id; nothing else is stored in this file.
     */
    private static final String PREFS = "offers";
    private static OfferChecker instance;

    /**
     * The instance only carries setOfferShown; every other member is static.
     */
    public static synchronized OfferChecker getInstance() {
        if (instance == null) {
            instance = new OfferChecker();
        }
        return instance;
    }

    /** The first offer not shown yet whose app is not installed, or null. */
    public static String getPendingOffer(Context context) {
        String[] ids = context.getResources().getStringArray(R.array.offer_app_ids);
        String[] packages = context.getResources().getStringArray(R.array.offer_app_packages);
        SharedPreferences prefs = prefs(context);
        // The loop stops at the shorter array, so an id with no package is never offered. Arrays
        // out of step pair an id with another app's package.
        for (int i = 0; i < ids.length && i < packages.length; i++) {
            // An id never stored reads as not shown. Installed apps are passed over without being
            // marked, so that offer comes back if its app is removed.
            if (!prefs.getBoolean(ids[i], false) && !DeviceUtils.isPackageInstalled(context, packages[i])) {
                return ids[i];
            }
        }
        return null;
    }

    public static boolean isOfferAvailable(Context context) {
        return getPendingOffer(context) != null;
    }

    /** An offered app is installed on the device. */
    public static boolean isOfferAppInstalled(Context context) {
        for (String pkg : context.getResources().getStringArray(R.array.offer_app_packages)) {
            if (DeviceUtils.isPackageInstalled(context, pkg)) {
                return true;
            }
        }
        return false;
    }

    /** Removing ads can be bought: the store is there and nothing premium is owned yet. */
    public static boolean isNoAdsOfferAvailable(Context context) {
        // A null context gives no offer rather than a failed call.
        return context != null && Billing.isAvailable(context)
                && !Billing.isPremium(context);
    }

    /** The offer's app name, or null for an unknown offer. */
    public static String getOfferName(Context context, String offerId) {
        return lookup(context, offerId, R.array.offer_app_names);
    }

    /** The offer's app package, or null for an unknown offer. */
    public static String getOfferPackage(Context context, String offerId) {
        return lookup(context, offerId, R.array.offer_app_packages);
    }

    private static String lookup(Context context, String offerId, int arrayRes) {
        String[] ids = context.getResources().getStringArray(R.array.offer_app_ids);
        String[] values = context.getResources().getStringArray(arrayRes);
        // Values are matched by position. With duplicate ids the first one wins.
        for (int i = 0; i < ids.length && i < values.length; i++) {
            if (ids[i].equals(offerId)) {
                return values[i];
            }
        }
        return null;
    }

    public void setOfferShown(String offerId, boolean shown, Context context) {
        // Passing false makes the offer pending again.
        prefs(context).edit().putBoolean(offerId, shown).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
