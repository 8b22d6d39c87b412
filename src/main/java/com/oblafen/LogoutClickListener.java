/*
 * Sends the settings dialog's logout button to SettingsDialog.logout.
 */
package com.oblafen;

import android.view.View;

/**
 * Logout button.
 */
class LogoutClickListener implements View.OnClickListener {
    final SettingsDialog dialog;

    LogoutClickListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        dialog.logout(view);
    }
}
