/*
 * Starts a sync from the settings dialog through MainActivity.startSync.
 */
package com.oblafen;

import android.view.View;

/**
 * Fast sync button: an incremental download, started at once.
 */
class SyncClickListener implements View.OnClickListener {
    final SettingsDialog dialog;

    SyncClickListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        dialog.mainActivity.startSync(true, false);
    }
}
