package com.oblafen;

import android.content.DialogInterface;

/**
 * Cancels the registration form.
 */
class CancelClickListener2 implements DialogInterface.OnClickListener {
    final SettingsDialog dialog;

    CancelClickListener2(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(DialogInterface d, int which) {
        d.cancel();
    }
}
