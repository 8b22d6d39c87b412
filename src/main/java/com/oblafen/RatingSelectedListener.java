/*
 * Maps the rating spinner position to a rating through the dialog's ratingFromIndex and saves it:
 * position 2 stores 4, and any position outside the table stores 3.
 */
package com.oblafen;

import android.view.View;
import android.widget.AdapterView;

class RatingSelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsDialog dialog;

    RatingSelectedListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        RadarApplication.settings.setCameraRating(dialog.ratingFromIndex(position));
        RadarApplication.settings.save();
    }

    public void onNothingSelected(AdapterView<?> parent) {}
}
