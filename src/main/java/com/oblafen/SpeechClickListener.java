/*
 * Writes the checkbox state to the use-speech setting on each click and saves immediately; the
 * cast assumes the view is a CheckBox.
 */
package com.oblafen;

import android.view.View;
import android.widget.CheckBox;

class SpeechClickListener implements View.OnClickListener {

    final SettingsDialog dialog;

    SpeechClickListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        CheckBox cb = (CheckBox) view;

        boolean checked = cb.isChecked();

        RadarApplication.settings.setUseSpeech(checked);

        RadarApplication.settings.save();
    }

}
