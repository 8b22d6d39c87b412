/*
 * Dialog button handler that cancels and dismisses the dialog, sets the activity's dialogResult to
 * 0 and moves the activity's task to the background without finishing it.
 */
package com.oblafen;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    ExitDialogListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
        dialog.dismiss();
        this.activity.dialogResult = 0;
        this.activity.moveTaskToBack(true);
    }
}
