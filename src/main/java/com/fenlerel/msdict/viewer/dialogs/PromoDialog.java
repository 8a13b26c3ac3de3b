/*
 * Promotion dialog whose text and buttons follow the purchase and licence state. A purchaser gets
 * a thank-you and a single OK button. Anyone else gets the expired, days-left or general offer
 * text, and "Go Premium" asks MainActivity to show the purchase dialog with "Promo_Dialog" as its
 * origin.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.billing.Billing;
import com.fenlerel.msdict.licensing.LicenseManager;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.R;

/**
 * The promotion shown after the cache-index dialog when DictionaryManager.shouldShowPromo says
 * so. Its text follows the licence state: trial over, a few trial days left, already premium, or
 * the general offer. Unless the user is premium, "Go Premium" opens the purchase dialog.
 */
public class PromoDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // Read once and used for both the message and the choice of buttons.
        boolean purchased = Billing.isPurchased(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.promo_dialog_title)
                .setMessage(getMessage(context, purchased));
        if (purchased) {
            builder.setPositiveButton(R.string.dialogs_ok, null);
        } else {
            builder.setPositiveButton(R.string.promo_dialog_go_premium,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Under any other host the button only closes the dialog.
                            if (getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).showGoPremium("Promo_Dialog");
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialogs_not_now, null);
        }
        return builder.create();
    }

    private String getMessage(Context context, boolean purchased) {
        if (purchased) {
            return context.getString(R.string.promo_dialog_thanks);
        }
        LicenseManager license = LicenseManager.getInstance();
        // Expiry is checked before the days-left case, so an expired trial never gets the
        // countdown text.
        if (license != null && license.isExpired()) {
            return context.getString(R.string.promo_dialog_expired);
        }
        // Example: an unlicensed user with 3 days left gets the plural countdown; with 4 or more
        // days, when licensed, or when no LicenseManager exists, the general offer is shown.
        if (license != null && !license.isLicensed() && license.getDaysRemaining() < 4) {
            int days = license.getDaysRemaining();
            // The day count is passed both as the plural quantity and as the format argument.
            return context.getResources().getQuantityString(R.plurals.promo_dialog_days_left,
                    days, days);
        }
        return context.getString(R.string.promo_dialog_offer);
    }
}
