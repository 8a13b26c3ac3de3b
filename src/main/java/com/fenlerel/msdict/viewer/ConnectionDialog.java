/*
 * Shows a two-button alert styled with MSDictApp.getThemedContext. One click handler serves both
 * buttons: for the positive one it first opens the wireless settings, and then it passes every
 * click on to the caller's listener if there is one.
 */
package com.fenlerel.msdict.viewer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

/**
 * "No internet connection": the user can open the system's network settings or close the dialog.
 * The caller's listener, if any, hears whichever button was tapped.
 */
public final class ConnectionDialog {

    /**
     * No instances are made; show is the only entry point.
     */
    private ConnectionDialog() {
    }

    public static void show(final Context context,
                                   final DialogInterface.OnClickListener listener) {
        // The settings screen is started before the caller's listener hears the click; which is
        // BUTTON_POSITIVE or BUTTON_NEGATIVE.
        DialogInterface.OnClickListener buttons = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    openNetworkSettings(context);
                }
                // listener may be null, and the dialog then just opens settings or closes.
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        };
        AlertDialog dialog = new AlertDialog.Builder(MSDictApp.getThemedContext(context))
                .setTitle(R.string.connection_dialog_title)
                .setMessage(R.string.connection_dialog_message)
                .setPositiveButton(R.string.connection_dialog_settings, buttons)
                .setNegativeButton(R.string.dialogs_ok, buttons)
                .create();
        dialog.show();
    }

    private static void openNetworkSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // A context that is not an activity, such as the application, needs FLAG_ACTIVITY_NEW_TASK
        // to start an activity.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.connection_dialog_no_settings,
                    Toast.LENGTH_LONG).show();
        }
    }
}
