/*
 * Passes the clicked view on to SettingsDialog.verifyAccount, so the checking and any updates to
 * the dialog happen inside the dialog itself.
 */
package com.oblafen;

import android.view.View;

/**
 * Verify button: checks the account activation with the server.
 */
class VerifyClickListener implements View.OnClickListener {
    final SettingsDialog dialog;

    VerifyClickListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        dialog.verifyAccount(view);
    }
}
