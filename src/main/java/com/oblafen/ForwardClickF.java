package com.oblafen;

import android.view.View;

/**
 * Countries button: opens the country chooser.
 */
class ForwardClickF implements View.OnClickListener {
    final SettingsDialog dialog;

    ForwardClickF(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        dialog.showCameraChooser(view);
    }
}
