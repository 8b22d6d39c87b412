/*
 * Spinner handler for the zoom100 setting. SettingsDialog.zoom100FromIndex turns the selected
 * position into a level, which goes into the shared settings and is saved at once.
 */
package com.oblafen;

import android.view.View;
import android.widget.AdapterView;

/**
 * Maps the position through zoom100Values and saves. An out-of-range position stores 12.
 */
class Zoom100SelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsDialog dialog;

    Zoom100SelectedListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        RadarApplication.settings.setZoom100(dialog.zoom100FromIndex(position));
        RadarApplication.settings.save();
    }

    /**
     * Clearing the selection leaves the stored level as it was.
     */
    public void onNothingSelected(AdapterView<?> parent) {}
}
