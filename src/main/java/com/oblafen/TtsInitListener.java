package com.oblafen;

import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;

class TtsInitListener implements TextToSpeech.OnInitListener {
    final MainActivity activity;

    TtsInitListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS drops the engine so callers find it null.
        if(status == TextToSpeech.SUCCESS) {
            int result = this.activity.textToSpeech.setLanguage(new Locale("ru"));
            // On LANG_MISSING_DATA and LANG_NOT_SUPPORTED the engine is dropped only while
            // voice is enabled.
            if((result == TextToSpeech.LANG_MISSING_DATA || (result == TextToSpeech.LANG_NOT_SUPPORTED)) && RadarApplication.settings.isUseSpeech()) {
                Toast.makeText(this.activity.getBaseContext(), R.string.tts_not_supported, Toast.LENGTH_SHORT).show();
                this.activity.textToSpeech = null;
            }
        }
        else {
            this.activity.textToSpeech = null;
        }
    }
}
