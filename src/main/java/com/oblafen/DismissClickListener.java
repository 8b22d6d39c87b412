/*
 * Routes the settings close button to MainActivity.onBtnSettingsCloseClicked with the pressed
 * view.
 */
package com.oblafen;

import android.view.View;

/**
 * Close button: MainActivity dismisses the dialog and re-reads the map setup.
 */
class DismissClickListener implements View.OnClickListener {
    final SettingsDialog dialog;

    DismissClickListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        dialog.mainActivity.onBtnSettingsCloseClicked(view);
    }
}
