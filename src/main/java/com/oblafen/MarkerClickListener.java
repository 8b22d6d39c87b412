package com.oblafen;

import android.util.Log;
import android.view.View;

/**
 * Keeps the camera captured when the bubble opened, so later clicks open that camera.
 */
class MarkerClickListener implements View.OnClickListener
{

    final MarkerInfoAdapter adapter;
    final Camera camera;
    final org.osmdroid.views.b.g marker;

    MarkerClickListener(MarkerInfoAdapter a, Camera camera, org.osmdroid.views.b.g marker)
    {
        this.adapter = a;
        this.camera = camera;
        this.marker = marker;
    }

    @Override
    public void onClick(View v)
    {
        // Shows the captured camera, not whichever one is nearest now.
        adapter.fragment.showCameraDialog(camera);
        Log.d("onOpen", "Marker. onclick!" + (marker != null ? marker.h() : ""));
    }
}
