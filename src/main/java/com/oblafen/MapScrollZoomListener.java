package com.oblafen;

import android.util.Log;

/**
 * Any scroll or zoom redraws the fragment's markers; both handlers return false.
 */
class MapScrollZoomListener implements org.osmdroid.c.e
{
    final Tab1Fragment fragment;

    MapScrollZoomListener(Tab1Fragment fragment)
    {
        
        this.fragment = fragment;
    }

    // scroll event
    @Override
    public boolean a(org.osmdroid.c.f event)
    {
        Log.d("Tab1Fragment", "MapListener on scroll");
        fragment.refreshMarkers();
        return false;
    }

    // zoom event
    @Override
    public boolean a(org.osmdroid.c.g event)
    {
        Log.d("Tab1Fragment", "MapListener.zoom");
        fragment.refreshMarkers();
        return false;
    }
}
