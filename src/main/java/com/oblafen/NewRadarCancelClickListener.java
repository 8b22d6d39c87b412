/*
 * Lets any button of a dialog cancel the new-radar flow by passing the stored view to
 * MainActivity.onClickNewRadarCancel, whichever button index comes in.
 */
package com.oblafen;

import android.content.DialogInterface;
import android.view.View;

class NewRadarCancelClickListener
    implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final View view;


    NewRadarCancelClickListener(MainActivity mainactivity, View view)
    {
        activity = mainactivity;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        activity.onClickNewRadarCancel(view);
    }
}
