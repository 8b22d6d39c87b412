/*
 * Stores the show-traffic checkbox of the settings dialog in the shared settings.
 */
package com.oblafen;

import android.view.View;
import android.widget.CheckBox;

class ShowTrafficCheckListener implements View.OnClickListener
{
    final SettingsDialog owner;

    ShowTrafficCheckListener(SettingsDialog d)
    {
        this.owner = d;
    }
    @Override
    public void onClick(View v)
    {
        // The box has already toggled on click, so this is the new value.
        boolean checked = ((CheckBox) v).isChecked();
        RadarApplication.settings.setShowTraffic(checked);
        // Saved on every click; there is no batched save step.
        RadarApplication.settings.save();

    }
}
