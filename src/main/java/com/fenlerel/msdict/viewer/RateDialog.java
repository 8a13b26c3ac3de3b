/*
 * Builds the three-button rate prompt and acts on the choice. The positive and negative buttons
 * both record in RateHelper that asking is over, and only the positive one then tries the store
 * listing. The neutral button stores nothing, so RateHelper's per-version rule decides whether the
 * prompt returns.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

/**
 * Asks the user to rate the app. "Rate now" opens the app's store listing; "Rate now" and
 * "No, thanks" end the prompts for good, "Later" lets them come back with the next version.
 */
public class RateDialog extends DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.rate_dialog_title, MSDictApp.getAppTitle(getActivity())))
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_rate, this)
                .setNeutralButton(R.string.rate_dialog_later, this)
                .setNegativeButton(R.string.rate_dialog_never, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Context context = getActivity();
        // The dialog can outlive its activity; without one there are no preferences to write.
        if (context == null) {
            return;
        }
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Marked done before the listing opens, so a missing store app still ends the prompts.
            RateHelper.setDone(PreferenceManager.getDefaultSharedPreferences(context));
            openListing(context);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            RateHelper.setDone(PreferenceManager.getDefaultSharedPreferences(context));
        }
    }

    private void openListing(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showMarketNotFound();
            }
        }
    }
}
