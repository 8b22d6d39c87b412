/*
 * Task callback that, on a result, clears MainActivity's static commentsTask reference and rebinds
 * the given CameraDialog's view. The result must be an Integer or null, or the cast throws.
 */
package com.oblafen;

import com.oblafen.tasks.Callback;

class PendingCameraCallback implements Callback
{
    final CameraDialog owner;
    final CameraDialog dialog;

    PendingCameraCallback(CameraDialog owner, CameraDialog dialog)
    {
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void onResult(Object o)
    {
        clearPending((Integer) o);
    }

    public void clearPending(Integer camera_id)
    {

        MainActivity.commentsTask = null;
        CameraDialog.bindCameraView(dialog);
    }
}
