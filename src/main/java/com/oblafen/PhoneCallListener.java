/*
 * Silences GPSService during phone calls. Ringing and off-hook set muted and stop any current
 * alert and speech. Idle clears muted, but it does not restart anything that was stopped.
 */
package com.oblafen;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

class PhoneCallListener
	extends PhoneStateListener
{

	PhoneCallListener(GPSService gpsservice)
	{
		super();
		this.service = gpsservice;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber)
	{
		if (state == TelephonyManager.CALL_STATE_RINGING)
		{
			service.muted = true;
			Log.d("onCallStateChanged", "CALL_STATE_RINGING");
			service.stopAlert();
			
			service.stopSpeaking();
		}
		else if(state == TelephonyManager.CALL_STATE_IDLE)
		{
			service.muted = false;
			Log.d("onCallStateChanged", "CALL_STATE_IDLE");
		}
		else if(state == TelephonyManager.CALL_STATE_OFFHOOK)
		{
			service.muted = true;
			service.stopAlert();
			service.stopSpeaking();
			Log.d("onCallStateChanged", "CALL_STATE_OFFHOOK");
		}
		// Passed on to the base class after the service state has been updated.
		super.onCallStateChanged(state, incomingNumber);
	}

	final GPSService service;
}
