/*
 * Copies the always-warn checkbox state into the shared RadarApplication settings on each click
 * and saves right away, so the choice persists without waiting for the dialog to close.
 */
package com.oblafen;

import android.view.View;
import android.widget.CheckBox;

class AlwaysWarnClickListener implements View.OnClickListener {

    final SettingsDialog dialog;

    AlwaysWarnClickListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked = cb.isChecked();
        RadarApplication.settings.setAlwaysWarn(checked);
        RadarApplication.settings.save();
    }
}
