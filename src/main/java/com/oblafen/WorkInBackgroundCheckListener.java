/*
 * Click handler for the work-in-background check box of SettingsDialog. It copies the box's state
 * into the shared RadarApplication.settings object and persists it right away.
 */
package com.oblafen;

import android.view.View;
import android.widget.CheckBox;

class WorkInBackgroundCheckListener implements View.OnClickListener
{
    final SettingsDialog owner;

    WorkInBackgroundCheckListener(SettingsDialog d)
    {
        this.owner = d;
    }
    @Override
    public void onClick(View v)
    {
        // The click arrives after the toggle, so this is already the new state.
        boolean checked = ((CheckBox) v).isChecked();
        // Saved at once, so the choice persists without a separate save step.
        RadarApplication.settings.setWorkInBackground(checked);
        RadarApplication.settings.save();
    }
}
