/*
 * Touch listener that logs the touched view's class, notifies the fragment, and returns false so
 * the touch still gets the map's own handling.
 */
package com.oblafen;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class MapTouchLogListener implements View.OnTouchListener
{
    final Tab1Fragment fragment;

    MapTouchLogListener(Tab1Fragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        Log.d("OnTouchListener", "class:" + (v == null ? "" : v.getClass()));
        fragment.onMapTouched();
        return false;
    }
}
