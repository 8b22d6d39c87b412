package com.oblafen;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;

/**
 * Confirm button for a sync: shows the shared progress dialog, then starts an incremental sync
 * without a further confirmation.
 */
class SyncConfirmListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final View view;

    SyncConfirmListener( MainActivity mainActivity, View view )
    {
        activity = mainActivity;
        this.view = view;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        dialog.dismiss( );

        // An already open progress dialog is reused rather than stacking a second one.
        if (MainActivity.progressDialog == null) {
            MainActivity.progressDialog =
                ProgressDialog.show( view.getContext( ), "",
                    activity.getString( R.string.synchronizing_db_please_wait_ ), true );
        }

        activity.startSync( true, false );
    }
}
