package com.oblafen;

import android.view.View;

/**
 * Verify button: checks the account activation with the server.
 */
class ForwardClickE implements View.OnClickListener {
    final SettingsDialog dialog;

    ForwardClickE(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        dialog.verifyAccount(view);
    }
}
