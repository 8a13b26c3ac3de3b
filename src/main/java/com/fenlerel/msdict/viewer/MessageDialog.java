package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/** A message with an OK button, kept across rotation as a dialog fragment. */
public class MessageDialog extends DialogFragment {

    public static final String TAG = "MessageDialog";
    private static final String ARG_MESSAGE = "message";

    /** Called when OK is tapped; not kept when the activity is recreated. */
    private DialogInterface.OnClickListener listener;

    /**
     * Shows the message over the activity; nothing happens when the activity is gone or closing.
     * The listener (may be null) hears the OK button.
     */
    public static void show(FragmentActivity activity, String message,
                            DialogInterface.OnClickListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        MessageDialog dialog = new MessageDialog();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        dialog.setArguments(args);
        dialog.listener = listener;
        // commitAllowingStateLoss avoids an exception when show is called after the activity saved
        // its state. The dialog may then not come back if that state is restored.
        activity.getSupportFragmentManager().beginTransaction()
                .add(dialog, TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(R.string.dialogs_ok, listener)
                .create();
    }
}
