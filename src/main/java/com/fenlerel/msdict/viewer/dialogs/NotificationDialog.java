/*
 * Payment-method picker. getPaymentMethods builds the list of method ids from the billing state,
 * and newInstance stores that list in the arguments. onCreateDialog shows one item per id and
 * passes the chosen id to the host's startPurchaseWithStore, together with the configured purchase
 * type. If the list is missing or empty, the dialog shows the billing-not-ready message with only
 * an OK button.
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

import java.util.ArrayList;

/** Lets the user choose how to pay: the app store or a card. */
public class NotificationDialog extends DialogFragment {
    public static final String TAG = "NotificationDialog";
    public static final String METHOD_CARD = "card";
    /**
     * Argument key for the list of method ids; the list is kept in arguments so it survives
     * recreation.
     */
    private static final String ARG_METHODS = "methods";

    /**
     * The store once its catalogue is loaded, and the card page when the product to buy and its
     * price are known.
     */
    public static ArrayList<String> getPaymentMethods() {
        // Example: if billing is ready but no product is current, the result is [STORE_ID]; if
        // both hold, the store comes first and the card second; if neither holds, the list is
        // empty.
        ArrayList<String> methods = new ArrayList<>();
        if (Billing.isReady()) {
            methods.add(StoreConfig.STORE_ID);
        }
        if (Billing.getCurrentProduct() != null) {
            methods.add(METHOD_CARD);
        }
        return methods;
    }

    public static NotificationDialog newInstance(ArrayList<String> methods) {
        NotificationDialog dialog = new NotificationDialog();
        Bundle args = new Bundle();
        args.putStringArrayList(ARG_METHODS, methods);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments, methods is null and the not-ready branch below is taken.
        final ArrayList<String> methods = getArguments() != null
                ? getArguments().getStringArrayList(ARG_METHODS) : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.payment_method_title);
        if (methods == null || methods.isEmpty()) {
            return builder.setMessage(R.string.billing_not_ready)
                    .setPositiveButton(R.string.btn_ok, null)
                    .create();
        }

        String[] labels = new String[methods.size()];
        for (int i = 0; i < labels.length; i++) {
            // labels are index-aligned with methods, so which in the click handler indexes both.
            labels[i] = label(methods.get(i));
        }
        return builder.setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FragmentActivity activity = getActivity();
                        // Under any other host, choosing an item only dismisses the dialog.
                        if (activity instanceof BillingBaseActivity) {
                            ((BillingBaseActivity) activity).startPurchaseWithStore(
                                    methods.get(which), StoreConfig.getPurchaseType(activity));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private String label(String method) {
        if (StoreConfig.STORE_ID.equals(method)) {
            return getString(R.string.payment_method_store);
        }
        if (METHOD_CARD.equals(method)) {
            return getString(R.string.payment_method_card);
        }
        // An id that is neither the store nor the card is shown as the raw id.
        return method;
    }
}
