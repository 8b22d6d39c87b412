/*
 * Writes the checkbox state to the send-tracks setting on each click and saves immediately; the
 * cast assumes the listener is attached to a CheckBox.
 */
package com.oblafen;

import android.view.View;
import android.widget.CheckBox;

class SendTracksClickListener implements View.OnClickListener {

    final SettingsDialog dialog;

	SendTracksClickListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        CheckBox cb = (CheckBox) view;
        boolean checked = cb.isChecked();
        RadarApplication.settings.setSendTracks(checked);
        RadarApplication.settings.save();
    }

}
