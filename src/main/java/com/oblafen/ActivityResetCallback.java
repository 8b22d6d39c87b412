/*
 * Task callback that, when a result arrives, resets the activity's sync state and drops the
 * activity's reference to the finished sync task.
 */
package com.oblafen;

import com.oblafen.tasks.Callback;

class ActivityResetCallback implements Callback
{
    final MainActivity activity;

    ActivityResetCallback( MainActivity mainActivity )
    {
        activity = mainActivity;
    }

    @Override
    public void onResult( Object data )
    {
        // data must be an Integer or null, or the cast throws.
        resetState( (Integer) data );
    }

    public void resetState( Integer cameraCount )
    {
    	activity.resetSyncState();
        activity.syncTask = null;
    }
}
