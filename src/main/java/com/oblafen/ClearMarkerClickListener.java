/*
 * Button handler for the new-camera dialog that discards the pending marker: it removes the marker
 * from the map overlays, redraws the map, clears the shared field and then dismisses the dialog.
 */
package com.oblafen;

import android.app.Dialog;
import android.view.View;

import org.osmdroid.views.MapView;

class ClearMarkerClickListener implements View.OnClickListener
{
    final Dialog dialog;
    final MainActivity activity;

    ClearMarkerClickListener( MainActivity mainActivity, Dialog dialogNewCamera )
    {
        activity = mainActivity;
        dialog = dialogNewCamera;
    }

    @Override
    public void onClick( View v )
    {
        if (MainActivity.newRadarMarker != null && MainActivity.mapFragment != null) {
            MapView map = (MapView) MainActivity.mapFragment.findViewById( R.id.map );

            if (map != null) {
                map.getOverlays( )
                    .remove( MainActivity.newRadarMarker );
                map.invalidate( );
            }
        }
        // Same cleanup as the cancel listener; the dialog is dismissed last, after the marker is
        // gone.
        MainActivity.newRadarMarker = null;
        dialog.dismiss( );
    }
}
