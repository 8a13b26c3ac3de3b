package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlerel.msdict.viewer.manager.DictionaryManager;

import java.util.ArrayList;

/**
 * The hooks shared by the app's activities: startup events, storage path changes, notifications
 * and purchases restored from a licence.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "MSDict";

    /** True when the context's current configuration is in night mode. */
    public static boolean isDarkTheme(Context context) {
        if (context == null) {
            return false;
        }
        // Only the night bits of uiMode are read; UI_MODE_NIGHT_UNDEFINED counts as not dark.
        int mode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /** A step of the startup has finished; the parameter names it. */
    public void onStartupEvent(String parameter) {
        Log.d(TAG, "startup: " + parameter);
    }

    /**
     * The user chose another storage root: it is saved and the dictionary files are laid out
     * again under it.
     */
    public void onStoragePathChanged(String path) {
        // The new path is saved first, then the loaded dictionaries and their files are dropped.
        MSDictApp.setCustomStoragePath(this, path);
        resetDictionaryCache();
    }

    /** Forgets the loaded dictionaries and removes their files from the current location. */
    protected void resetDictionaryCache() {
        DictionaryManager.getInstance(this).resetState();
        DictionaryManager.clearData(this);
    }

    /** Shows the given notification texts, one paragraph each, in a dialog. */
    public void showNotifications(ArrayList<String> notifications) {
        // No dialog is shown for a null or empty list, or while the activity is finishing.
        if (notifications == null || notifications.isEmpty() || isFinishing()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (String n : notifications) {
            // The separator goes only between texts: ["a", "b"] gives "a\n\nb".
            if (text.length() > 0) {
                text.append("\n\n");
            }
            text.append(n);
        }
        new AlertDialog.Builder(this)
                .setMessage(text.toString())
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }

    /**
     * Records a product as bought: one-time products unlock premium, the others are
     * subscriptions. Called only for purchases that a licence or the store confirmed.
     */
    public void setPurchased(String sku) {
        if (sku == null) {
            return;
        }
        switch (sku) {
            // These are the one-time products. Every other sku, including an unknown one, counts
            // as a subscription.
            case "INAPP_ID_NORMAL":
            case "INAPP_ID_PERSONAL_PROMO":
            case "INAPP_ID_BULK_PROMO":
                // Premium is only ever set here, never cleared.
                if (!isPremium()) {
                    MSDictApp.setPremium(true, this);
                }
                break;
            default:
                MSDictApp.setSubscribed(true, this);
                break;
        }
    }

    protected boolean isPremium() {
        return MSDictApp.isPremium(this);
    }
}
