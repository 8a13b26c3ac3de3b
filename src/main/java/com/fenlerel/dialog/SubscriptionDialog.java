/*
 * Shows the subscription sheet, tagged SubscriptionDialog, by inflating the shared purchase layout
 * and handing PurchaseViews the products of the Subscription purchase type.
 */
package com.fenlerel.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.viewer.R;

/** The subscription as a bottom sheet: monthly or yearly. */
public class SubscriptionDialog extends BaseBottomSheetFragment {
    public static final String TAG = "SubscriptionDialog";

    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_purchase;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Every product of the type gets its own button, and a tap starts the Subscription
        // purchase flow.
        PurchaseViews.bind(this, view, Billing.PurchaseType.Subscription,
                Billing.PurchaseType.Subscription.getProducts(), R.string.subscription_message);
    }
}
