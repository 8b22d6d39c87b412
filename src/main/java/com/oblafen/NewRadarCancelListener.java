/*
 * Sends a cancelled dialog, such as one closed with the back key, into the same
 * MainActivity.onClickNewRadarCancel call that the cancel button listener makes.
 */
package com.oblafen;

import android.content.DialogInterface;
import android.view.View;

class NewRadarCancelListener
    implements DialogInterface.OnCancelListener
{
    final MainActivity activity;
    final View view;


    NewRadarCancelListener(MainActivity mainactivity, View view)
    {
        activity = mainactivity;
        this.view = view;
    }

    @Override
    public void onCancel(DialogInterface dialoginterface)
    {
        activity.onClickNewRadarCancel(view);
    }
}
