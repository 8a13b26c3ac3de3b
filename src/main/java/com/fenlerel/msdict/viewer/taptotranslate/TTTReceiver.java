package com.fenlerel.msdict.viewer.taptotranslate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.fenlerel.msdict.viewer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the tap-to-translate setting changes (sent by the settings screen below Android 8)
 * and the device start / app update, after which the service is started again when the feature
 * is on. Also lists the apps that can serve as translator.
 */
public class TTTReceiver extends BroadcastReceiver {
    /** Sent to this receiver only (explicit intent) with one or more of the extras below. */
    static final String ACTION_SETTINGS = "com.fenlerel.msdict.intent.action.TTT_SETTINGS";
    /** The action of the translator apps' activity, which getTranslatorApps looks for. */
    static final String ACTION_TRANSLATE = "com.fenlerel.msdict.intent.action.TTT_TRANSLATE";

    static final String EXTRA_ENABLED = "ttt-enabled";
    static final String EXTRA_PACKAGE = "ttt-package";
    static final String EXTRA_PROMPT_TYPE = "ttt-prompt-type";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Each extra is applied only when present, so one broadcast changes one setting and leaves
        // the others as stored.
        if (ACTION_SETTINGS.equals(action)) {
            if (intent.hasExtra(EXTRA_ENABLED))
                TTTProvider.setEnabled(context, intent.getBooleanExtra(EXTRA_ENABLED, false));
            if (intent.hasExtra(EXTRA_PACKAGE))
                TTTProvider.setDictPackage(context, intent.getStringExtra(EXTRA_PACKAGE));
            if (intent.hasExtra(EXTRA_PROMPT_TYPE))
                onPromptTypeChanged(context, intent.getStringExtra(EXTRA_PROMPT_TYPE));
        } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // The foreground service does not survive a restart or an update of the app.
            if (TapToTranslateLauncher.isOn(context))
                TapToTranslateLauncher.start(context);
        }
    }

    /**
     * When clips are translated at once, a floating icon left from the icon prompt is hidden.
     */
    private static void onPromptTypeChanged(Context context, String promptType) {
        // Any prompt type but the icon hides the icon. The hide is sent only while the feature is
        // on for this app, when the service is expected to be running.
        if (!context.getString(R.string.settings_ttt_prompt_icon).equals(promptType)
                && TapToTranslateLauncher.isOn(context))
            TapToTranslateLauncher.send(context, TapToTranslateLauncher.ACTION_HIDE);
    }

    /**
     * The installed apps that can translate for tap-to-translate: those with an activity for the
     * TTT_TRANSLATE action. This app comes first.
     */
    public static List<ResolveInfo> getTranslatorApps(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(ACTION_TRANSLATE);
        List<ResolveInfo> found = pm.queryIntentActivities(intent, 0);
        List<ResolveInfo> apps = new ArrayList<>();
        // An empty list when the package manager gives none.
        if (found == null)
            return apps;
        for (ResolveInfo info : found) {
            // Entries without an activity are left out, since their package cannot be read.
            if (info.activityInfo == null)
                continue;
            // This app goes to the front; the others keep the package manager's order.
            if (context.getPackageName().equals(info.activityInfo.packageName))
                apps.add(0, info);
            else
                apps.add(info);
        }
        return apps;
    }

    public static void setDictPackage(Context context, String packageName) {
        // Delivered through the receiver, so the provider changes only once onReceive has run.
        send(context, new Intent().putExtra(EXTRA_PACKAGE, packageName));
    }

    public static void setEnabled(Context context, boolean enabled) {
        send(context, new Intent().putExtra(EXTRA_ENABLED, enabled));
    }

    public static void setPromptType(Context context, String promptType) {
        send(context, new Intent().putExtra(EXTRA_PROMPT_TYPE, promptType));
    }

    /**
     * Called once the app is configured: copies the shared settings (which another app of the
     * family may have changed) into the stored state, then starts the service (and from Android 10
     * on shows or hides the circle) when the feature is on for this app, or stops it when it is not.
     */
    public static void setup(Context context) {
        TttSettings.initialize(context);
        TttSettings settings = TttSettings.getInstance();
        // With no instance there is nothing to copy. The service is then neither started nor
        // stopped.
        if (settings == null)
            return;

        settings.load(context);
        // Copied into the provider so that TTTService, which asks isBypassed, follows the shared
        // settings.
        TTTProvider.setEnabled(context, settings.isTranslateEnabled());
        TTTProvider.setDictPackage(context, settings.getAppPackage());

        if (TapToTranslateLauncher.isOn(context))
            TapToTranslateLauncher.startWithCircle(context);
        else
            context.stopService(new Intent(context, TTTService.class));
    }

    private static void send(Context context, Intent intent) {
        // An explicit class, so only this receiver gets ACTION_SETTINGS. Explicit broadcasts still
        // reach manifest receivers from Android 8 on.
        intent.setClass(context, TTTReceiver.class);
        intent.setAction(ACTION_SETTINGS);
        context.sendBroadcast(intent);
    }
}
