/*
 * Saves the sound name for the chosen spinner position, then stops and releases any player the
 * dialog holds and restores the play button's label.
 */
package com.oblafen;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

class SoundSelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsDialog dialog;

    SoundSelectedListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position,
            long id) {
        RadarApplication.settings.setAlertSound(SettingsDialog.soundFromIndex(position));
        RadarApplication.settings.save();
        // Without this, a sound chosen earlier could keep playing with the play button still
        // showing its playing state; a null player means nothing needs stopping.
        if(dialog.player != null) {
            dialog.player.stop();
            dialog.player.release();
            dialog.player = null;
            Button btnPlay = (Button) dialog.findViewById(R.id.set_playAlert_btn);
            if(btnPlay != null)
                btnPlay.setText(dialog.getContext().getString(R.string.set_playAlert));
        }
    }

    public void onNothingSelected(AdapterView<?> parent) {}
}
