/*
 * Stores the checkbox that decides whether CameraDialog.onCreate loads comments by itself when a
 * camera card opens.
 */
package com.oblafen;

import android.view.View;
import android.widget.CheckBox;

/**
 * Stores the auto-load comments flag and saves on every click.
 */
class AutoLoadCommentsCheckListener implements View.OnClickListener {
    final SettingsDialog dialog;

    AutoLoadCommentsCheckListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        CheckBox cb = (CheckBox) view;
        // Read after the click has toggled the box, so this is the new value.
        boolean checked = cb.isChecked();
        RadarApplication.settings.setAutoLoadComments(checked);
        RadarApplication.settings.save();
    }
}
