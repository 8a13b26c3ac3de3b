package com.fenlerel.msdict.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.fenlerel.msdict.viewer.taptotranslate.TTTService;
import com.fenlerel.msdict.viewer.taptotranslate.TttSettings;

/**
 * Whether the device and the app can offer the tap-to-translate features.
 */
public final class FeatureChecks {

    private FeatureChecks() {
    }

    /**
     * Tap-to-translate needs the clipboard service and the app's TTTService. From Android 10 on
     * it works through a floating overlay, which low-RAM devices do not allow.
     */
    public static boolean isTapToTranslateAvailable(Context context) {
        // Without a clipboard service there is nothing to watch.
        if (context.getSystemService(Context.CLIPBOARD_SERVICE) == null)
            return false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // A null ActivityManager is not taken to mean low RAM.
            if (am != null && am.isLowRamDevice())
                return false;
        }

        try {
            // This throws when TTTService is not declared for this package, and the feature is
            // then reported as unavailable.
            context.getPackageManager().getServiceInfo(new ComponentName(context, TTTService.class), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Looking up copied text in this app (the lookup card and its help): tap-to-translate is
     * available and no other app of the family has been chosen as the translator.
     */
    public static boolean isLookupEnabled(Context context) {
        if (!isTapToTranslateAvailable(context))
            return false;
        TttSettings settings = TttSettings.getInstance();
        // When there are no settings, no other translator has been chosen, so this app does the
        // lookup.
        if (settings == null)
            return true;
        String pkg = settings.getAppPackage();
        // Lookups stay here when no package has been chosen, or when this app's own package has
        // been chosen.
        return pkg == null || pkg.equals(context.getPackageName());
    }
}
