package com.fenlerel.msdict.viewer.ads;

import android.content.Context;

import com.fenlerel.billing.Billing;

/** Ads go away with any premium purchase: the remove-ads offer sells premium. */
public final class AdsRemoval {
    private AdsRemoval() {
    }

    /**
     * This is true for any premium purchase; no separate ads product exists.
     */
    public static boolean isPurchased(Context context) {
        return Billing.isPurchased(context);
    }
}
