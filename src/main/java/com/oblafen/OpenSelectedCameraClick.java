/*
 * Click handler that opens the camera dialog for the static MainActivity.nearestCamera; it does
 * nothing while that field is null.
 */
package com.oblafen;

import android.view.View;

class OpenSelectedCameraClick implements View.OnClickListener
{
    final Tab1Fragment fragment;

    OpenSelectedCameraClick(Tab1Fragment fragment)
    {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v)
    {
        if (MainActivity.nearestCamera != null)
            fragment.showCameraDialog(MainActivity.nearestCamera);
    }
}
