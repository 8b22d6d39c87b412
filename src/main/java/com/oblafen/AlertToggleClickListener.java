/*
 * Lets the settings dialog preview the chosen alert sound. The dialog's shared player field is the
 * only state, and each press either starts one looping MediaPlayer in it or tears that player
 * down, so presses alternate. The button text is switched on each press.
 */
package com.oblafen;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

/**
 * Toggles the alert preview. A non-null dialog.player means a sample is playing, so a press stops
 * it; otherwise a press starts the chosen sound, looping at the alert volume.
 */
class AlertToggleClickListener implements View.OnClickListener {
    final SettingsDialog dialog;
    final Button btn;

    AlertToggleClickListener(SettingsDialog aSettingsDialog, Button b) {
        dialog = aSettingsDialog;
        btn = b;
    }

    public void onClick(View v) {
        if (dialog.player != null) {
            // Stop, release, then clear, in that order: release frees the player, and setting the
            // field to null is what lets the next press start a new one.
            dialog.player.stop();
            dialog.player.release();
            dialog.player = null;
            btn.setText(dialog.getContext().getString(R.string.set_playAlert));
        } else {
            btn.setText(dialog.getContext().getString(R.string.set_stopAlert));
            String soundName = RadarApplication.settings.getAlertSound();
            Uri soundUri = Uri.parse("android.resource://" + dialog.getContext().getApplicationContext().getPackageName() + "/raw/" + soundName);
            dialog.player = MediaPlayer.create(dialog.getContext().getApplicationContext(), soundUri);
            // MediaPlayer.create returns null when the resource cannot be played, so s1 is used.
            if (dialog.player == null)
                dialog.player = MediaPlayer.create(dialog.getContext().getApplicationContext(), R.raw.s1);
            dialog.player.setLooping(true);
            // The same fraction goes to the left and the right channel.
            dialog.player.setVolume(RadarApplication.settings.getAlertVolumeFraction(),
                    RadarApplication.settings.getAlertVolumeFraction());
            dialog.player.start();
        }
    }
}
