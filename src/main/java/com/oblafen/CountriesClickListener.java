/*
 * Opens the settings dialog's country chooser when the countries button is pressed.
 */
package com.oblafen;

import android.view.View;

/**
 * Countries button: opens the country chooser.
 */
class CountriesClickListener implements View.OnClickListener {
    final SettingsDialog dialog;

    CountriesClickListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        dialog.showCountryChooser(view);
    }
}
