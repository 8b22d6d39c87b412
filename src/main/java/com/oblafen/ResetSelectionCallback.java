package com.oblafen;

import com.oblafen.tasks.Callback;

class ResetSelectionCallback
    implements Callback
{

    final MainActivity activity;

    ResetSelectionCallback(MainActivity mainactivity)
    {
        activity = mainactivity;
    }

    @Override
    public void onResult(Object obj)
    {
        // The result must be an Integer or null. Its value is ignored, and publishTask is only
        // cleared.
        clearSelected((Integer)obj);
    }

    public void clearSelected(Integer integer)
    {
        activity.publishTask = null;
    }
}
