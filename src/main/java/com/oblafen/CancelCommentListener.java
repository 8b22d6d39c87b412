/*
 * Cancel button handler for the comment dialog: it dismisses the dialog, then sends a cancel event
 * through the analytics tracker held by the CameraDialog that opened it.
 */
package com.oblafen;

import android.app.Dialog;
import android.view.View;

class CancelCommentListener implements View.OnClickListener
{
    final CommentDialogClickListener opener;
    final Dialog dialog;

    CancelCommentListener(CommentDialogClickListener opener, Dialog dialog)
    {
        this.opener = opener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        dialog.dismiss();
        opener.owner.tracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder()
                .setCategory("Action")
                .setAction("PostCameraReplyCancel")
                .build());
    }
}
