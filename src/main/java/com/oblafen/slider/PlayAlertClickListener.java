/*
 * Toggles the alert sample on the settings page. With a player in the fragment's mediaPlayer
 * field, a click stops and releases it and restores the Play label. Otherwise it starts a looping
 * player at the settings volume and shows Stop. The fragment's stopSample and onResume go through
 * this same toggle by clicking the button.
 */
package com.oblafen.slider;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import com.oblafen.R;
import com.oblafen.RadarApplication;

class PlayAlertClickListener implements View.OnClickListener{

	final SlidePageFragment fragment;
	final Button btn;
	
	PlayAlertClickListener(SlidePageFragment f, Button b){
		fragment = f;
		btn = b;
	}
	public void onClick(View v){
    	
    	if (fragment.mediaPlayer != null){
    		fragment.mediaPlayer.stop();
    		fragment.mediaPlayer.release();
    		fragment.mediaPlayer = null;
    		
    		// as music stops, change button label back to play
    		btn.setText(fragment.getString(R.string.set_playAlert));
    	}
    	else{
    	
    		// as music starts, change button label to stop
    		btn.setText(fragment.getString(R.string.set_stopAlert));
    		
	    	String soundName = RadarApplication.settings.getAlertSound();
	    	Uri soundUri = Uri.parse("android.resource://"+fragment.getActivity().getApplicationContext().getPackageName() + "/raw/" + soundName);
	    	
	    	fragment.mediaPlayer = MediaPlayer.create(fragment.getActivity().getApplicationContext(), soundUri);
	    	
	    	// MediaPlayer.create returns null when it cannot prepare the resource, for instance a
	    	// stored name with no raw file, so the bundled s1 sound is used instead.
	    	if (fragment.mediaPlayer == null)
	    		// reset to 1st
	    		fragment.mediaPlayer = MediaPlayer.create(fragment.getActivity().getApplicationContext(), R.raw.s1);
	
	    	fragment.mediaPlayer.setLooping(true);
	    	fragment.mediaPlayer.setVolume(RadarApplication.settings.getAlertVolumeFraction(),
	    			RadarApplication.settings.getAlertVolumeFraction());
	    	fragment.mediaPlayer.start();
    	}
    }
}
