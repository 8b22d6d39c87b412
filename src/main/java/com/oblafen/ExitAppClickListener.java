/*
 * Shuts the app down from a dialog button. It stops the GPS service through the activity and by
 * intent, clears the activity's reference to it and finishes the activity. It then ends the
 * process.
 */
package com.oblafen;

import android.content.DialogInterface;
import android.content.Intent;

class ExitAppClickListener
    implements android.content.DialogInterface.OnClickListener
{

    final MainActivity activity;

    ExitAppClickListener(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i)
    {
        dialoginterface.cancel();
        dialoginterface.dismiss();
        activity.stopGpsService();

        Intent gpsServiceIntent = new Intent(activity, GPSService.class);
        activity.stopService(gpsServiceIntent);

        activity.gpsService = null;
        activity.finish();
        dialoginterface.cancel();
        activity.dialogResult = 1;
        activity.finish();
        activity.closeActivity();

        // Killing the app's own process ends it at once, so anything not saved before this call is
        // lost.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
