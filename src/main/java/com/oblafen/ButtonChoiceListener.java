/*
 * Handles the yes/no question that showLoginChoice asks, and opens the matching form from the
 * settings dialog.
 */
package com.oblafen;

import android.content.DialogInterface;
import android.view.View;

/**
 * Answers "are you registered?": yes opens the login form, no the registration form.
 */
class ButtonChoiceListener implements DialogInterface.OnClickListener {
    final SettingsDialog dialog;
    final View view;

    ButtonChoiceListener(SettingsDialog aSettingsDialog, View view) {
        dialog = aSettingsDialog;
        this.view = view;
    }

    public void onClick(DialogInterface d, int which) {
        // Any button other than positive, the negative one included, leads to registration.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.showLoginDialog(view);
        } else {
            dialog.showRegisterDialog(view);
        }
    }
}
