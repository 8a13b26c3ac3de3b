package com.fenlerel.msdict.util;

import android.content.Context;
import android.text.format.Formatter;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.fenlerel.msdict.licensing.DeviceUtils;
import com.fenlerel.msdict.viewer.ConnectionDialog;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.SettingsFragment;

/** Network state, and the messages about the network and the download that go with it. */
public final class NetworkUtils {

    private NetworkUtils() {
    }

    /** A network connection is up. */
    public static boolean isNetworkAvailable(Context context) {
        return DeviceUtils.isNetworkConnected(context);
    }

    /**
     * Tells the user how much the offline download fetches. The settings screen shows it under
     * its offline item; on any other screen it is a toast.
     */
    public static void showDatabaseSize(MainActivity activity, Fragment fragment, long size) {
        // A closing activity gets no message at all.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        String text = activity.getString(R.string.download_size_message,
                Formatter.formatFileSize(activity, size));
        // If the settings fragment is no longer attached, the message is shown as a toast instead.
        if (fragment instanceof SettingsFragment && fragment.isAdded()) {
            ((SettingsFragment) fragment).showDownloadStatus(text);
        } else {
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        }
    }

    /** The no-connection dialog, unless the activity is closing. */
    public static void showNoConnection(MainActivity activity) {
        // No dialog is shown on an activity that is missing or closing.
        if (activity != null && !activity.isFinishing()) {
            ConnectionDialog.show(activity, null);
        }
    }
}
