/*
 * Runs when the new-camera dialog is cancelled without a button; it removes the pending marker
 * from the map and clears the shared static marker field.
 */
package com.oblafen;

import android.content.DialogInterface;

import org.osmdroid.views.MapView;

class ClearMarkerCancelListener implements DialogInterface.OnCancelListener
{
    final MainActivity activity;

    ClearMarkerCancelListener( MainActivity mainActivity )
    {
        activity = mainActivity;
    }

    @Override
    public void onCancel( DialogInterface dialog )
    {
        if (MainActivity.newRadarMarker != null && MainActivity.mapFragment != null) {
            MapView map = (MapView) MainActivity.mapFragment.findViewById( R.id.map );

            if (map != null) {
                map.getOverlays( )
                    .remove( MainActivity.newRadarMarker );
                map.invalidate( );
            }
        }
        // Cleared even when there is no map fragment, so no other listener finds the marker
        // afterwards.
        MainActivity.newRadarMarker = null;
    }
}
