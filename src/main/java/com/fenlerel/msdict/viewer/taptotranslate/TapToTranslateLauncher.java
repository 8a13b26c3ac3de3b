package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.fenlerel.msdict.viewer.MainActivity;

/**
 * Starts the tap-to-translate service when the feature is on for this app.
 */
public final class TapToTranslateLauncher {
    static final String ACTION_START = "com.fenlerel.msdict.intent.action.TTT_START";
    static final String ACTION_SHOW = "com.fenlerel.msdict.intent.action.TTT_SHOW";
    static final String ACTION_HIDE = "com.fenlerel.msdict.intent.action.TTT_HIDE";

    private TapToTranslateLauncher() {
    }

    /**
     * Starts TTTService with TTT_START when tap-to-translate is on and this app is the chosen
     * translator. From Android 10 on, where only the focused app may read the clipboard, the
     * floating circle is then shown (TTT_SHOW) if the circle switch is on and the overlay
     * permission is granted, and hidden (TTT_HIDE) otherwise.
     */
    public static void launch(MainActivity activity) {
        if (isOn(activity))
            startWithCircle(activity);
    }

    /** TTT_START, then from Android 10 on TTT_SHOW or TTT_HIDE as the circle switch says. */
    static void startWithCircle(Context context) {
        // Started first, so that TTT_SHOW or TTT_HIDE find the service running; send drops the
        // request otherwise.
        start(context);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // getInstance is not null here, because every caller reaches this only after isOn
            // returned true.
            boolean circle = TttSettings.getInstance().isCircleEnabled()
                    && Settings.canDrawOverlays(context);
            send(context, circle ? ACTION_SHOW : ACTION_HIDE);
        }
    }

    /**
     * True when the shared settings say the feature is enabled and name this app's package.
     */
    static boolean isOn(Context context) {
        // initialize comes before getInstance, which can still return null when the shared
        // settings could not be loaded.
        TttSettings.initialize(context);
        TttSettings settings = TttSettings.getInstance();
        return settings != null
                && settings.isTranslateEnabled()
                && context.getPackageName().equals(settings.getAppPackage());
    }

    /** Starts the service in the foreground; TTT_START posts its ongoing notification. */
    public static void start(Context context) {
        Intent intent = new Intent(context, TTTService.class);
        intent.setAction(ACTION_START);
        // From Android 8 on, a service started this way must call startForeground soon after.
        // Below Android 8, ContextCompat uses a plain startService.
        ContextCompat.startForegroundService(context, intent);
    }

    /** Sends TTT_SHOW or TTT_HIDE to the service, which is already running in the foreground. */
    static void send(Context context, String action) {
        Intent intent = new Intent(context, TTTService.class);
        intent.setAction(action);
        try {
            // A plain start is used, which adds no foreground obligation for a service that is
            // already in the foreground.
            context.startService(intent);
        } catch (IllegalStateException e) {
            // The app is in the background and the service is not running: nothing to show or hide.
        }
    }
}
