/*
 * Confirm button of the sync question; it shows a progress dialog kept in MainActivity's static
 * field and runs the sync.
 */
package com.oblafen;

import android.app.ProgressDialog;
import android.content.DialogInterface;

class NeedSyncConfirmListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    NeedSyncConfirmListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Reuses a progress dialog that is still showing, so confirming twice doesn't stack a
        // second one.
        if(MainActivity.progressDialog == null) {
            MainActivity.progressDialog = ProgressDialog.show(this.activity, "", this.activity.getString(R.string.synchronizing_db_please_wait_), true);
        }

        // The sync starts after the progress dialog is up.
        this.activity.runSync(true);
        dialog.cancel();
        dialog.dismiss();
    }
}
