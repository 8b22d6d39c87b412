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
        // 0 is TextToSpeech.SUCCESS; any other status drops the engine so callers find it null.
        if(status == 0) {
            int result = this.activity.textToSpeech.setLanguage(new Locale("ru"));
            // -1 and -2 are LANG_MISSING_DATA and LANG_NOT_SUPPORTED; the engine is dropped for
            // them only while voice is enabled.
            if((result == -1 || (result == -2)) && RadarApplication.settings.isUseSpeech()) {
                Toast.makeText(this.activity.getBaseContext(), R.string.tts_not_supported, 0).show();
                this.activity.textToSpeech = null;
            }
        }
        else {
            this.activity.textToSpeech = null;
        }
    }
}
