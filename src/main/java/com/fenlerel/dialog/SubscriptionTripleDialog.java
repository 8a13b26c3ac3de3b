/*
 * Shows the three-period subscription sheet, tagged SubscriptionTripleDialog, on the shared
 * purchase layout, which PurchaseViews fills from the SubscriptionTriple purchase type.
 */
package com.fenlerel.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.viewer.R;

/** The subscription as a bottom sheet with three periods: monthly, quarterly, yearly. */
public class SubscriptionTripleDialog extends BaseBottomSheetFragment {
    public static final String TAG = "SubscriptionTripleDialog";

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_purchase;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Same message as the plain subscription sheet; only the product list and the purchase
        // flow type differ, so taps start the SubscriptionTriple flow.
        PurchaseViews.bind(this, view, Billing.PurchaseType.SubscriptionTriple,
                Billing.PurchaseType.SubscriptionTriple.getProducts(), R.string.subscription_message);
    }
}
