/*
 * Fills the shared purchase layout for the purchase sheets and wires its buttons back to the
 * hosting activity. bind sets the message, rebuilds one button per product id, shows redeem only
 * for an unlicensed user, and makes close dismiss. Product buttons record the chosen product with
 * Billing before starting the purchase flow of the given type, and every button dismisses the
 * sheet.
 */
package com.fenlerel.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenlerel.billing.Billing;
import com.fenlerel.billing.ProductInfo;
import com.fenlerel.msdict.licensing.LicenseManager;
import com.fenlerel.msdict.viewer.BillingBaseActivity;
import com.fenlerel.msdict.viewer.R;

import java.util.List;
import java.util.Locale;

/**
 * Fills the layout dialog_purchase of the purchase dialogs: a message, one button per product
 * (its title and price once the store's catalogue is loaded), redeem and close.
 */
public final class PurchaseViews {
    private PurchaseViews() {
    }

    public static void bind(final DialogFragment dialog, View root, final Billing.PurchaseType type,
                            List<String> productIds, int messageRes) {
        ((TextView) root.findViewById(R.id.purchase_message)).setText(messageRes);

        LinearLayout options = root.findViewById(R.id.purchase_options);
        // Emptied first so a second bind on the same view does not leave the earlier buttons
        // behind.
        options.removeAllViews();
        for (final String productId : productIds) {
            Button button = new Button(root.getContext());
            ProductInfo product = Billing.getProduct(productId);
            // A product the store has not loaded yet gives null, and the button falls back to the
            // plain go-premium label; clicking it still selects that id.
            if (product != null) {
                button.setText(product.getTitle() + " \u2013 " + product.getFormattedPrice(Locale.getDefault()));
            } else {
                button.setText(R.string.label_go_premium);
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = dialog.getActivity();
                    if (activity instanceof BillingBaseActivity) {
                        // Selects the product before the flow of this type starts; outside a
                        // BillingBaseActivity nothing is bought and the click only dismisses.
                        Billing.selectProduct(productId);
                        ((BillingBaseActivity) activity).startPurchaseFlow(type);
                    }
                    dialog.dismissAllowingStateLoss();
                }
            });
            options.addView(button, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        View redeem = root.findViewById(R.id.purchase_redeem);
        LicenseManager lm = LicenseManager.getInstance();
        // Hidden when LicenseManager has no instance yet or the user is already licensed.
        redeem.setVisibility(lm != null && !lm.isLicensed() ? View.VISIBLE : View.GONE);
        redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = dialog.getActivity();
                // The activity is taken before the dismiss so the redeem dialog can still be shown
                // from it.
                dialog.dismissAllowingStateLoss();
                if (activity instanceof BillingBaseActivity) {
                    ((BillingBaseActivity) activity).showRedeemDialog(false);
                }
            }
        });

        root.findViewById(R.id.purchase_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismissAllowingStateLoss();
            }
        });
    }

    /** The "comes-from" argument that MainActivity.addDialogFragment sets. */
    public static String comesFrom(DialogFragment dialog) {
        // Null when the sheet has no arguments or no comes-from entry.
        return dialog.getArguments() != null ? dialog.getArguments().getString("comes-from") : null;
    }
}
