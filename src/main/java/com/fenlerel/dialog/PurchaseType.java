package com.fenlerel.dialog;

import android.content.Context;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.viewer.dialogs.PremiumDialog;
import com.fenlerel.store.StoreConfig;

/** Which purchase dialog the go-premium action shows. */
public final class PurchaseType {
    public static final String NOT_INITIALIZED = "not-initialized";

    private PurchaseType() {
    }

    /**
     * "one-time", "subscription" or "subscription-triple" from the store configuration, or
     * "not-initialized" while the store's inventory is not loaded.
     */
    public static String getType(Context context) {
        // The store type is not read before the inventory loads. The sentinel makes getDialogTag
        // fall back to PremiumDialog.
        if (!Billing.isReady()) {
            return NOT_INITIALIZED;
        }
        return StoreConfig.getPurchaseType(context).getType();
    }

    /** The fragment tag of the dialog that MainActivity.showGoPremium adds for the type. */
    public static String getDialogTag(Context context) {
        String type = getType(context);
        if (Billing.PurchaseType.Subscription.getType().equals(type)) {
            return SubscriptionDialog.TAG;
        }
        if (Billing.PurchaseType.SubscriptionTriple.getType().equals(type)) {
            return SubscriptionTripleDialog.TAG;
        }
        // One-time, not-initialized and any unknown type all get the one-time dialog.
        return PremiumDialog.TAG;
    }

    /** The one-time product a dialog opened from this source offers: promotions have their own. */
    public static String getOneTimeProduct(String comesFrom) {
        // The literal is compared first, so a null source gives the normal product.
        if ("Notification_Personal".equals(comesFrom)) {
            return Billing.PRODUCT_PERSONAL_PROMO;
        }
        if ("Notification_Bulk".equals(comesFrom)) {
            return Billing.PRODUCT_BULK_PROMO;
        }
        return Billing.PRODUCT_NORMAL;
    }
}
