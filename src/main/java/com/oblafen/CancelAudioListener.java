/*
 * Cancel button for a pending audio note: it takes the unsaved marker off the map, clears the
 * shared marker field and deletes the recorded audio file if that file exists.
 */
package com.oblafen;

import android.content.DialogInterface;
import android.util.Log;

import java.io.File;

import org.osmdroid.views.MapView;

class CancelAudioListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    CancelAudioListener( MainActivity mainActivity )
    {
        activity = mainActivity;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        dialog.dismiss( );
        // The field is cleared below even when the map view cannot be found, so no later listener
        // sees the discarded marker.
        if (MainActivity.newRadarMarker != null) {
            MapView map =
                MainActivity.mapFragment == null ? null
                    : (MapView) MainActivity.mapFragment.findViewById( R.id.map );

            if (map != null) {
                map.getOverlays( )
                    .remove( MainActivity.newRadarMarker );
                map.invalidate( );
            }
        }
        MainActivity.newRadarMarker = null;

        // audioPath itself stays set; only the file is removed.
        if (activity.audioPath != null) {
            File file = new File( activity.audioPath );
            if (file.exists( )) {
                file.delete( );
                Log.d( "onClickStopAudio", "file removed: " + file.getAbsolutePath( ) );
            }
        }
    }
}
