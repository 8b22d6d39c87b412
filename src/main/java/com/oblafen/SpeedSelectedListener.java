/*
 * Turns the speed spinner position into a value via SettingsDialog.speedFromIndex and saves it;
 * for example, position 7 stores 20, and a position past the table stores 0.
 */
package com.oblafen;

import android.view.View;
import android.widget.AdapterView;

class SpeedSelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsDialog dialog;

    SpeedSelectedListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        RadarApplication.settings.setRadarSpeedLimit(SettingsDialog.speedFromIndex(position));
        RadarApplication.settings.save();
    }

    public void onNothingSelected(AdapterView<?> parent) {}
}
