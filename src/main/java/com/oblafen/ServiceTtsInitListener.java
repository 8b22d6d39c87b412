/*
 * Finishes text-to-speech setup for GPSService. After the engine reports its init result, it sets
 * the language and decides the service's ttsEnabled flag.
 */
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
		// On a failed init, ttsEnabled keeps whatever value it had.
		if (status == TextToSpeech.SUCCESS) {
			// Speech is set up for Russian only.
			Locale loc = new Locale("ru");
			int languageResult = service.tts.setLanguage(loc);
			if (languageResult == TextToSpeech.LANG_MISSING_DATA
					|| languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
				// The warning is shown only to users who turned speech on, but speech is switched
				// off either way.
				if (RadarApplication.settings.isUseSpeech())
					Toast.makeText(service.getBaseContext(), R.string.tts_not_supported, Toast.LENGTH_SHORT).show();
				service.ttsEnabled = false;
			} else {
				// With the language available, speech follows the user's setting.
				service.ttsEnabled = RadarApplication.settings.isUseSpeech();
			}

		}
	}
}
