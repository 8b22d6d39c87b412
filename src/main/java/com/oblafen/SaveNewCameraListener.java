/*
 * Save button of the new-camera dialog. It reads the author, email, title and description from the
 * dialog and checks them, then turns the speed and type spinners into a limit and a type code. It
 * takes the position of the pending marker and removes that marker from the map. The camera is
 * inserted with a fresh creation time, an analytics event is sent and publishing starts, then the
 * dialog closes and the map markers reload. A failed check shows a toast, focuses the field and
 * returns with the dialog still open and the marker kept.
 */
package com.oblafen;

import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Date;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

class SaveNewCameraListener implements View.OnClickListener
{
    final Dialog dialog;
    final MainActivity activity;

    SaveNewCameraListener( MainActivity mainActivity, Dialog dialogNewCamera )
    {
        activity = mainActivity;
        dialog = dialogNewCamera;
    }

    @Override
    public void onClick( View v )
    {
        EditText author = (EditText) dialog.findViewById( R.id.dialog_newcamera_author );
        EditText authoremail = (EditText) dialog.findViewById( R.id.dialog_newcamera_author_email );
        EditText descr = (EditText) dialog.findViewById( R.id.dialog_newcamera_text );
        EditText path = (EditText) dialog.findViewById( R.id.dialog_newcamera_title );
        String authorValue = author.getText( ) == null ? null : author.getText( )
            .toString( );
        String emailValue = authoremail.getText( ) == null ? null : authoremail.getText( )
            .toString( );

        // The author is required only while settings hold none; the first author and email entered
        // are then saved to settings.
        if (RadarApplication.settings.getAuthor( ) == null || RadarApplication.settings.getAuthor( )
            .length( ) <= 0) {
            if (authorValue == null || authorValue.length( ) == 0) {
                Toast.makeText( activity.getApplicationContext( ), R.string.please_enter_author,
                    Toast.LENGTH_SHORT )
                    .show( );
                author.requestFocus( );
                return;
            }

            // Saved before the title is checked, so a missing title still leaves the author in
            // settings.
            RadarApplication.settings.setAuthor( authorValue );
            RadarApplication.settings.setAuthorEmail( emailValue );
            RadarApplication.settings.save( );
        }

        String descrValue = descr.getText( ) == null ? null : descr.getText( )
            .toString( );
        String pathValue = path.getText( ) == null ? null : path.getText( )
            .toString( );

        // The title field is required, but the description may be empty.
        if (pathValue == null || pathValue.length( ) == 0) {
            Toast.makeText( activity.getApplicationContext( ), R.string.please_enter_title,
                Toast.LENGTH_SHORT )
                .show( );
            path.requestFocus( );
            return;
        }

        Spinner spd = (Spinner) dialog.findViewById( R.id.dialog_newcamera_spinner_speed );
        // 60 is used when the speed spinner has no selection.
        int speed = 60;
        Log.e( "spinner", String.valueOf( spd.getSelectedItem( ) ) );
        if (spd != null && spd.getSelectedItem( ) != null) {
            String item = spd.getSelectedItem( )
                .toString( );
            // The selected item's text must be a plain integer such as "90"; other text makes
            // Integer.valueOf throw.
            speed = Integer.valueOf( item );
        }

        String type = "N";
        Spinner tp = (Spinner) dialog.findViewById( R.id.dialog_newcamera_spinner_type );
        if (tp != null && tp.getSelectedItem( ) != null) {
            int pos = tp.getSelectedItemPosition( );
            // The code is picked by spinner position, so cameraTypeCodes must list codes in the
            // same order as the spinner entries.
            type = RadarApi.cameraTypeCodes[pos];
        }

        // The position is read before the marker is removed and the shared field is cleared below.
        GeoPoint point = MainActivity.newRadarMarker.getPosition( );

        MapView map =
            MainActivity.mapFragment == null ? null
                : (MapView) MainActivity.mapFragment.findViewById( R.id.map );
        if (map != null) {
            map.getOverlays( )
                .remove( MainActivity.newRadarMarker );
            map.invalidate( );
        }
        MainActivity.newRadarMarker = null;

        RadarCamera camera = new RadarCamera( );

        camera.setCreated( new Date( System.currentTimeMillis( ) ) );
        camera.setLatitude( point.getLatitude( ) );
        camera.setLongitude( point.getLongitude( ) );

        camera.setTitle( pathValue );
        camera.setRoad( descrValue );
        // The author and email come from the dialog fields even when settings already held an
        // author.
        camera.setAuthor( authorValue );
        camera.setAuthorEmail( emailValue );
        camera.setHeading( 0.0 );
        camera.setType( type );
        camera.setSpeedLimit( speed );
        MainActivity.cameraStore.insertCamera( camera );

        activity.getTracker( ).send( new com.google.android.gms.analytics.HitBuilders.EventBuilder( ).setCategory( "Action" ).setAction( "PostNewCamera" ).build( ) );

        // The publish task and the map reload run after the insert, so both come after the row
        // exists.
        activity.startPublishTask( );
        dialog.dismiss( );
        if (MainActivity.mapFragment != null) {
            // Reloads the markers so the new row appears on the map.
            MainActivity.mapFragment.refreshMarkers( );
        }
        Toast.makeText( activity.getApplicationContext( ), R.string.radar_stored_in_db,
            Toast.LENGTH_SHORT )
            .show( );
    }
}
