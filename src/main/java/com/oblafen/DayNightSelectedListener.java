/*
 * Stores the day/night spinner position as the mode and saves it; on a real selection it also
 * makes the owning MainActivity reapply its theme, so the dialog's owner activity must be a
 * MainActivity.
 */
package com.oblafen;

import android.view.View;
import android.widget.AdapterView;

class DayNightSelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsDialog dialog;

    DayNightSelectedListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        RadarApplication.settings.setDayNight(position);
        RadarApplication.settings.save();
        ((MainActivity)dialog.getOwnerActivity()).applyTheme();
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // With nothing selected the mode falls back to position 0, and the theme is not reapplied.
        RadarApplication.settings.setDayNight(0);
        RadarApplication.settings.save();
    }

}
