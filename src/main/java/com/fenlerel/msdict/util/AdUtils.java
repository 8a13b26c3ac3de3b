package com.fenlerel.msdict.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.fenlerel.config.AppConfig;
import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.ads.AdsRemoval;

/**
 * Whether ads may show, and which ad networks are switched on. Ads are off for premium users,
 * after any purchase, after the remove-ads purchase, and when the configuration turns them off.
 */
public final class AdUtils {

    /**
     * Created on first use by getHuaweiAdLoader and shared after that.
     */
    private static HuaweiAdLoader huaweiAdLoader;

    private AdUtils() {
    }

    public static boolean areAdsEnabled(Context context) {
        // A null context means no ads. The configuration switch is checked before premium and the
        // remove-ads purchase.
        if (context == null || !AppConfig.areAdsEnabled())
            return false;
        return !MSDictApp.isPremium(context)
                && !AdsRemoval.isPurchased(context);
    }

    public static boolean isAdmobEnabled(Context context) {
        // Each network needs both the master ad check and its own switch.
        return areAdsEnabled(context) && AppConfig.isAdMobEnabled();
    }

    public static boolean isFacebookEnabled(Context context) {
        return areAdsEnabled(context) && AppConfig.isFacebookEnabled();
    }

    /** The AdMob native ad in the banner slot ("admob_n"). */
    public static boolean isAdMobNativeEnabled(Context context) {
        // The native format also needs AdMob itself to be on.
        return isAdmobEnabled(context) && AppConfig.isAdMobNativeEnabled();
    }

    /** The Facebook native ad in the banner slot ("facebook_n"). */
    public static boolean isFacebookNativeEnabled(Context context) {
        return isFacebookEnabled(context) && AppConfig.isFacebookNativeEnabled();
    }

    /** The app's own go-premium banner and home card, shown when no network fills. */
    public static boolean isHouseAdAllowed(Context context) {
        return areAdsEnabled(context) && AppConfig.isHouseAdEnabled();
    }

    /**
     * Native ads (under articles and in the word list) show when ads are on and the native order
     * names at least one network that is switched on.
     */
    public static boolean nativeAdsEnabled(Context context) {
        String order = AppConfig.getNativeAdNetworkOrder();
        // An empty or missing order turns native ads off whatever the networks say.
        if (TextUtils.isEmpty(order) || !areAdsEnabled(context))
            return false;
        // The order is a dash-separated list of names. Unknown names are skipped, and one
        // switched-on network is enough.
        for (String network : order.split("-")) {
            if ("admob".equals(network) && isAdmobEnabled(context))
                return true;
            if ("facebook".equals(network) && isFacebookEnabled(context))
                return true;
        }
        return false;
    }

    /**
     * Synchronized so two threads cannot create two loaders.
     */
    public static synchronized HuaweiAdLoader getHuaweiAdLoader() {
        if (huaweiAdLoader == null)
            huaweiAdLoader = new HuaweiAdLoader();
        return huaweiAdLoader;
    }

    /**
     * The "huawei" entry of the banner order. Huawei's ad kit needs HMS Core on the device and is
     * not part of this build, so a load only records whether HMS Core is there; the banner moves
     * on to the next network without waiting.
     */
    public static final class HuaweiAdLoader {

        private static final String TAG = "HuaweiAdLoader";
        private static final String HMS_CORE = "com.huawei.hwid";

        private HuaweiAdLoader() {
        }

        public void loadAd(Context context) {
            // This only logs. It loads nothing and returns nothing, so no caller waits on it.
            if (DeviceUtils.isPackageInstalled(context, HMS_CORE))
                Log.i(TAG, "HMS Core present; the Huawei ad kit is not in this build");
            else
                Log.i(TAG, "HMS Core not installed; no Huawei ad");
        }
    }
}
