/*
 * On each toggle of a compound button, copies its checked state into the shared settings'
 * background-work flag and saves the settings at once.
 */
package com.oblafen;

import android.widget.CompoundButton;

class ServiceSwitchListener implements CompoundButton.OnCheckedChangeListener{
	final com.oblafen.ServiceActivity serviceActivity;
    ServiceSwitchListener ( ServiceActivity serviceActivity){
    	this.serviceActivity = serviceActivity;
    }
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		RadarApplication.settings.setWorkInBackground(isChecked);
		RadarApplication.settings.save();
	}
}
