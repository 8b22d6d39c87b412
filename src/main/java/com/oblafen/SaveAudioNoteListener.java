/*
 * Saves the recorded audio as a note at the given point. It builds a camera of type "N" with the
 * audio file path as its note, inserts it, starts publishing and removes the pending marker from
 * the map. With a null point the dialog is only dismissed, and the marker stays.
 */
package com.oblafen;

import android.content.DialogInterface;

import java.util.Date;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

class SaveAudioNoteListener implements DialogInterface.OnClickListener
{
    final GeoPoint point;
    final MainActivity activity;

    SaveAudioNoteListener( MainActivity activity, GeoPoint point )
    {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        dialog.dismiss( );

        if (point != null) {
            // The id stays 0, so insertCamera lets the database assign one; notes always get a
            // speed limit of 0 and a heading of 0.0.
            RadarCamera camera = new RadarCamera( );
            camera.setCreated( new Date( System.currentTimeMillis( ) ) );
            camera.setLatitude( point.getLatitude( ) );
            camera.setLongitude( point.getLongitude( ) );
            camera.setTitle( "Аудио-заметка" );
            camera.setRoad( "" );
            camera.setAuthor( RadarApplication.settings.getAuthor( ) );
            camera.setAuthorEmail( RadarApplication.settings.getAuthorEmail( ) );
            camera.setHeading( 0.0 );
            camera.setType( "N" );
            camera.setSpeedLimit( 0 );
            camera.setNote( activity.audioPath );
            MainActivity.cameraStore.insertCamera( camera );

            // Publishing starts after the insert, so it runs once the row exists.
            activity.startPublishTask( );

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
            // Cleared even when the map view could not be found.
            MainActivity.newRadarMarker = null;
        }
    }
}
