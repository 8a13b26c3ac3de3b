package com.fenlerel.monetization;

import android.content.Context;

/**
 * Home screen events and the home ad card's impressions and clicks, logged like
 * {@link Analytics}.
 */
public final class AnalyticsTracker {

    private AnalyticsTracker() {
    }

    public static void logEvent(Context context, String event) {
        Analytics.logEvent(context, event);
    }

    /** One impression of the home ad card, by the provider that filled it (e.g. "admob", "house"). */
    public static void logAdImpression(Context context, String provider) {
        // For example "Home_Card_Ad_Impression provider=admob". The provider is written as given,
        // including null.
        Analytics.logEvent(context, "Home_Card_Ad_Impression provider=" + provider);
    }

    public static void logAdClick(Context context) {
        Analytics.logEvent(context, "Home_Card_Ad_Click");
    }
}
