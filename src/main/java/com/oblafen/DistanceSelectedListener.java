/*
 * Converts the distance spinner position to a value through SettingsDialog.distanceFromIndex and
 * saves it; for example, position 0 stores 700. An empty selection leaves the setting unchanged.
 */
package com.oblafen;

import android.view.View;
import android.widget.AdapterView;

class DistanceSelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsDialog dialog;

    DistanceSelectedListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        RadarApplication.settings.setRadarDistance(SettingsDialog.distanceFromIndex(position));
        RadarApplication.settings.save();
    }

    public void onNothingSelected(AdapterView<?> parent) {}
}
