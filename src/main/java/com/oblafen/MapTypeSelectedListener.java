/*
 * Records the map type spinner position in settings without saving; SettingsDialog.onStop rereads
 * the spinner, saves and refreshes the map.
 */
package com.oblafen;

import android.view.View;
import android.widget.AdapterView;

class MapTypeSelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsDialog dialog;

    MapTypeSelectedListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        RadarApplication.settings.setMapType(position);
    }

    public void onNothingSelected(AdapterView<?> parent) {
        // No selection resets the map type to position 0.
        RadarApplication.settings.setMapType(0);
    }
}
