/*
 * Handles a choice in the allowed-speed list for a no-speed-control report. It stores the report
 * at the owner's point with the chosen speed, sends an analytics event, cancels the new radar,
 * shows two toasts and starts publishing.
 */
package com.oblafen;

import android.content.DialogInterface;
import android.widget.Toast;

class SpeedChoiceListener implements DialogInterface.OnClickListener
{
    final CharSequence[] speeds;
    final CameraDialogClickListener owner;

    SpeedChoiceListener( CameraDialogClickListener owner, CharSequence[] speeds )
    {
        this.owner = owner;
        this.speeds = speeds;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        // the last entry of the list is not a speed value
        if (which < speeds.length - 1) {
            // For example, with entries "40", "60", "90" and a final non-speed entry, which 0 to 2
            // store that speed and which 3 does nothing here.
            MainActivity.postErrorStore.insertNoSpeedControl( owner.point, speeds[which]
                .toString( ), "" );
            owner.activity.getTracker( ).send( new com.google.android.gms.analytics.HitBuilders.EventBuilder( ).setCategory( "Action" ).setAction( "PostNoSpeedControl" ).build( ) );
            owner.activity.onClickNewRadarCancel( owner.view );
            Toast.makeText( owner.context,
                owner.activity.getString( ( R.string.post_camera_dialog_allowed_speed ) )
                    + speeds[which], Toast.LENGTH_LONG ).show( );
            Toast.makeText( owner.context, R.string.post_camera_dialog_thanks,
                Toast.LENGTH_LONG ).show( );
            // Publishing starts after the report is stored.
            owner.activity.startPublishTask( );
        }
    }
}
