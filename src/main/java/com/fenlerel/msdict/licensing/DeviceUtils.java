/*
 * Static helpers that answer one-off questions about the device and the app by querying Android
 * system services: display rotation and size, the package manager, connectivity, the camera list,
 * the clipboard and overlay settings. The class has no fields, so every method reads the current
 * system value on each call, and the calls can be made in any order. Several methods turn a failed
 * lookup into a fixed answer: 0 for a missing version, false for a missing package, and true when
 * the connectivity check throws. The short methods near the end only delegate to the earlier ones
 * or combine them.
 */
package com.fenlerel.msdict.licensing;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;

public class DeviceUtils {

    /**
     * Works out whether the display is in portrait or landscape from the current rotation together
     * with the pixel size of the default display, so it also covers devices whose natural
     * orientation is landscape. The result is only PORTRAIT, LANDSCAPE or 0 (for an unknown
     * rotation). Rotations 180 and 270 are folded into the same two values, so reverse
     * orientations are never reported.
     */
    public static int getScreenOrientation(@NonNull Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int rotation = windowManager.getDefaultDisplay().getRotation();
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // The test below decides the natural orientation. A phone of 1080x1920 at ROTATION_90
        // reports width 1920 > height 1080, so it counts as naturally portrait and the result is
        // LANDSCAPE. A tablet of 1920x1200 at ROTATION_0 fails both halves of the test, so it
        // takes the else branch, which also gives LANDSCAPE. A square display never passes the
        // test.
        int orientation;

        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width
                || (rotation == Surface.ROTATION_90
                || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                default:
                    orientation = 0;
            }
        } else {
            // if the device's natural orientation is landscape or if the device
            // is square:
            switch (rotation) {
                case Surface.ROTATION_0:
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                default:
                    orientation = 0;
            }
        }
        return orientation;

    }

    /**
     * True when getScreenOrientation reports a portrait value. Each call reads the display again.
     */
    public static boolean isPortrait(@NonNull Context context){
        return getScreenOrientation(context) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ||
                getScreenOrientation(context) == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ;
    }

    /**
     * Only checks whether some installed activity would handle a VIEW intent for the fixed web
     * address; nothing is launched.
     */
    public static boolean canOpenWebsite(Context context) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://www.vendor.example"));

        return intent.resolveActivity(context.getPackageManager()) != null;

    }

    /**
     * Reads this app's own versionCode from its PackageInfo, and returns 0 when the package
     * manager cannot find the package.
     */
    public static int getVersionCode(Context context) {
        int v;
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
            v = pinfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            v = 0;
        }
        return v;
    }

    /**
     * True only when called on the thread that owns the main looper; a thread with no looper gets
     * null here and so returns false.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Delegates to isPackageInstalled with the store's package name.
     */
    public static boolean isPlayStoreInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    /**
     * Existence is judged by whether getPackageInfo throws NameNotFoundException. The
     * GET_ACTIVITIES flag only widens what is fetched and does not affect the answer.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        boolean found = true;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }

        return found;
    }

    /**
     * Connected means an active network exists and reports isConnected. Any Throwable from the
     * lookup, such as a missing service or permission, is treated as connected, so callers assume
     * the network is up rather than blocking on an error.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Checks only the write-external-storage permission, using the compat helper so it works on
     * every API level.
     */
    public static boolean hasStoragePermission(Context activity) {
        final int permission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Scans the cameras in index order and returns the first index whose facing matches; -1 means
     * none does. One CameraInfo object is refilled on each pass.
     */
    public static int findCameraByFacing(int facing) {
        int camId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0, count = Camera.getNumberOfCameras(); i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                camId = i;
                break;
            }
        }
        return camId;
    }

    /**
     * Returns the trimmed text of the first clip item, or null when there is no clip, no usable
     * item or empty text. HTML is chosen only when the first MIME type is text/html, and the HTML
     * is converted to plain text. Plain text is accepted when any listed type is text/plain.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboardManager =
                (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        // get the clipboard text
        String clipText = null;
        if (clipboardManager.hasPrimaryClip()) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            ClipDescription clipDescription = clipData.getDescription();
            if (clipData.getItemCount() > 0 && clipDescription.getMimeTypeCount() > 0 &&
                    clipDescription.getMimeType(0).equals(ClipDescription.MIMETYPE_TEXT_HTML)) {
                // HTML content
                clipText = Html.fromHtml(clipData.getItemAt(0).getHtmlText()).toString();
                // The empty check runs before trim, so a clip that holds only whitespace comes
                // back as an empty string, not null.
                if (!TextUtils.isEmpty(clipText))
                    clipText = clipText.trim();
                else
                    clipText = null;
            } else if (clipData.getItemCount() > 0 && clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                // plain text content
                CharSequence charSequence = clipData.getItemAt(0).getText();
                clipText = null;
                if (charSequence != null) {
                    clipText = charSequence.toString();
                    if (!TextUtils.isEmpty(clipText))
                        clipText = clipText.trim();
                    else
                        clipText = null;
                }
            }
        }

        return clipText;
    }

    /**
     * Opens the system screen for granting overlay permission to this package, only when it is not
     * yet granted. The result is not awaited, so callers must check canDrawOverlays again later.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestOverlayPermission(Context activity) {
        if (!Settings.canDrawOverlays(activity)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }
    }

    /**
     * True when Build.MODEL starts with either of the two prefixes below; a null model gives
     * false.
     */
    public static boolean isSamsungS8Model() {
        String model = android.os.Build.MODEL;
        return model != null && (model.startsWith("SM-G950") || model.startsWith("SM-G955"));
    }

    /**
     * The app's version code, as the rating prompt keeps it per version.
     */
    public static int getAppVersion(Context context) {
        return getVersionCode(context);
    }

    /**
     * True when a network connection is up.
     */
    public static boolean isOnline(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * True when the screens that waited for the dictionaries can be refreshed: storage permission
     * is held and the dictionaries are loaded.
     */
    public static boolean needsRefresh(Context context) {
        // Both conditions must hold. The permission check comes first, so the DictionaryManager
        // singleton is fetched only when permission is held.
        return hasStoragePermission(context)
                && com.fenlerel.msdict.viewer.manager.DictionaryManager.getInstance(context).isAvailable();
    }
}
