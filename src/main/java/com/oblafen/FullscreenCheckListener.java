/*
 * Stores the full-screen checkbox of the settings dialog in the shared settings.
 */
package com.oblafen;

import android.view.View;
import android.widget.CheckBox;

/**
 * Stores the full screen flag and saves on every click.
 */
class FullscreenCheckListener implements View.OnClickListener {
    final SettingsDialog dialog;

    FullscreenCheckListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        CheckBox cb = (CheckBox) view;
        // Read after the click has toggled the box, so this is the new value.
        boolean checked = cb.isChecked();
        RadarApplication.settings.setFullScreen(checked);
        RadarApplication.settings.save();
    }
}
