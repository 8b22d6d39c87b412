/*
 * Closes the registration form when its cancel button is pressed.
 */
package com.oblafen;

import android.content.DialogInterface;

/**
 * Cancels the registration form.
 */
class CancelRegisterClickListener implements DialogInterface.OnClickListener {
    final SettingsDialog dialog;

    CancelRegisterClickListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(DialogInterface d, int which) {
        d.cancel();
    }
}
