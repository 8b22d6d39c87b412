/*
 * Closes the login form when its cancel button is pressed.
 */
package com.oblafen;

import android.content.DialogInterface;

/**
 * Cancels the login form.
 */
class CancelClickListener implements DialogInterface.OnClickListener {
    final SettingsDialog dialog;

    CancelClickListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(DialogInterface d, int which) {
        d.cancel();
    }
}
