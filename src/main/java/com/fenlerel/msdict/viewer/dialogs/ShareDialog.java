/*
 * "Tell a friend" dialog: share adds at most one instance to the activity under TAG.
 * onCreateDialog shows the share text, built from the app title and a store address based on the
 * package name. "Share" sends that text through the system share chooser, and a toast appears if
 * no app can receive it.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.R;

/**
 * "Tell a friend": shows the text that will be shared and, on "Share", hands it to the system's
 * share chooser (ACTION_SEND, plain text).
 */
public class ShareDialog extends DialogFragment {

    public static final String TAG = "ShareDialog";

    /** Shows the share dialog over the activity, once. */
    public static void share(FragmentActivity activity) {
        // A missing or finishing activity gets no dialog.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // An instance already added under TAG blocks a second copy, for example after a double
        // tap.
        if (activity.getSupportFragmentManager().findFragmentByTag(TAG) != null) {
            return;
        }
        // commitAllowingStateLoss does not throw when called after the activity saved its state,
        // as commit would.
        activity.getSupportFragmentManager().beginTransaction()
                .add(new ShareDialog(), TAG)
                .commitAllowingStateLoss();
    }

    private static String getShareText(Context context) {
        // The store address is the share_dialog_store_url string formatted with the package name,
        // then inserted with the app title into share_dialog_text.
        return context.getString(R.string.share_dialog_text, MSDictApp.getAppTitle(context),
                context.getString(R.string.share_dialog_store_url, context.getPackageName()));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The context and text are captured at creation, so "Share" sends exactly the text shown.
        final Context context = getActivity();
        final String text = getShareText(context);
        return new AlertDialog.Builder(context)
                .setTitle(R.string.share_dialog_title)
                .setMessage(text)
                .setPositiveButton(R.string.share_dialog_share, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(context, text);
                    }
                })
                .setNegativeButton(R.string.dialogs_cancel, null)
                .create();
    }

    private static void send(Context context, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // The app title goes in as the subject for receivers that use one, such as mail apps.
        send.putExtra(Intent.EXTRA_SUBJECT, MSDictApp.getAppTitle(context));
        send.putExtra(Intent.EXTRA_TEXT, text);
        try {
            // The chooser lets the user pick the receiving app; with no app able to handle it,
            // ActivityNotFoundException leads to the toast.
            context.startActivity(Intent.createChooser(send,
                    context.getString(R.string.share_dialog_title)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.share_dialog_no_app, Toast.LENGTH_LONG).show();
        }
    }
}
