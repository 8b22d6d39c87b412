/*
 * Confirm handler that dismisses the dialog, shows the shared progress dialog if none is up, and
 * runs the sync through runSync rather than startSync.
 */
package com.oblafen;

import android.app.ProgressDialog;
import android.content.DialogInterface;

class ProgressSyncListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    ProgressSyncListener( MainActivity mainActivity )
    {
        activity = mainActivity;
    }

    @Override
    public void onClick( DialogInterface dialog, int id )
    {
        dialog.dismiss( );

        if (MainActivity.progressDialog == null) {
            // Uses the activity as the context, not a view's context as the sync confirm listeners
            // do.
            MainActivity.progressDialog =
                ProgressDialog.show( activity, "", activity.getString(
                    R.string.synchronizing_db_please_wait_ ), true );
        }

        activity.runSync( false );
    }
}
