/*
 * Turns the seek bar's progress, a percentage from 0 to 100, into a step of the music stream and
 * applies it through the system AudioManager. This happens on every change, whether the user or
 * code moved the bar.
 */
package com.oblafen;

import android.content.Context;
import android.media.AudioManager;
import android.widget.SeekBar;

/**
 * Sets the music stream volume from the bar's percentage. Rounding maps the percentage shown by
 * SettingsDialog back to the same stream step, e.g. 33 of a maximum of 15 gives 5.
 */
class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final SettingsDialog dialog;

    VolumeSeekListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        AudioManager am = (AudioManager) dialog.getContext().getSystemService(Context.AUDIO_SERVICE);
        // If the audio service is unavailable, the change is ignored.
        if (am != null) {
            int volMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Dividing by 100f before rounding keeps the ends exact: 100 with a maximum of 15
            // gives 15, and 0 gives 0. Flag 0 asks for no system volume UI.
            am.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(progress * volMax / 100f), 0);
        }
    }

    public void onStartTrackingTouch(SeekBar seekBar) {}

    public void onStopTrackingTouch(SeekBar seekBar) {}
}
