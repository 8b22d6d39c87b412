/*
 * Writes the checkbox state to the use-3G setting on each click and saves immediately; the cast
 * assumes the view is a CheckBox.
 */
package com.oblafen;

import android.view.View;
import android.widget.CheckBox;

class Mobile3gClickListener implements View.OnClickListener {
    final SettingsDialog dialog;

    Mobile3gClickListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        CheckBox cb = (CheckBox) view;
        boolean is_3g = cb.isChecked();
        RadarApplication.settings.setUse3G(is_3g);
        RadarApplication.settings.save();
    }
}
