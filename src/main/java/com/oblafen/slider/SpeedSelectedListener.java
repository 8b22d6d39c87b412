/*
 * Stores the radar speed limit chosen in the wizard's speed spinner, mapping the spinner position
 * to a value through SettingsDialog.speedFromIndex.
 */
package com.oblafen.slider;

import android.view.View;
import android.widget.AdapterView;

import com.oblafen.RadarApplication;
import com.oblafen.SettingsDialog;

class SpeedSelectedListener implements AdapterView.OnItemSelectedListener {

		final SlidePageFragment fragment;
		SpeedSelectedListener(SlidePageFragment f){
			fragment = f;
		}
    public void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id) {
    
    	// put speed appropriately
        RadarApplication.settings.setRadarSpeedLimit(SettingsDialog.speedFromIndex(pos));
    	// Saving on every selection keeps the chosen limit even if the wizard is left before it
    	// finishes.
    	RadarApplication.settings.save();
    	
    }

    public void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }
}
