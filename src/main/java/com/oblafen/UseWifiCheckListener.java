/*
 * Reads the check box after the click has already toggled it and writes that state into the shared
 * RadarApplication.settings, saving at once. Any view other than a CheckBox fails the cast.
 */
package com.oblafen;

import android.view.View;
import android.widget.CheckBox;

/**
 * Stores the Wi-Fi flag and saves on every click.
 */
class UseWifiCheckListener implements View.OnClickListener {
    final SettingsDialog dialog;

    UseWifiCheckListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked = cb.isChecked();
        RadarApplication.settings.setUseWifi(checked);
        RadarApplication.settings.save();
    }
}
