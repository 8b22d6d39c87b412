/*
 * Starts the login flow from the settings dialog by asking first whether an account already
 * exists.
 */
package com.oblafen;

import android.view.View;

/**
 * Login button: asks whether the user is already registered.
 */
class LoginChoiceClickListener implements View.OnClickListener {
    final SettingsDialog dialog;

    LoginChoiceClickListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        dialog.showLoginChoice(view);
    }
}
