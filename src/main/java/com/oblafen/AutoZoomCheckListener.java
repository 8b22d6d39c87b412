/*
 * Stores the auto zoom checkbox of the settings dialog in the shared settings.
 */
package com.oblafen;

import android.view.View;
import android.widget.CheckBox;

/**
 * Stores the auto zoom flag and saves on every click.
 */
class AutoZoomCheckListener implements View.OnClickListener {
    final SettingsDialog dialog;

    AutoZoomCheckListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked = cb.isChecked();
        RadarApplication.settings.setAutoZoom(checked);
        RadarApplication.settings.save();
    }
}
