package com.fenlerel.monetization;

import android.content.Context;

/**
 * Navigation, settings and notification events, logged like {@link Analytics}.
 */
public final class EventLogger {

    private EventLogger() {
    }

    /**
     * Logged under the event name as given, without the prefix that logNotification adds.
     */
    public static void logEvent(Context context, String event) {
        Analytics.logEvent(context, event);
    }

    /** A notification action the app was opened with, logged as "Notification_" + action. */
    public static void logNotification(Context context, String action) {
        // For example, action "Bulk" logs "Notification_Bulk".
        Analytics.logEvent(context, "Notification_" + action);
    }
}
