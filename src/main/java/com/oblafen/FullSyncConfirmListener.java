/*
 * Dismisses the confirmation dialog, makes sure the shared progress dialog is showing, then asks
 * the activity to start the sync with the flags false and true.
 */
package com.oblafen;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Same flow as SyncConfirmListener, but starts a full sync, confirmed first over a filled table.
 */
class FullSyncConfirmListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final View view;

    FullSyncConfirmListener( MainActivity mainActivity, View view )
    {
        activity = mainActivity;
        this.view = view;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        dialog.dismiss( );

        // The progress dialog is a static field also used by the other sync listeners; one that is
        // already showing is reused rather than stacked under a second.
        if (MainActivity.progressDialog == null) {
            MainActivity.progressDialog =
                ProgressDialog.show( view.getContext( ), "",
                    activity.getString( R.string.synchronizing_db_please_wait_ ), true );
        }

        activity.startSync( false, true );
    }
}
