package com.oblafen;

import android.view.View;

/**
 * Logout button.
 */
class ForwardClickA implements View.OnClickListener {
    final SettingsDialog dialog;

    ForwardClickA(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        dialog.logout(view);
    }
}
