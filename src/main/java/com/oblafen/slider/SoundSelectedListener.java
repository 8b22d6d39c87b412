/*
 * Handles the alert-sound spinner on the wizard's settings page: the selected position is mapped
 * to a sound name, stored and saved at once, and any sample then playing is stopped.
 */
package com.oblafen.slider;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.oblafen.R;
import com.oblafen.RadarApplication;
import com.oblafen.SettingsDialog;

class SoundSelectedListener implements AdapterView.OnItemSelectedListener {

		final SlidePageFragment fragment;
		final ViewGroup group;
		
		SoundSelectedListener(SlidePageFragment f, ViewGroup g){
			fragment = f;
			group = g;
		}
    public void onItemSelected(AdapterView<?> parent, View view,
            int pos, long id) {
    
    	// put sound 
        RadarApplication.settings.setAlertSound(SettingsDialog.soundFromIndex(pos));
    	RadarApplication.settings.save();
    	// stop the sample if it is playing
    	if (fragment.mediaPlayer != null){
    		// Releasing the player here means the next Play press builds a new one from the newly
    		// stored sound.
    		fragment.mediaPlayer.stop();
    		fragment.mediaPlayer.release();
    		fragment.mediaPlayer = null;
    		
    		// as music stops, change button label back to play
    		Button playBtn = (Button) group.findViewById(R.id.set_playAlert_btn);
    		// The button is looked up in the page view, and its label is left as is when it is not
    		// found.
    		if (playBtn != null){
    			playBtn.setText(fragment.getString(R.string.set_playAlert));
    		}    			
    	}
    }

    public void onNothingSelected(AdapterView<?> parent) {
      // Do nothing.
    }
}
