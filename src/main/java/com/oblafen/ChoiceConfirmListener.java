/*
 * Turns the country chooser's checked flags into the comma-separated list kept in the settings.
 * checked and codes run in parallel by index, and MultiChoiceListener fills checked in place.
 */
package com.oblafen;

import android.content.DialogInterface;

/**
 * Stores the checked country codes joined with commas, e.g. items 0 and 2 of A,B,C give "A,C",
 * and saves.
 */
class ChoiceConfirmListener implements DialogInterface.OnClickListener {
    final SettingsDialog dialog;
    final boolean[] checked;
    final String[] codes;

    ChoiceConfirmListener(SettingsDialog aSettingsDialog, boolean[] checked, String[] codes) {
        dialog = aSettingsDialog;
        this.checked = checked;
        this.codes = codes;
    }

    public void onClick(DialogInterface d, int which) {
        String choosen = "";
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                // The comma goes in only after the first code, so nothing checked stores an empty
                // string.
                choosen += (choosen.length() == 0 ? "" : ",") + codes[i];
            }
        }
        RadarApplication.settings.setCountries(choosen);
        RadarApplication.settings.save();
    }
}
