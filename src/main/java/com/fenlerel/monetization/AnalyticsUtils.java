package com.fenlerel.monetization;

import android.content.Context;

/**
 * Steps and results of the card payment page, logged like {@link Analytics}.
 */
public final class AnalyticsUtils {

    private AnalyticsUtils() {
    }

    /** Logged as "Pay_With_Card_" + the step, e.g. "Pay_With_Card_Cancelled". */
    public static void logPayWithCardEvent(Context context, String step) {
        // The step is appended as given, so a null step logs "Pay_With_Card_null".
        Analytics.logEvent(context, "Pay_With_Card_" + step);
    }
}
