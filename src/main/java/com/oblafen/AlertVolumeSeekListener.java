/*
 * Stores the alert volume from the settings seek bar on every change.
 */
package com.oblafen;

import android.widget.SeekBar;

/**
 * Stores the alert volume (0..100, the bar's own scale) and saves.
 */
class AlertVolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
    final SettingsDialog dialog;

    AlertVolumeSeekListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so changes made in code are stored and saved as well.
        RadarApplication.settings.setAlertVolume(progress);
        RadarApplication.settings.save();
    }

    public void onStartTrackingTouch(SeekBar seekBar) {}

    public void onStopTrackingTouch(SeekBar seekBar) {}
}
