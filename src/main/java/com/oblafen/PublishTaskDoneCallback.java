/*
 * Callback given to the publish task; when the task reports back it clears
 * MainActivity.publishTask.
 */
package com.oblafen;

import com.oblafen.tasks.Callback;

class PublishTaskDoneCallback
    implements Callback
{

    final MainActivity activity;

    PublishTaskDoneCallback(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    @Override
    public void onResult(Object obj)
    {
        // The result must be an Integer or null. Its value is ignored, and publishTask is only
        // cleared.
        clearPublishTask((Integer)obj);
    }

    public void clearPublishTask(Integer integer)
    {
        activity.publishTask = null;
    }
}
