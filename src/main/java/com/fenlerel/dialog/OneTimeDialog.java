/*
 * Shows the one-time purchase sheet by inflating the shared purchase layout and letting
 * PurchaseViews fill it with exactly one product.
 */
package com.fenlerel.dialog;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.viewer.R;

import java.util.Collections;

/** The one-time purchase as a bottom sheet: one product, a promotion's when opened from one. */
public class OneTimeDialog extends BaseBottomSheetFragment {
    @Override
    protected int getLayoutResId() {
        return R.layout.dialog_purchase;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The comes-from argument picks the product: "Notification_Bulk" gives the bulk promotion,
        // while no argument or any other value gives the normal product.
        String product = PurchaseType.getOneTimeProduct(PurchaseViews.comesFrom(this));
        PurchaseViews.bind(this, view, Billing.PurchaseType.OneTime,
                Collections.singletonList(product), R.string.premium_message);
    }
}
