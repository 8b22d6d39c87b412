/*
 * Close button of the camera card; CameraDialog.onCreate passes the card as both arguments, so
 * owner and dialog are the same object.
 */
package com.oblafen;

import android.view.View;

class CloseCameraDialogListener implements View.OnClickListener
{
    final CameraDialog owner;
    final CameraDialog dialog;

    CloseCameraDialogListener(CameraDialog owner, CameraDialog dialog)
    {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        // Dismisses only the dialog given at construction.
        dialog.dismiss();
    }
}
