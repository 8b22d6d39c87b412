/*
 * Stores the follow-position checkbox of the settings dialog in the shared settings.
 */
package com.oblafen;

import android.view.View;
import android.widget.CheckBox;

/**
 * Stores the follow position flag and saves on every click.
 */
class FollowPositionCheckListener implements View.OnClickListener {
    final SettingsDialog dialog;

    FollowPositionCheckListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        CheckBox cb = (CheckBox) view;
        // Read after the click has toggled the box, so this is the new value.
        boolean checked = cb.isChecked();
        RadarApplication.settings.setFollowPosition(checked);
        RadarApplication.settings.save();
    }
}
