package com.fenlerel.dialog;

import android.content.Context;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.licensing.LicenseManager;
import com.fenlerel.msdict.viewer.R;

/** Who may be offered another app: users of some days (integer offer_min_days) without premium. */
public final class OfferEligibility {
    private OfferEligibility() {
    }

    public static boolean isEligible(Context context) {
        // Initialised first, so getInstance below has an instance to return.
        LicenseManager.init(context);
        LicenseManager lm = LicenseManager.getInstance();
        // Premium users are never eligible, however long the app has been installed.
        return !Billing.isPremium(context)
                && lm.getDaysSinceInstall() >= context.getResources().getInteger(R.integer.offer_min_days);
    }
}
