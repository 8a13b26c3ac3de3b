/*
 * A dialog fragment that takes a licence key, passes it to a new KeyActivator and waits for the
 * ActivationListener callback. onCreateDialog builds the view and fills the status line from
 * LicenseManager's trial state. onStart wires the redeem button, and onActivated either records
 * success and dismisses or shows the refusal and re-enables the button. onDismiss tells a Listener
 * host on every dismissal, by success, cancel or back, so the host can read isRedeemed to tell
 * them apart.
 */
package com.fenlerel.msdict.licensing;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenlerel.msdict.viewer.R;

/**
 * Lets the user enter a licence key, which KeyActivator sends to the licence server. Shows the
 * trial state. With the "closeOnExit" argument the dismiss button reads "Exit", since the host
 * closes when the trial is over and nothing was redeemed.
 */
public class RedeemDialog extends DialogFragment implements KeyActivator.ActivationListener {

    public interface Listener {
        void onRedeemDialogDismissed(RedeemDialog dialog);
    }

    /**
     * Set true only by a successful activation; a refused key or a cancel leaves it false.
     */
    private boolean redeemed;
    private EditText keyEdit;
    private TextView statusText;

    public boolean isRedeemed() {
        return redeemed;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean closeOnExit = getArguments() != null && getArguments().getBoolean("closeOnExit", false);
        View view = View.inflate(getActivity(), R.layout.dialog_redeem, null);
        keyEdit = view.findViewById(R.id.redeem_key);
        statusText = view.findViewById(R.id.redeem_status);

        LicenseManager.init(requireContext());
        LicenseManager lm = LicenseManager.getInstance();
        // Expired shows the fixed message; otherwise the remaining days are formatted into the
        // string.
        if (lm.isExpired()) {
            statusText.setText(R.string.redeem_trial_expired);
        } else {
            statusText.setText(getString(R.string.redeem_trial_days_left, lm.getDaysRemaining()));
        }

        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.redeem_title)
                .setView(view)
                .setPositiveButton(R.string.redeem_button, null)
                .setNegativeButton(closeOnExit ? R.string.redeem_exit : android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set here, not in the builder, so a refused key leaves the dialog open.
        final AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }
        final Button redeem = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start another activation while one is running;
                // only a refusal in onActivated turns it back on.
                redeem.setEnabled(false);
                statusText.setText(R.string.redeem_checking);
                new KeyActivator(requireContext(), RedeemDialog.this).activate(keyEdit.getText().toString());
            }
        });
    }

    @Override
    public void onActivated(boolean success) {
        // The result can arrive after the fragment was removed, for example when the dialog was
        // closed while waiting, so no views or resources are touched then.
        if (!isAdded()) {
            return;
        }
        if (success) {
            redeemed = true;
            // Allowing state loss lets the dismiss go through even if the result arrives after the
            // activity saved its state.
            dismissAllowingStateLoss();
            return;
        }
        statusText.setText(R.string.redeem_refused);
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // A host that does not implement Listener is not told.
        if (activity instanceof Listener) {
            ((Listener) activity).onRedeemDialogDismissed(this);
        }
    }
}
