/*
 * Spinner handler for the zoom10 setting. The selected position is turned into a level by
 * SettingsDialog.zoom10FromIndex, written to the shared settings and saved on each selection.
 */
package com.oblafen;

import android.view.View;
import android.widget.AdapterView;

/**
 * Maps the position through zoom10Values and saves. An out-of-range position stores 18.
 */
class Zoom10SelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsDialog dialog;

    Zoom10SelectedListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        RadarApplication.settings.setZoom10(dialog.zoom10FromIndex(position));
        RadarApplication.settings.save();
    }

    /**
     * When nothing is selected, the saved zoom10 value stays unchanged.
     */
    public void onNothingSelected(AdapterView<?> parent) {}
}
