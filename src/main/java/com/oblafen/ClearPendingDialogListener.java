/*
 * Closes the empty-database dialog and clears the static field that holds it, so the activity no
 * longer refers to the dismissed dialog.
 */
package com.oblafen;

import android.content.DialogInterface;

class ClearPendingDialogListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    ClearPendingDialogListener( MainActivity mainActivity )
    {
        activity = mainActivity;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        dialog.dismiss( );
        MainActivity.emptyDatabaseDialog = null;
    }
}
