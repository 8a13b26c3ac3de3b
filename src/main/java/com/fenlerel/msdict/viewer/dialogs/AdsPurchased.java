/*
 * Dialog offering ad removal. Its positive button selects Billing.PRODUCT_NORMAL and starts the
 * purchase flow of the host BillingBaseActivity, using the purchase type configured in
 * StoreConfig. The negative button closes it.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.viewer.BillingBaseActivity;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.store.StoreConfig;

/** The remove-ads offer: ads go with premium, so its button starts the premium purchase. */
public class AdsPurchased extends DialogFragment {
    /**
     * Fragment tag under which the host shows this dialog.
     */
    public static final String TAG = "AdsPurchased";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.remove_ads_title)
                .setMessage(R.string.remove_ads_message)
                .setPositiveButton(R.string.remove_ads_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        // Under a host that is not a BillingBaseActivity, the button only closes
                        // the dialog.
                        if (activity instanceof BillingBaseActivity) {
                            // The product is selected before the flow is started on the next line.
                            Billing.selectProduct(Billing.PRODUCT_NORMAL);
                            ((BillingBaseActivity) activity).startPurchaseFlow(StoreConfig.getPurchaseType(activity));
                        }
                    }
                })
                .setNegativeButton(R.string.purchase_close, null)
                .create();
    }
}
