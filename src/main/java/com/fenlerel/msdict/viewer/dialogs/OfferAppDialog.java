/*
 * Dialog for the offer whose id is in the arguments. OfferChecker supplies the app name and
 * package; a null name falls back to the generic title and to an empty name in the message. The
 * install button is added only when a package is known. The button opens the store listing by its
 * market URI, falling back to a web listing and doing nothing if neither can be opened.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.licensing.OfferChecker;
import com.fenlerel.msdict.viewer.R;

/** Offers another app (see OfferChecker); its button opens the app's store listing. */
public class OfferAppDialog extends DialogFragment {
    public static final String TAG = "OfferAppDialog";
    /**
     * Argument key for the offer id.
     */
    private static final String ARG_OFFER = "offer-id";

    public static OfferAppDialog newInstance(String offerId) {
        OfferAppDialog dialog = new OfferAppDialog();
        Bundle args = new Bundle();
        args.putString(ARG_OFFER, offerId);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments, a null id is passed to OfferChecker.
        String offerId = getArguments() != null ? getArguments().getString(ARG_OFFER) : null;
        String name = OfferChecker.getOfferName(requireContext(), offerId);
        final String pkg = OfferChecker.getOfferPackage(requireContext(), offerId);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(name != null ? name : getString(R.string.offer_app_title))
                .setMessage(getString(R.string.offer_app_message, name != null ? name : ""))
                .setNegativeButton(R.string.purchase_close, null);
        // Without a package there is nothing to open, so only the close button is offered.
        if (pkg != null) {
            builder.setPositiveButton(R.string.offer_app_install, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openListing(pkg);
                }
            });
        }
        return builder.create();
    }

    private void openListing(String pkg) {
        try {
            // ActivityNotFoundException is thrown when no installed app handles the market scheme,
            // which leads to the web fallback.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            try {
                // Web address is the offer_app_web_listing string followed directly by the package
                // name.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.offer_app_web_listing) + pkg)));
            } catch (ActivityNotFoundException ignored) {
                // no store and no browser: nothing to open
            }
        }
    }
}
