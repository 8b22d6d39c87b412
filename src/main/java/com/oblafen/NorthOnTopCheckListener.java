/*
 * Stores the north-on-top checkbox of the settings dialog in the shared settings.
 */
package com.oblafen;

import android.view.View;
import android.widget.CheckBox;

class NorthOnTopCheckListener implements View.OnClickListener
{
    final SettingsDialog owner;

    NorthOnTopCheckListener(SettingsDialog d)
    {
        super();
        this.owner = d;
    }

    @Override
    public void onClick(View v)
    {
        // The box has already toggled, so this value is the new setting.
        boolean checked = ((CheckBox) v).isChecked();
        RadarApplication.settings.setNorthOnTop(checked);
        // Saving right away makes the choice persist even if the dialog is closed abruptly.
        RadarApplication.settings.save();

    }
}
