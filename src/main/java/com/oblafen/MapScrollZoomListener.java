/*
 * Map listener that logs each scroll and each zoom and makes the fragment refresh its markers
 * after both.
 */
package com.oblafen;

import android.util.Log;

import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;

class MapScrollZoomListener implements MapListener
{
    final Tab1Fragment fragment;

    MapScrollZoomListener(Tab1Fragment fragment)
    {
        
        this.fragment = fragment;
    }

    // scroll event
    @Override
    public boolean onScroll(ScrollEvent event)
    {
        Log.d("Tab1Fragment", "MapListener on scroll");
        fragment.refreshMarkers();
        // Returning false leaves the event unconsumed, here and in onZoom.
        return false;
    }

    // zoom event
    @Override
    public boolean onZoom(ZoomEvent event)
    {
        Log.d("Tab1Fragment", "MapListener.zoom");
        fragment.refreshMarkers();
        return false;
    }
}
