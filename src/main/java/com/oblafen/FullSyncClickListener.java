/*
 * Starts a sync from the settings dialog through MainActivity.startSync.
 */
package com.oblafen;

import android.view.View;

/**
 * Full sync button: a full download, confirmed first when the camera table is not empty.
 */
class FullSyncClickListener implements View.OnClickListener {
    final SettingsDialog dialog;

    FullSyncClickListener(SettingsDialog aSettingsDialog) {
        dialog = aSettingsDialog;
    }

    public void onClick(View view) {
        // Same call as SyncClickListener with both flags swapped.
        dialog.mainActivity.startSync(false, true);
    }
}
