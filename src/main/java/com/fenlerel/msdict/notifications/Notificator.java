package com.fenlerel.msdict.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's notification channels, and whether its notifications are on.
 */
public final class Notificator {

    /**
     * One channel each; notificationId is the id the app posts that kind of notification with.
     * GENERAL takes every notification of no other channel.
     */
    public enum Channel {
        /**
         * GENERAL is also the fallback for notification ids that no channel claims.
         */
        GENERAL("msdict_general", "General", 0, NotificationManager.IMPORTANCE_DEFAULT),
        // Ongoing while the service watches the clipboard: low, so it makes no sound.
        TTT("msdict_ttt", "Tap to translate", 6, NotificationManager.IMPORTANCE_LOW);

        final String id;
        final String name;
        final int notificationId;
        final int importance;

        Channel(String id, String name, int notificationId, int importance) {
            this.id = id;
            this.name = name;
            this.notificationId = notificationId;
            this.importance = importance;
        }
    }

    private static final String PREFS_NAME = "notificator";
    private static final String KEY_SETUP_DAY = "setup_day";
    /**
     * 86,400,000 ms.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private Notificator() {
    }

    public static String getChannelId(Channel channel) {
        return channel.id;
    }

    public static CharSequence getChannelName(Channel channel) {
        return channel.name;
    }

    public static int getChannelImportance(Channel channel) {
        return channel.importance;
    }

    /** The channel of the notification posted with this id; GENERAL for an id of no channel. */
    public static String getChannelIdForNotification(int notificationId) {
        // The first channel with a matching id wins, so each channel needs its own notificationId.
        for (Channel channel : Channel.values()) {
            if (channel.notificationId == notificationId)
                return channel.id;
        }
        return Channel.GENERAL.id;
    }

    /** Whether the user lets the app post notifications. */
    public static boolean isEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Whether notifications were set up on or before the given day (days since 1 Jan 1970, UTC),
     * the unit of LicenseManager.today().
     */
    public static boolean isActive(Context context, long today) {
        // -1 means setup has never run.
        long setupDay = prefs(context).getLong(KEY_SETUP_DAY, -1);
        // A setup day later than today, as after the clock is set back, also counts as inactive.
        return setupDay >= 0 && setupDay <= today;
    }

    /**
     * Creates the notification channels (Android 8 and up; creating an existing channel keeps the
     * user's choices) and records the first day notifications were set up.
     */
    public static void setup(Context context) {
        SharedPreferences prefs = prefs(context);
        // Only the first setup is recorded; later calls keep that day. Millisecond time divided by
        // DAY_MS gives whole UTC days, e.g. 172,800,000 ms is day 2.
        if (!prefs.contains(KEY_SETUP_DAY))
            prefs.edit().putLong(KEY_SETUP_DAY, System.currentTimeMillis() / DAY_MS).apply();

        // Channels exist only from Android 8; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Without the service no channels are created, but the setup day is already stored.
            if (manager == null)
                return;
            List<NotificationChannel> channels = new ArrayList<>();
            for (Channel channel : Channel.values())
                channels.add(new NotificationChannel(channel.id, channel.name, channel.importance));
            manager.createNotificationChannels(channels);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
