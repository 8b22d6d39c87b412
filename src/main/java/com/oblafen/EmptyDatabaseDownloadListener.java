/*
 * Button of the dialog shown when there is no camera data.
 */
package com.oblafen;

import android.content.DialogInterface;

/**
 * Starts a sync with both flags false, then closes the empty-database dialog and clears its static
 * handle.
 */
class EmptyDatabaseDownloadListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    EmptyDatabaseDownloadListener( MainActivity mainActivity )
    {
        activity = mainActivity;
    }
    
    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        activity.startSync( false, false );
        dialog.cancel( );
        dialog.dismiss( );
        // Cleared so that MainActivity no longer holds a closed dialog.
        MainActivity.emptyDatabaseDialog = null;
    }
}
