/*
 * Click handler for a marker's info bubble: it asks the fragment behind the info window adapter to
 * open the camera dialog. It then logs the marker title, or nothing when the marker is null.
 */
package com.oblafen;

import android.util.Log;
import android.view.View;

import org.osmdroid.views.overlay.Marker;

class MarkerClickListener implements View.OnClickListener
{

    final MarkerInfoAdapter adapter;
    final RadarCamera camera;
    final Marker marker;

    MarkerClickListener(MarkerInfoAdapter a, RadarCamera camera, Marker marker)
    {
        this.adapter = a;
        this.camera = camera;
        this.marker = marker;
    }

    @Override
    public void onClick(View v)
    {
        adapter.fragment.showCameraDialog(camera);
        Log.d("onOpen", "Marker. onclick!" + (marker != null ? marker.getTitle() : ""));
    }
}
