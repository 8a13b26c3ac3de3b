package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.manager.DictionaryManager;

/**
 * Offers to read the dictionary entries stored on the device in advance
 * (DictionaryManager.forceCache), so that lookups are faster; the message also says whether every
 * entry is on the device (DictionaryManager.isCached) or some are still fetched when opened. The
 * dismiss listener runs when the dialog goes (MainActivity then shows the promo dialog).
 */
public class CacheIndexDialog extends DialogFragment {

    /**
     * The listener is not saved. After the framework recreates the dialog it stays null unless set
     * again, and the follow-up dialog is then skipped.
     */
    private DialogInterface.OnDismissListener dismissListener;

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DictionaryManager manager = DictionaryManager.getInstance(getActivity());
        // The local or partial text is chosen once, when the dialog is built.
        String message = getString(R.string.cache_index_message) + "\n\n" + getString(
                manager.isCached() ? R.string.cache_index_all_local : R.string.cache_index_partial);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.cache_index_title)
                .setMessage(message)
                .setPositiveButton(R.string.cache_index_load, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes after the button, so the dismiss listener also runs
                        // after the load is started.
                        manager.forceCache();
                    }
                })
                .setNegativeButton(R.string.dialogs_not_now, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The dialog also goes when the activity is recreated; that is not the user's dismissal.
        boolean recreating = getActivity() != null && getActivity().isChangingConfigurations();
        // The follow-up runs only for a dismissal by the user and only when a listener is set.
        if (dismissListener != null && !recreating) {
            dismissListener.onDismiss(dialog);
        }
    }
}
