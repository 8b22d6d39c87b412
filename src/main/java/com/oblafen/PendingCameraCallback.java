package com.oblafen;

import com.oblafen.tasks.Callback;

class PendingCameraCallback implements Callback
{
    final CameraDialog owner;
    final CameraDialog camera;

    PendingCameraCallback(CameraDialog owner, CameraDialog c)
    {
        this.owner = owner;
        this.camera = c;
    }

    @Override
    public void onResult(Object o)
    {
        // The result must be an Integer or null; any other type throws ClassCastException.
        clearPending((Integer) o);
    }

    public void clearPending(Integer camera_id)
    {

        // Clears the shared task reference first, then rebinds the view from the held dialog.
        MainActivity.commentsTask = null;
        CameraDialog.bindCameraView(camera);
    }
}
