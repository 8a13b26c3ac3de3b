/*
 * Untitled dialog that inflates the purchase layout and lets PurchaseViews.bind fill it with the
 * premium message and the products of the purchase type configured in StoreConfig. For a one-time
 * purchase type, the product list is replaced by the single product that
 * PurchaseType.getOneTimeProduct picks for the dialog's origin, as returned by
 * PurchaseViews.comesFrom.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.billing.Billing;
import com.fenlerel.dialog.PurchaseType;
import com.fenlerel.dialog.PurchaseViews;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.store.StoreConfig;

import java.util.Collections;
import java.util.List;

/**
 * The full go-premium dialog: what premium gives and the products of the configured purchase type
 * (a promotion's product when opened from one).
 */
public class PremiumDialog extends DialogFragment {
    public static final String TAG = "PremiumDialog";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is drawn without a dialog title; theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_purchase, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Billing.PurchaseType type = StoreConfig.getPurchaseType(requireContext());
        List<String> products = type.getProducts();
        // Only the OneTime type narrows the list; other types bind every product from getProducts.
        if (type == Billing.PurchaseType.OneTime) {
            products = Collections.singletonList(PurchaseType.getOneTimeProduct(PurchaseViews.comesFrom(this)));
        }
        PurchaseViews.bind(this, view, type, products, R.string.premium_message);
    }
}
