/*
 * Button of the notice that follows a registration.
 */
package com.oblafen;

import android.content.DialogInterface;

/**
 * Closes the registration notice, then refreshes the account buttons.
 */
class DismissRefreshListener implements DialogInterface.OnClickListener {
    final SettingsDialog dialog;

    DismissRefreshListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(DialogInterface d, int which) {
        d.dismiss();
        // Called after the dismiss, so the settings dialog re-reads the login state it just
        // stored.
        dialog.updateLoginState();
    }
}
