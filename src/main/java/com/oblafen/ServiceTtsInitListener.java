package com.oblafen;

import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;

class ServiceTtsInitListener implements TextToSpeech.OnInitListener {
	final GPSService service;

	ServiceTtsInitListener(GPSService gpsservice) {
		this.service = gpsservice;
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			Locale loc = new Locale("ru");
			int tts2Result = service.tts.setLanguage(loc);
			if (tts2Result == TextToSpeech.LANG_MISSING_DATA
					|| tts2Result == TextToSpeech.LANG_NOT_SUPPORTED) {
				if (RadarApplication.settings.isUseSpeech())
					Toast.makeText(service.getBaseContext(), R.string.tts_not_supported, Toast.LENGTH_SHORT).show();
				service.ttsEnabled = false;
			} else {
				service.ttsEnabled = RadarApplication.settings.isUseSpeech();
			}

		}
	}
}
