/*
 * Button handler whose only action is to dismiss the dialog it was clicked in.
 */
package com.oblafen;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    DismissDialogListener( MainActivity mainActivity )
    {
        activity = mainActivity;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        dialog.dismiss( );
    }
}
