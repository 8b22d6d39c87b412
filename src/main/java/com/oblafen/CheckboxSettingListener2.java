package com.oblafen;

import android.view.View;
import android.widget.CheckBox;

/**
 * Stores the auto zoom flag and saves on every click.
 */
class CheckboxSettingListener2 implements View.OnClickListener {
    final SettingsDialog dialog;

    CheckboxSettingListener2(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked = cb.isChecked();
        RadarApplication.settings.setAutoZoom(checked);
        RadarApplication.settings.save();
    }
}
