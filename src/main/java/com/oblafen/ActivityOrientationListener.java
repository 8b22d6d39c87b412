/*
 * Orientation listener tied to the main activity; the context and sensor rate go straight to the
 * platform base class, and onOrientationChanged has no body.
 */
package com.oblafen;

import android.content.Context;
import android.view.OrientationEventListener;

class ActivityOrientationListener extends OrientationEventListener {
    final MainActivity activity;

    ActivityOrientationListener(MainActivity activity, Context context, int rate) {
        super(context, rate);
        this.activity = activity;
    }

    @Override
    public void onOrientationChanged(int orientation) {
    }
}
