package com.fenlerel.msdict.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The version of the installed app.
 */
public final class VersionUtils {

    private VersionUtils() {
    }

    /** The version code of the installed package, 0 when it cannot be read. */
    @SuppressWarnings("deprecation")
    public static int getInstalledVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // This is the deprecated int code. It holds only the lower 32 bits of the long version
            // code.
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Real version codes are positive, so 0 stands apart as unknown.
            return 0;
        }
    }
}
