package com.fenlerel.store;

import android.content.Context;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.viewer.R;

/** What this build sells and through which store. */
public final class StoreConfig {
    /** The payment method id of the app store (see NotificationDialog.getPaymentMethods). */
    public static final String STORE_ID = "google";

    private StoreConfig() {
    }

    /** The purchase type set by the string resource store_purchase_type; one-time when unknown. */
    public static Billing.PurchaseType getPurchaseType(Context context) {
        Billing.PurchaseType type = Billing.PurchaseType.fromType(context.getString(R.string.store_purchase_type));
        // When fromType finds no type for the resource value, the build falls back to one-time
        // purchases.
        return type != null ? type : Billing.PurchaseType.OneTime;
    }
}
