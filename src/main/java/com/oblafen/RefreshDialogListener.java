/*
 * Closes the dialog and resets the activity's sync state; no sync is started from here.
 */
package com.oblafen;

import android.content.DialogInterface;

class RefreshDialogListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    RefreshDialogListener( MainActivity mainActivity )
    {
        activity = mainActivity;
    }

    @Override
    public void onClick( DialogInterface dialog, int i )
    {
        dialog.dismiss( );
        activity.resetSyncState( );
    }
}
