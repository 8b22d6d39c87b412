/*
 * Gets each toggle of the country chooser.
 */
package com.oblafen;

import android.content.DialogInterface;

/**
 * Keeps the country chooser's toggles in the array that ChoiceConfirmListener reads.
 */
class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final SettingsDialog dialog;
    final boolean[] checkedItems;

    MultiChoiceListener(SettingsDialog aSettingsDialog, boolean[] checkedItems) {
        dialog = aSettingsDialog;
        this.checkedItems = checkedItems;
    }

    public void onClick(DialogInterface d, int which, boolean isChecked) {
        // which is the item index, the same index ChoiceConfirmListener uses in the codes array.
        checkedItems[which] = isChecked;
    }
}
